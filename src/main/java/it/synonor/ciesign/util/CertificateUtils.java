/*
 * Returns a certificate's issuer distinguished name as text, or an empty string when the
 * certificate is null.
 */
package it.synonor.ciesign.util;

import java.security.cert.X509Certificate;

public class CertificateUtils {
    public static String getIssuerDn(X509Certificate x509Certificate) {
        return x509Certificate != null ? x509Certificate.getIssuerDN().toString() : "";
    }
}
