package it.synonor.disigsdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import lombok.SneakyThrows;

import org.spongycastle.asn1.a1;
import org.spongycastle.asn1.a2.a0;
import org.spongycastle.asn1.a2.y;
import org.spongycastle.asn1.a2.z;
import org.spongycastle.asn1.c1;
import org.spongycastle.asn1.g1;
import org.spongycastle.asn1.r;
import org.spongycastle.asn1.u0;
import org.spongycastle.asn1.w0;
import org.spongycastle.asn1.x509.b0;
import org.spongycastle.asn1.x509.w;

/**
 * Builds the signed structure by hand. The provider only supplies the certificate and signs the
 * bytes prepared here.
 */
class SignedDataBuilder {

    private boolean includeCertificates = true;

    public SignedDataBuilder() {
    }

    /**
     * Attributes are added in a fixed order: content type, message digest and signing certificate
     * (only when esscert), then signing time (only when signingTime). With esscert false, digest
     * and certBytes are never read, so null is allowed for both.
     */
    static org.spongycastle.asn1.f_2 buildAuthAttributes(byte[] digest, byte[] certBytes, boolean esscert, boolean signingTime) throws IOException {
        org.spongycastle.asn1.f_2 attributes = new org.spongycastle.asn1.f_2();

        if (esscert) {
            // add content type attribute
            org.spongycastle.asn1.f_2 attributeContentType = new org.spongycastle.asn1.f_2();
            org.spongycastle.asn1.f_2 contentTypeValues = new org.spongycastle.asn1.f_2();
            attributeContentType.a(org.spongycastle.asn1.a2.d_2.a);
            contentTypeValues.a(org.spongycastle.asn1.a2.e_2.f);
            attributeContentType.a(new c1(contentTypeValues));
            attributes.a(new a1(attributeContentType));

            // add message digest attribute
            org.spongycastle.asn1.f_2 attributeMessageDigest = new org.spongycastle.asn1.f_2();
            org.spongycastle.asn1.f_2 messageDigestValues = new org.spongycastle.asn1.f_2();
            attributeMessageDigest.a(org.spongycastle.asn1.a2.d_2.b);
            messageDigestValues.a(new w0(digest));
            attributeMessageDigest.a(new c1(messageDigestValues));
            attributes.a(new a1(attributeMessageDigest));

            // add signing certificate attribute
            org.spongycastle.asn1.f_2 attributeEssCert = new org.spongycastle.asn1.f_2();
            org.spongycastle.asn1.f_2 signingCertificateValues = new org.spongycastle.asn1.f_2();
            attributeEssCert.a(org.spongycastle.asn1.n2.a_2.m0);

            // certBytes must decode to a sequence, otherwise this cast throws. The hash below
            // covers certBytes exactly as given, and these same bytes are placed in the
            // certificate list by createSignedData.
            w tbsCert = w.k((r) org.spongycastle.asn1.q.o(certBytes));

            org.spongycastle.crypto.c.f_2 digestCalculator = new org.spongycastle.crypto.c.f_2();
            byte[] digestBytes = new byte[digestCalculator.c()];
            digestCalculator.e(certBytes, 0, certBytes.length);
            digestCalculator.a(digestBytes, 0);

            org.spongycastle.asn1.x509.a_2 hashAlgorithm = new org.spongycastle.asn1.x509.a_2(org.spongycastle.asn1.j2.a_2.c);
            org.spongycastle.asn1.x509.n generalName = new org.spongycastle.asn1.x509.n(new org.spongycastle.asn1.x509.m(tbsCert.l()));
            org.spongycastle.asn1.x509.o issuerSerial = new org.spongycastle.asn1.x509.o(generalName, tbsCert.n());
            org.spongycastle.asn1.d2.a_2[] arrSigning = new org.spongycastle.asn1.d2.a_2[1];
            arrSigning[0] = new org.spongycastle.asn1.d2.a_2(hashAlgorithm, digestBytes, issuerSerial);
            org.spongycastle.asn1.d2.b_2 signingCertificate = new org.spongycastle.asn1.d2.b_2(arrSigning);
            signingCertificateValues.a(signingCertificate);
            attributeEssCert.a(new c1(signingCertificateValues));
            attributes.a(new a1(attributeEssCert));
        }

        if (signingTime) {
            // Get the signing time
            Date dateTime = new Date();
            // add signing time attribute
            org.spongycastle.asn1.f_2 attributeSigningDate = new org.spongycastle.asn1.f_2();
            org.spongycastle.asn1.f_2 signingDate = new org.spongycastle.asn1.f_2();
            attributeSigningDate.a(org.spongycastle.asn1.a2.d_2.c);
            // Uses the device clock at the moment the attributes are built.
            signingDate.a(new g1(dateTime));
            attributeSigningDate.a(new c1(signingDate));
            attributes.a(new a1(attributeSigningDate));
        }

        return attributes;
    }

