package it.synonor.disigsdk;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.cert.X509CRLEntryHolder;
import org.spongycastle.cert.X509CRLHolder;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.util.Store;

/**
 * Checks one signer of a signed data: its signature, its certificate's validity dates and, from the
 * CRLs the signed data carries, its revocation.
 */
public class SignerVerifier {
    public static final int SIGNATURE_VALID = 0x08;
    public static final int CERTIFICATE_VALID = 0x01;
    public static final int REVOCATION_KNOWN = 0x80;
    public static final int NOT_REVOKED = 0x04;
    public static final int REVOKED = 0x100;
    public static final int SUSPENDED = 0x200;

    private SignerVerifier() {
    }

    /**
     * The certificate the signer identifier names, or null when the store has none.
     */
    public static X509CertificateHolder findSignerCertificate(SignerInformation signer, Store<X509CertificateHolder> certificates) {
        Collection<X509CertificateHolder> matches = certificates.getMatches(signer.getSID());
        return matches.isEmpty() ? null : matches.iterator().next();
    }

    /**
     * Flags for the signer at the given date (now when null). The store holds the signed data's
     * certificates and may hold its CRLs as well; without a CRL of the certificate's issuer the
     * revocation is left unknown.
     */
    @SuppressWarnings("unchecked")
    public static int verifySigner(SignerInformation signer, Store store, Date date) throws SignatureException {
        X509CertificateHolder certificate = findSignerCertificate(signer, store);
        if (certificate == null) {
            throw new SignatureException(-2130706268L, "Signer certificate not found");
        }
        Date at = date != null ? date : new Date();
        int flags = 0;
        try {
            // Built on the key alone, so the certificate's dates do not decide the signature.
            PublicKey key = new JcaX509CertificateConverter().getCertificate(certificate).getPublicKey();
            if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(key))) {
                flags |= SIGNATURE_VALID;
            }
        } catch (CMSException e) {
            // digest or signature mismatch
        } catch (Exception e) {
            throw new SignatureException(-2130706262L, e.getMessage());
        }
        if (certificate.isValidOn(at)) {
            flags |= CERTIFICATE_VALID;
        }
        return flags | revocation(certificate, store, at);
    }

    private static int revocation(X509CertificateHolder certificate, Store<?> store, Date at) {
        List<X509CertificateHolder> issuers = new ArrayList<>();
        List<X509CRLHolder> crls = new ArrayList<>();
        for (Object item : store.getMatches(null)) {
            if (item instanceof X509CRLHolder) {
                crls.add((X509CRLHolder) item);
            } else if (item instanceof X509CertificateHolder
                    && ((X509CertificateHolder) item).getSubject().equals(certificate.getIssuer())) {
                issuers.add((X509CertificateHolder) item);
            }
        }
        int flags = 0;
        for (X509CRLHolder crl : crls) {
            if (!crl.getIssuer().equals(certificate.getIssuer()) || !signedByOneOf(crl, issuers)) {
                continue;
            }
            flags = REVOCATION_KNOWN | NOT_REVOKED;
            X509CRLEntryHolder entry = crl.getRevokedCertificate(certificate.getSerialNumber());
            if (entry != null && !entry.getRevocationDate().after(at)) {
                return REVOCATION_KNOWN | (isHold(entry) ? SUSPENDED : REVOKED);
            }
        }
        return flags;
    }

    private static boolean signedByOneOf(X509CRLHolder crl, List<X509CertificateHolder> issuers) {
        for (X509CertificateHolder issuer : issuers) {
            try {
                if (crl.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer))) {
                    return true;
                }
            } catch (Exception ignored) {
                // not this key
            }
        }
        return false;
    }

    private static boolean isHold(X509CRLEntryHolder entry) {
        Extension reason = entry.getExtension(Extension.reasonCode);
        if (reason == null) {
            return false;
        }
        BigInteger value = CRLReason.getInstance(reason.getParsedValue()).getValue();
        return value.intValue() == CRLReason.certificateHold;
    }
}
