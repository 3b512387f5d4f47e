/*
 * The caller builds one PdfSigner per loaded document, optionally calls setStampAppearance, then
 * calls sign once. sign builds the signature dictionary and its options, and for a visible stamp a
 * one-page template from stampTemplate. It then registers a callback with PDFBox. The callback
 * runs only during saveIncremental, when PDFBox hands it the byte-range content. It asks the
 * SignatureCreator for a CMS, strips it to a detached DER encoding and returns it for /Contents.
 */
package it.synonor.disigsdk;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1Primitive;

/**
 * Signs a loaded PDF: one signature field, an incremental update and a detached CMS over the byte
 * range in /Contents. With a stamp width and height the field shows the signature image with the
 * signer's name and the date; otherwise the signature is invisible.
 */
public class PdfSigner {
    /**
     * The document is kept and not closed here, so the caller still owns it and closes it.
     */
    private final PDDocument document;
    /**
     * Fields start at zero: without setStampAppearance, width and height stay 0, which makes the
     * signature invisible on page 0.
     */
    private int page;
    private float x;
    private float y;
    private float width;
    private float height;
    private PDFont font;
    private String date;
    private String reason;
    private String name;
    private String location;
    private String signatureName;
    private String subFilter;
    private byte[] image;

    public PdfSigner(PDDocument document) {
        this.document = document;
    }

    /**
     * Zero-based page of the signature field.
     */
    public void setPage(int page) {
        this.page = page;
    }

    /**
     * x, y (top-left corner, from the page's top-left), width and height are fractions of the
     * page. date is the text shown in the stamp; image is a PNG or null.
     */
    public void setStampAppearance(int page, float x, float y, float width, float height, PDFont font, String date, String reason, String name, String location, String signatureName, String subFilter, byte[] image) {
        // Overwrites any page set through setPage.
        this.page = page;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.date = date;
        this.reason = reason;
        this.name = name;
        this.location = location;
        this.signatureName = signatureName;
        this.subFilter = subFilter;
        this.image = image;
    }