    @SneakyThrows
    public org.spongycastle.asn1.a2.f_2 createSignedData(byte[] server, SignatureProvider crs, boolean useSha256, boolean avoidNTPSig, boolean preserve, ByteTransformer dp) {
        org.spongycastle.asn1.a2.f_2 ci = null;
        byte[] buff = server;
        byte[] digest;
        org.spongycastle.asn1.m digestOid;

        org.spongycastle.asn1.a2.f_2 csbuild_prev = null;
        if (preserve) {
            try {
                // If server cannot be read this way, preserve silently becomes false and server
                // itself is signed.
                csbuild_prev = org.spongycastle.asn1.a2.f_2.n(org.spongycastle.asn1.q.o(server));

                org.spongycastle.asn1.n digesto_prev = (org.spongycastle.asn1.n) org.spongycastle.asn1.q.o(y.r(csbuild_prev.k()).q().k().f().i());
                buff = digesto_prev.u();
            } catch (Exception ignored) {
                preserve = false;
            }
        }

        if (useSha256)
            digestOid = org.spongycastle.asn1.j2.a_2.c;
        else
            digestOid = b0.z0;

        // get the certificate
        org.spongycastle.asn1.x509.f_2 cert = crs.getCertificate();

        //check certificate validity dates
        Date now = new Date();
        // Fails when the date read from the certificate is not strictly after now; equality also
        // fails.
        if (!cert.k().k().after(now)) {
            throw new SignatureException(-2130706258L);
        }

        org.spongycastle.asn1.m signatureAlgorithmOid;

        // A match on this certificate OID overrides useSha256 when choosing the signature
        // algorithm OID.
        if (cert.t().k().k().equals(org.spongycastle.asn1.t2.a_2.g))
            signatureAlgorithmOid = org.spongycastle.asn1.t2.a_2.j;
        else if (useSha256)
            signatureAlgorithmOid = org.spongycastle.asn1.n2.a_2.q;
        else
            signatureAlgorithmOid = org.spongycastle.asn1.n2.a_2.n;


        // get the encoded signer certificate
        byte[] certBytes = crs.getEncodedSignature();

        byte[] rsaInput = null;
        c1 set = null;
        // Create signed attributes
        if (useSha256) {
            org.spongycastle.crypto.c.f_2 digestCalculator = new org.spongycastle.crypto.c.f_2();
            byte[] md = new byte[digestCalculator.c()];
            digestCalculator.e(buff, 0, buff.length);
            digestCalculator.a(md, 0);

            org.spongycastle.asn1.f_2 attributes = buildAuthAttributes(md, certBytes, true, !avoidNTPSig);

            set = new c1(attributes);

            digestCalculator = new org.spongycastle.crypto.c.f_2();
            rsaInput = new byte[digestCalculator.c()];
            // Any change to the attributes after this encoding would no longer match what the
            // provider signs.
            byte[] encodedSet = set.i();
            digestCalculator.e(encodedSet, 0, encodedSet.length);
            digestCalculator.a(rsaInput, 0);

            // se richiesto dal provider incapsulo l'hash insieme all'identificativo dell'algoritmo
            if (crs.isTimestamped()) {
                org.spongycastle.asn1.x509.g_2 messageImprint = new org.spongycastle.asn1.x509.g_2(new org.spongycastle.asn1.x509.a_2(org.spongycastle.asn1.j2.a_2.c, u0.G0), rsaInput);
                rsaInput = messageImprint.i();
            }


        } else {

            // costruisco i signedAttributes
            org.spongycastle.asn1.f_2 attributes = buildAuthAttributes(null, null, false, !avoidNTPSig);
            set = new c1(attributes);

            // usando sha1 calcolo l'hash iniziale e poi lo passso al provider
            org.spongycastle.crypto.c.d_2 digestCalculator = new org.spongycastle.crypto.c.d_2();
            rsaInput = new byte[digestCalculator.c()];
            digestCalculator.e(buff, 0, buff.length);
            digestCalculator.a(rsaInput, 0);

            if (crs.isTimestamped()) {
                org.spongycastle.asn1.x509.g_2 messageImprint = new org.spongycastle.asn1.x509.g_2(new org.spongycastle.asn1.x509.a_2(b0.z0, u0.G0), rsaInput);
                rsaInput = messageImprint.i();
            }
        }

        byte signedAttBuff[] = rsaInput;

        // do RSA digital signature
        digest = crs.sign(signedAttBuff);

        // create DERObjects

        r aSignerCert = (r) org.spongycastle.asn1.q.o(certBytes); // signer certificate

        c1 signedAtt = set;


        org.spongycastle.asn1.s2.c_2 issuer = cert.n();
        // RSA Digital Signed
        w0 rsaDigest = new w0(digest);

        // create AlgorithmIdentifier objects
        org.spongycastle.asn1.x509.a_2 digAlgID = new org.spongycastle.asn1.x509.a_2(digestOid, u0.G0);


        // create signer identifier from issuer and serial number
        z signID = new z(new org.spongycastle.asn1.a2.i_2(issuer, cert.o().u()));
        org.spongycastle.asn1.x509.a_2 encAlgID = new org.spongycastle.asn1.x509.a_2(signatureAlgorithmOid);

        a0 signed;

        if (dp == null) {
            signed = new a0
                    (
                            signID,
                            digAlgID,
                            signedAtt,
                            encAlgID,
                            rsaDigest,
                            null
                    );
        } else {
            org.spongycastle.crypto.c.f_2 digestCalculator = new org.spongycastle.crypto.c.f_2();
            byte[] signatureHash = new byte[digestCalculator.c()];
            digestCalculator.e(digest, 0, digest.length);
            digestCalculator.a(signatureHash, 0);
            dp.transform(signatureHash);
            // la trasformazione esterna non produce una firma utilizzabile
            throw new NullPointerException();
        }

        // Creating Signer infos
        org.spongycastle.asn1.f_2 signerInfos = new org.spongycastle.asn1.f_2();

        // Creating Certificates
        org.spongycastle.asn1.f_2 certs = new org.spongycastle.asn1.f_2();

        // Creating Digest Algorithms
        org.spongycastle.asn1.f_2 digAlgs = new org.spongycastle.asn1.f_2();

        org.spongycastle.asn1.x509.a_2 aAlg = new org.spongycastle.asn1.x509.a_2(digestOid, u0.G0);

        // Creating CRLs
        org.spongycastle.asn1.f_2 crls = null;
        c1 aset = null;
        c1 asetCRLs = null;

        // Earlier entries are copied before the new signer is added. Existing signers keep their
        // order and the new one comes last.
        if (preserve) {
            y otherCms = y.r(csbuild_prev.k());

            if (otherCms.n() != null) {
                crls = new org.spongycastle.asn1.f_2();
                for (int i = 0; i < otherCms.n().size(); i++)
                    crls.a(otherCms.n().w(i));
            }

            for (int i = 0; i < otherCms.s().size(); i++)
                signerInfos.a(otherCms.s().w(i));

            for (int i = 0; i < otherCms.o().size(); i++)
                certs.a(otherCms.o().w(i));

            for (int i = 0; i < otherCms.p().size(); i++) {
                digAlgs.a(otherCms.p().w(i));
            }
        }

        // if the oid already exists it isn't added again
        boolean found = false;
        // Only the algorithm OIDs are compared, so an entry with different parameters still counts
        // as already present.
        for (int i = 0; i < digAlgs.c(); i++) {
            a1 el = (a1) digAlgs.b(i).f();
            org.spongycastle.asn1.x509.a_2 aa = org.spongycastle.asn1.x509.a_2.l(el);
            if (aa.k().w().equals(aAlg.k().w())) {
                found = true;
                break;
            }
        }
        if (!found)
            digAlgs.a(aAlg);

        // Adding signature info
        signerInfos.a(signed);

        certs.a(aSignerCert);

        // Each issuer found is added and then looked up in turn. The walk ends when no issuer is
        // found or any step throws.
        if (includeCertificates) {
            byte[] rootCertClone = cert.j("DER");
            while (rootCertClone != null) {
                try {
                    CertificateFactory fact = CertificateFactory.getInstance("X509");
                    X509Certificate criss =
                            (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(rootCertClone));
                    // cerco nello store il certificato emittente
                    org.spongycastle.jce.provider.d_2 father = CertificateTrustStore.getInstance().findIssuer(criss);
                    if (father != null) {
                        certs.a((r) org.spongycastle.asn1.q.o(father.getEncoded()));
                        rootCertClone = father.getEncoded();
                    } else
                        rootCertClone = null;
                } catch (Exception ex) {
                    rootCertClone = null;
                }
            }
        }

        aset = new c1(digAlgs);
        c1 set2 = new c1(signerInfos);
        c1 set3 = new c1(certs);
        if (crls != null)
            asetCRLs = new c1(crls);

        //creating empty sd
        org.spongycastle.asn1.f_2 emptySD = new org.spongycastle.asn1.f_2();
        org.spongycastle.asn1.x509.a_2 da = new org.spongycastle.asn1.x509.a_2(b0.z0, u0.G0);
        emptySD.a(da);
        emptySD.a(signed);
        emptySD.a(aSignerCert);

        //create a new p7
        ci = new org.spongycastle.asn1.a2.f_2(
                org.spongycastle.asn1.a2.e_2.g,
                new y(
                        aset,
                        new org.spongycastle.asn1.a2.f_2
                                (
                                        org.spongycastle.asn1.a2.e_2.f,
                                        (!avoidNTPSig ? new w0(buff) : null)
                                ),
                        set3,
                        asetCRLs,
                        set2
                ));

        return ci;

    }


}
