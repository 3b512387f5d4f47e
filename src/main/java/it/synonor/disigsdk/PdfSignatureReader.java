package it.synonor.disigsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class PdfSignatureReader {
    com.tom_roush.pdfbox.pdmodel.b_2 document;
    private List<com.tom_roush.pdfbox.pdmodel.m.c.c_2> signatures;
    private byte[] pdfBytes;

    public int getSignatureCount() {
        return this.signatures.size();
    }

    /**
     * Call only after load. n runs from 0 to getSignatureCount() minus 1. An IOException while
     * reading the loaded bytes becomes a SignatureException.
     */
    public SignedData getSignature(int n) throws SignatureException {
        com.tom_roush.pdfbox.pdmodel.m.c.c_2 signature = this.signatures.get(n);
        byte[] content = ((c.e.c.b.p) signature.C().s0(c.e.c.b.i_2.I1)).g0();
        SignedData signedData = SignedData.parse(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signature.a();
        try {
            byte[] signedContent = signature.c(this.pdfBytes);
            SignatureInjector injector = new SignatureInjector(signedData);
            injector.setSignature(signedContent);
            return SignedData.parse(injector.encode());
        } catch (IOException e) {
            e.printStackTrace();
            throw new SignatureException(-2130706266L);
        }
    }

    /**
     * Keeps the raw bytes because getSignature reads them again, and returns how many signatures
     * the document holds.
     */
    public int load(byte[] pdf) throws IOException {
        pdfBytes = pdf;
        document = com.tom_roush.pdfbox.pdmodel.b_2.l0(pdf);
        signatures = document.f0();
        return signatures.size();
    }

}