    /**
     * Returns the whole signed file (the original bytes plus the update). The CMS comes from the
     * creator over the byte range; a failure there is thrown as IOException.
     */
    public byte[] sign(final SignatureCreator creator, final SignRequest request, final boolean addContent, final boolean addCert, final ByteTransformer transformer) throws IOException {
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(COSName.getPDFName(subFilter));
        signature.setName(name);
        signature.setReason(reason);
        signature.setLocation(location);
        // The dictionary's signing time comes from the clock; the date text in the stamp is
        // separate and may differ.
        signature.setSignDate(Calendar.getInstance());

        // Clamps the page into range: page 5 of a 3-page file gives index 2, and -1 gives 0.
        int pageIndex = Math.min(Math.max(page, 0), document.getNumberOfPages() - 1);
        SignatureOptions options = new SignatureOptions();
        options.setPage(pageIndex);
        // Reserves twice PDFBox's default space in /Contents, because a CMS longer than the
        // reserved space cannot be written into it.
        options.setPreferredSignatureSize(SignatureOptions.DEFAULT_SIGNATURE_SIZE * 2);
        if (width > 0 && height > 0) {
            options.setVisualSignature(stampTemplate(document.getPage(pageIndex)));
        }

        SignatureInterface cms = new SignatureInterface() {
            @Override
            public byte[] sign(InputStream content) throws IOException {
                try {
                    SignedData signed = creator.createSignatureWithTransform(IOUtils.toByteArray(content), request, addContent, addCert, false, transformer);
                    // the PDF carries the signed bytes itself: keep the CMS detached
                    SignatureInjector detached = new SignatureInjector(signed);
                    detached.setSignature(null);
                    // Re-parsing and writing as DER fixes the encoding of the bytes placed in
                    // /Contents, whatever encode() produced.
                    return ASN1Primitive.fromByteArray(detached.encode()).getEncoded(ASN1Encoding.DER);
                } catch (SignatureException e) {
                    // Wrapped because SignatureInterface may throw only IOException; it then
                    // surfaces from saveIncremental and from this sign.
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
        document.addSignature(signature, cms, options);
        if (signatureName != null) {
            for (PDSignatureField field : document.getSignatureFields()) {
                // The field is matched by identity of the dictionary object, so only the field
                // just added is renamed and earlier signature fields keep their names.
                if (field.getSignature() != null && field.getSignature().getCOSObject() == signature.getCOSObject()) {
                    field.setPartialName(signatureName);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the options releases the template document PDFBox holds for the visual
        // signature, even when saving fails.
        try {
            document.saveIncremental(out);
        } finally {
            options.close();
        }
        return out.toByteArray();
    }

    /**
     * A one-page document whose signature widget holds the stamp, as PDFBox takes a visible
     * signature's appearance.
     */
    private InputStream stampTemplate(PDPage target) throws IOException {
        // Fractions are measured against the crop box, the page's visible area, not the media box.
        PDRectangle box = target.getCropBox();
        float w = width * box.getWidth();
        float h = height * box.getHeight();
        float left = box.getLowerLeftX() + x * box.getWidth();
        // PDF y grows upward, so the top-left placement is flipped. On a box 842 high with y 0.1
        // and height 0.05: h = 42.1, bottom = 842 - 84.2 - 42.1 = 715.7.
        float bottom = box.getUpperRightY() - y * box.getHeight() - h;

        PDDocument template = new PDDocument();
        try {
            // The template page copies the target's media box, so the widget rectangle uses the
            // target page's coordinates.
            template.addPage(new PDPage(target.getMediaBox()));
            PDAcroForm acroForm = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(acroForm);
            PDSignatureField field = new PDSignatureField(acroForm);
            acroForm.setSignaturesExist(true);
            // Sets the form's SigFlags: the form holds signatures, and it should be saved by
            // appending.
            acroForm.setAppendOnly(true);
            acroForm.getCOSObject().setDirect(true);
            acroForm.getFields().add(field);

            // A newly created signature field has one widget; its rectangle is where the stamp
            // lands on the page.
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(left, bottom, w, h));
            PDAppearanceStream stream = new PDAppearanceStream(template);
            stream.setResources(new PDResources());
            stream.setFormType(1);
            // The bounding box starts at 0,0, so every drawing position below is relative to the
            // stamp's lower-left corner.
            stream.setBBox(new PDRectangle(w, h));
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            appearance.setNormalAppearance(stream);
            widget.setAppearance(appearance);

            PDFont textFont = font != null ? font : PDType1Font.HELVETICA;
            String[] lines = {name != null ? name : "", date != null ? date : ""};
            float size = h / 6;
            for (String line : lines) {
                float lineWidth = textFont.getStringWidth(line) / 1000;
                if (lineWidth > 0) {
                    size = Math.min(size, w * 0.95f / lineWidth);
                }
            }
            // Two lines at 1.2 times the size each: 16.8 at size 7, reserved at the bottom of the
            // stamp.
            float textHeight = lines.length * size * 1.2f;

            PDPageContentStream content = new PDPageContentStream(template, stream);
            try {
                // With no image the upper area stays empty and only the text is drawn.
                if (image != null) {
                    PDImageXObject picture = PDImageXObject.createFromByteArray(template, image, null);
                    float areaHeight = h - textHeight;
                    // Scales uniformly to fit the area above the text and centres the image there.
                    // With w 178.5, area 25.3 and a 400x100 image: scale 0.253, drawn 101.2x25.3
                    // at x 38.65.
                    float scale = Math.min(w / picture.getWidth(), areaHeight / picture.getHeight());
                    float pictureWidth = picture.getWidth() * scale;
                    float pictureHeight = picture.getHeight() * scale;
                    content.drawImage(picture, (w - pictureWidth) / 2, textHeight + (areaHeight - pictureHeight) / 2, pictureWidth, pictureHeight);
                }
                content.beginText();
                content.setNonStrokingColor(0f);
                content.setFont(textFont, size);
                // Starts 2.5% in from the left edge; the first baseline sits at textHeight minus
                // size (9.8 at size 7), and each following line moves down 1.2 times the size.
                content.newLineAtOffset(w * 0.025f, textHeight - size);
                for (String line : lines) {
                    content.showText(line);
                    content.newLineAtOffset(0, -size * 1.2f);
                }
                content.endText();
            } finally {
                content.close();
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PDFBox reads the template from a stream, so it is saved to bytes and closed in the
            // finally block.
            template.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        } finally {
            template.close();
        }
    }
}
