package it.synonor.disigsdk;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The certificates the app trusts (added at start from its assets). SignedDataBuilder walks a
 * signer's chain through findIssuer to put it in the signed data.
 */
public class CertificateTrustStore {
    private static final CertificateTrustStore INSTANCE = new CertificateTrustStore();

    private final List<X509Certificate> certificates = new CopyOnWriteArrayList<>();

    private CertificateTrustStore() {
    }

    public static CertificateTrustStore instance() {
        return INSTANCE;
    }

    /**
     * A certificate already held is not added again.
     */
    public void addCertificate(X509Certificate certificate) {
        if (!certificates.contains(certificate)) {
            certificates.add(certificate);
        }
    }

    /**
     * The held certificate whose subject is the given certificate's issuer and whose key verifies
     * its signature. A self-issued certificate has no other issuer, so null is returned for it, as
     * when none matches.
     */
    public X509Certificate findIssuer(X509Certificate certificate) {
        if (certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
            return null;
        }
        for (X509Certificate candidate : certificates) {
            if (!candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                continue;
            }
            try {
                certificate.verify(candidate.getPublicKey());
                return candidate;
            } catch (Exception ignored) {
                // same name, other key
            }
        }
        return null;
    }
}
