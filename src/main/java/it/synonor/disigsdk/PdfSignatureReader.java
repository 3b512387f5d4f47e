/*
 * Reads the signatures embedded in a PDF. load parses the bytes with PDFBox and keeps them
 * together with the list of signature dictionaries. getSignature rebuilds the n-th signature as
 * SignedData that carries the bytes it covers. load must run first, because the other methods read
 * the fields it sets.
 */
package it.synonor.disigsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class PdfSignatureReader {
    com.tom_roush.pdfbox.pdmodel.PDDocument document;
    private List<com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature> signatures;
    private byte[] pdfBytes;

    public int getSignatureCount() {
        return this.signatures.size();
    }

    /**
     * The n-th Contents string is parsed as SignedData, the injector is given the PDF bytes its
     * byte range covers, and the re-encoded result is parsed again; n outside 0 to count-1 throws
     * IndexOutOfBoundsException.
     */
    public SignedData getSignature(int n) throws SignatureException {
        com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature signature = this.signatures.get(n);
        byte[] content = ((com.tom_roush.pdfbox.cos.COSString) signature.getCOSObject().getDictionaryObject(com.tom_roush.pdfbox.cos.COSName.CONTENTS)).getBytes();
        SignedData signedData = SignedData.parse(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signature.getByteRange();
        try {
            byte[] signedContent = signature.getSignedContent(this.pdfBytes);
            SignatureInjector injector = new SignatureInjector(signedData);
            injector.setSignature(signedContent);
            return SignedData.parse(injector.encode());
        } catch (IOException e) {
            e.printStackTrace();
            throw new SignatureException(-2130706266L);
        }
    }

    public int load(byte[] pdf) throws IOException {
        pdfBytes = pdf;
        document = com.tom_roush.pdfbox.pdmodel.PDDocument.load(pdf);
        signatures = document.getSignatureDictionaries();
        return signatures.size();
    }

}
