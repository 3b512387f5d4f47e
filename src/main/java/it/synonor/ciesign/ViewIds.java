/*
 * Exposes the resource ids of the app's layouts as plain static fields under the names the screens
 * use. Each field takes its value from the matching R.id entry. Because of that, a lookup such as
 * findViewById(ViewIds.buttonOk) finds the view that carries that id in whichever layout is
 * inflated. A field can only be added for an id that some resource file declares; otherwise R.id
 * has no such entry and the class does not compile. Renaming or removing an id in a layout means
 * updating the field here and every screen that reads it.
 */
package it.synonor.ciesign;

/**
 * The view ids the screens look up, handed on from R.id under the names the code uses.
 */
public final class ViewIds {
    /**
     * Each value is whatever integer the resource build assigned. It is not stable across builds,
     * so it should never be stored or compared with a saved number.
     */
    public static final int actionLayout = R.id.actionLayout;
    public static final int biometric = R.id.biometric;
    public static final int bottomSheet = R.id.bottomSheet;
    public static final int buttonClear = R.id.buttonClear;
    public static final int buttonDrawSignature = R.id.buttonDrawSignature;
    public static final int buttonGenerateSignature = R.id.buttonGenerateSignature;
    public static final int buttonOk = R.id.buttonOk;
    public static final int caText = R.id.caText;
    public static final int callSupport = R.id.callSupport;
    public static final int cardIcon = R.id.cardIcon;
    public static final int certificateIcon = R.id.certificateIcon;
    public static final int certificateText = R.id.certificateText;
    public static final int checkBox = R.id.checkBox;
    public static final int cieStatus = R.id.cieStatus;
    public static final int codfisText = R.id.codfisText;
    public static final int container = R.id.container;
    public static final int dateText = R.id.dateText;
    public static final int deviceImage = R.id.deviceImage;
    public static final int draggableImage = R.id.draggableImage;
    public static final int emailSupport = R.id.emailSupport;
    public static final int enrolledImage = R.id.enrolledImage;
    public static final int enrolledMessage = R.id.enrolledMessage;
    public static final int errorText = R.id.errorText;
    public static final int fileIcon = R.id.fileIcon;
    public static final int fileName = R.id.fileName;
    public static final int fileNameContainer = R.id.fileNameContainer;
    public static final int fingerprintStatus = R.id.fingerprintStatus;
    public static final int graphic = R.id.graphic;
    public static final int graphicSignatureStatus = R.id.graphicSignatureStatus;
    public static final int hello = R.id.hello;
    public static final int imageView_logo = R.id.imageView_logo;
    public static final int imageView_logo_authentication = R.id.imageView_logo_authentication;
    public static final int info = R.id.info;
    public static final int name_title = R.id.name_title;
    public static final int name_value = R.id.name_value;
    public static final int noPdf = R.id.noPdf;
    public static final int nographic = R.id.nographic;
    public static final int pdfContainer = R.id.pdfContainer;
    public static final int pdfShow = R.id.pdfShow;
    public static final int progressBar = R.id.progressBar;
    public static final int recycler = R.id.recycler;
    public static final int revocationIcon = R.id.revocationIcon;
    public static final int revocationText = R.id.revocationText;
    public static final int rimuovi = R.id.rimuovi;
    public static final int rippleBackground = R.id.rippleBackground;
    public static final int savePinButton = R.id.savePinButton;
    public static final int signOnly = R.id.signOnly;
    public static final int signatureIcon = R.id.signatureIcon;
    public static final int signatureImage = R.id.signatureImage;
    public static final int signaturePad = R.id.signaturePad;
    public static final int signatureStatus = R.id.signatureStatus;
    public static final int signatureText = R.id.signatureText;
    public static final int signaturesLink = R.id.signaturesLink;
    public static final int signerText = R.id.signerText;
    public static final int snackbarContainer = R.id.snackbarContainer;
    public static final int statusBackground = R.id.statusBackground;
    public static final int statusIcon = R.id.statusIcon;
    public static final int subtitleText = R.id.subtitleText;
    public static final int terminaButton = R.id.terminaButton;
    public static final int textView_subtitle = R.id.textView_subtitle;
    public static final int titleText = R.id.titleText;
    public static final int toolbar = R.id.toolbar;
    public static final int txt_description_slide = R.id.txt_description_slide;
    public static final int txt_title_slide = R.id.txt_title_slide;

    /**
     * The private constructor leaves the class as a holder of constants only; it cannot be
     * instantiated.
     */
    private ViewIds() {
    }
}
