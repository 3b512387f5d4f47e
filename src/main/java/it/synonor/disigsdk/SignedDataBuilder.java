/*
 * Builds a CMS signed-data ContentInfo around one new signature. createSignedData hashes the
 * content, which with preserve is taken from an existing signed-data. It then builds signed
 * attributes with buildAuthAttributes, hashes their DER set, and may wrap that hash in a
 * DigestInfo before asking the SignatureProvider to sign it. The new SignerInfo is combined with
 * the signer certificate, any issuer chain found in CertificateTrustStore and, when preserving,
 * the earlier signer infos, certificates, CRLs and digest algorithms. The content itself is
 * embedded only when avoidNTPSig is false.
 */
package it.synonor.disigsdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import lombok.SneakyThrows;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERUTCTime;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.asn1.x509.X509ObjectIdentifiers;

class SignedDataBuilder {

    /**
     * Nothing in this class changes this flag, so createSignedData always tries to append the
     * issuer chain.
     */
    private boolean includeCertificates = true;

    public SignedDataBuilder() {
    }

    /**
     * Returns an unordered vector that the caller wraps in a DERSet. Each attribute is a SEQUENCE
     * of a type OID and a SET of values. esscert adds content-type, message-digest and
     * signing-certificate-v2, and signingTime adds the current time as UTCTime. With both flags
     * false the vector is empty.
     */
    static org.spongycastle.asn1.ASN1EncodableVector buildAuthAttributes(byte[] digest, byte[] certBytes, boolean esscert, boolean signingTime) throws IOException {
        org.spongycastle.asn1.ASN1EncodableVector attributes = new org.spongycastle.asn1.ASN1EncodableVector();

        if (esscert) {
            // add content type attribute
            org.spongycastle.asn1.ASN1EncodableVector attributeContentType = new org.spongycastle.asn1.ASN1EncodableVector();
            org.spongycastle.asn1.ASN1EncodableVector contentTypeValues = new org.spongycastle.asn1.ASN1EncodableVector();
            attributeContentType.add(org.spongycastle.asn1.cms.CMSAttributes.contentType);
            contentTypeValues.add(org.spongycastle.asn1.cms.CMSObjectIdentifiers.data);
            attributeContentType.add(new DERSet(contentTypeValues));
            attributes.add(new DERSequence(attributeContentType));

            // add message digest attribute
            org.spongycastle.asn1.ASN1EncodableVector attributeMessageDigest = new org.spongycastle.asn1.ASN1EncodableVector();
            org.spongycastle.asn1.ASN1EncodableVector messageDigestValues = new org.spongycastle.asn1.ASN1EncodableVector();
            attributeMessageDigest.add(org.spongycastle.asn1.cms.CMSAttributes.messageDigest);
            messageDigestValues.add(new DEROctetString(digest));
            attributeMessageDigest.add(new DERSet(messageDigestValues));
            attributes.add(new DERSequence(attributeMessageDigest));

            // add signing certificate attribute
            org.spongycastle.asn1.ASN1EncodableVector attributeEssCert = new org.spongycastle.asn1.ASN1EncodableVector();
            org.spongycastle.asn1.ASN1EncodableVector signingCertificateValues = new org.spongycastle.asn1.ASN1EncodableVector();
            attributeEssCert.add(org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_signingCertificateV2);

            // certBytes must parse as a DER certificate; otherwise an IOException or a cast error
            // leaves this method. The issuer and serial number are read from this structure.
            X509CertificateStructure tbsCert = X509CertificateStructure.getInstance((ASN1Sequence) org.spongycastle.asn1.ASN1Primitive.fromByteArray(certBytes));

            // The ESSCertIDv2 hash covers the whole encoded certificate and is SHA-256 whatever
            // digest the caller chose for the content.
            org.spongycastle.crypto.digests.SHA256Digest digestCalculator = new org.spongycastle.crypto.digests.SHA256Digest();
            byte[] digestBytes = new byte[digestCalculator.getDigestSize()];
            digestCalculator.update(certBytes, 0, certBytes.length);
            digestCalculator.doFinal(digestBytes, 0);

            org.spongycastle.asn1.x509.AlgorithmIdentifier hashAlgorithm = new org.spongycastle.asn1.x509.AlgorithmIdentifier(org.spongycastle.asn1.nist.NISTObjectIdentifiers.id_sha256);
            // The issuer name is placed into IssuerSerial as a directoryName GeneralName.
            org.spongycastle.asn1.x509.GeneralNames generalName = new org.spongycastle.asn1.x509.GeneralNames(new org.spongycastle.asn1.x509.GeneralName(tbsCert.getIssuer()));
            org.spongycastle.asn1.x509.IssuerSerial issuerSerial = new org.spongycastle.asn1.x509.IssuerSerial(generalName, tbsCert.getSerialNumber());
            org.spongycastle.asn1.ess.ESSCertIDv2[] arrSigning = new org.spongycastle.asn1.ess.ESSCertIDv2[1];
            arrSigning[0] = new org.spongycastle.asn1.ess.ESSCertIDv2(hashAlgorithm, digestBytes, issuerSerial);
            org.spongycastle.asn1.ess.SigningCertificateV2 signingCertificate = new org.spongycastle.asn1.ess.SigningCertificateV2(arrSigning);
            signingCertificateValues.add(signingCertificate);
            attributeEssCert.add(new DERSet(signingCertificateValues));
            attributes.add(new DERSequence(attributeEssCert));
        }

        if (signingTime) {
            // Get the signing time
            Date dateTime = new Date();
            // add signing time attribute
            org.spongycastle.asn1.ASN1EncodableVector attributeSigningDate = new org.spongycastle.asn1.ASN1EncodableVector();
            org.spongycastle.asn1.ASN1EncodableVector signingDate = new org.spongycastle.asn1.ASN1EncodableVector();
            attributeSigningDate.add(org.spongycastle.asn1.cms.CMSAttributes.signingTime);
            signingDate.add(new DERUTCTime(dateTime));
            attributeSigningDate.add(new DERSet(signingDate));
            attributes.add(new DERSequence(attributeSigningDate));
        }

        return attributes;
    }

    @SneakyThrows
    public org.spongycastle.asn1.cms.ContentInfo createSignedData(byte[] server, SignatureProvider crs, boolean useSha256, boolean avoidNTPSig, boolean preserve, ByteTransformer dp) {
        org.spongycastle.asn1.cms.ContentInfo ci = null;
        // buff starts as the raw input and is replaced by the preserved content when extraction
        // succeeds. It is both hashed and, later, embedded.
        byte[] buff = server;
        byte[] digest;
        org.spongycastle.asn1.ASN1ObjectIdentifier digestOid;

        org.spongycastle.asn1.cms.ContentInfo csbuild_prev = null;
        if (preserve) {
            try {
                // If the input is not a signed-data with octet-string content, preserve falls back
                // to false and the whole input is signed as plain content.
                csbuild_prev = org.spongycastle.asn1.cms.ContentInfo.getInstance(org.spongycastle.asn1.ASN1Primitive.fromByteArray(server));

                // The encapsulated content is re-encoded and parsed again to obtain it as an octet
                // string. For example, a preserved signature over the bytes "abc" gives buff those
                // three bytes, so the new signer covers the same data.
                org.spongycastle.asn1.ASN1OctetString digesto_prev = (org.spongycastle.asn1.ASN1OctetString) org.spongycastle.asn1.ASN1Primitive.fromByteArray(org.spongycastle.asn1.cms.SignedData.getInstance(csbuild_prev.getContent()).getEncapContentInfo().getContent().toASN1Primitive().getEncoded());
                buff = digesto_prev.getOctets();
            } catch (Exception ignored) {
                preserve = false;
            }
        }

        // digestOid only labels the digest algorithm in the output; the hashes themselves are
        // computed in the matching branches below.
        if (useSha256)
            digestOid = org.spongycastle.asn1.nist.NISTObjectIdentifiers.id_sha256;
        else
            digestOid = X509ObjectIdentifiers.id_SHA1;

        // get the certificate
        org.spongycastle.asn1.x509.Certificate cert = crs.getCertificate();

        //check certificate validity dates
        Date now = new Date();
        // A certificate whose end date is not after the current time is rejected before anything
        // is sent to the signer.
        if (!cert.getEndDate().getDate().after(now)) {
            throw new SignatureException(-2130706258L);
        }

        org.spongycastle.asn1.ASN1ObjectIdentifier signatureAlgorithmOid;

        // EC keys get ecdsa-with-SHA256 regardless of useSha256, while RSA keys follow the flag.
        if (cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().equals(org.spongycastle.asn1.x9.X9ObjectIdentifiers.id_ecPublicKey))
            signatureAlgorithmOid = org.spongycastle.asn1.x9.X9ObjectIdentifiers.ecdsa_with_SHA256;
        else if (useSha256)
            signatureAlgorithmOid = org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers.sha256WithRSAEncryption;
        else
            signatureAlgorithmOid = org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers.sha1WithRSAEncryption;


        // get the encoded signer certificate
        byte[] certBytes = crs.getEncodedCertificate();

        // rsaInput ends up as the bytes the provider signs: the hash of the DER signed-attribute
        // set, not of the content.
        byte[] rsaInput = null;
        DERSet set = null;
        // Create signed attributes
        if (useSha256) {
            // SHA-256 of buff becomes the message-digest attribute. Even an empty buff gives a
            // 32-byte value.
            org.spongycastle.crypto.digests.SHA256Digest digestCalculator = new org.spongycastle.crypto.digests.SHA256Digest();
            byte[] md = new byte[digestCalculator.getDigestSize()];
            digestCalculator.update(buff, 0, buff.length);
            digestCalculator.doFinal(md, 0);

            // The signing-time attribute is left out when avoidNTPSig is set; the ESS attributes
            // are always requested.
            org.spongycastle.asn1.ASN1EncodableVector attributes = buildAuthAttributes(md, certBytes, true, !avoidNTPSig);

            set = new DERSet(attributes);

            // The same DERSet object is hashed here and embedded later as signedAtt, so the signed
            // bytes match the attributes a verifier re-encodes.
            digestCalculator = new org.spongycastle.crypto.digests.SHA256Digest();
            rsaInput = new byte[digestCalculator.getDigestSize()];
            byte[] encodedSet = set.getEncoded();
            digestCalculator.update(encodedSet, 0, encodedSet.length);
            digestCalculator.doFinal(rsaInput, 0);

            // se richiesto dal provider incapsulo l'hash insieme all'identificativo dell'algoritmo
            if (crs.isTimestamped()) {
                // The hash is wrapped as a DigestInfo with SHA-256 and NULL parameters, which
                // turns 32 hash bytes into a 51-byte DER structure. This happens for providers
                // whose isTimestamped returns true, such as CieAuthenticator.
                org.spongycastle.asn1.x509.DigestInfo messageImprint = new org.spongycastle.asn1.x509.DigestInfo(new org.spongycastle.asn1.x509.AlgorithmIdentifier(org.spongycastle.asn1.nist.NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), rsaInput);
                rsaInput = messageImprint.getEncoded();
            }


        } else {

            // usando sha1 calcolo l'hash del contenuto per l'attributo message digest
            org.spongycastle.crypto.digests.SHA1Digest digestCalculator = new org.spongycastle.crypto.digests.SHA1Digest();
            // SHA-1 of buff becomes the message-digest attribute, 20 bytes long.
            byte[] md = new byte[digestCalculator.getDigestSize()];
            digestCalculator.update(buff, 0, buff.length);
            digestCalculator.doFinal(md, 0);

            // costruisco i signedAttributes
            org.spongycastle.asn1.ASN1EncodableVector attributes = buildAuthAttributes(md, certBytes, true, !avoidNTPSig);
            set = new DERSet(attributes);

            // la firma copre gli attributi firmati, come nel ramo sha256
            rsaInput = new byte[digestCalculator.getDigestSize()];
            byte[] encodedSet = set.getEncoded();
            digestCalculator.update(encodedSet, 0, encodedSet.length);
            digestCalculator.doFinal(rsaInput, 0);

            if (crs.isTimestamped()) {
                // Same wrapping as the SHA-256 branch but with the SHA-1 OID, turning 20 hash
                // bytes into 35.
                org.spongycastle.asn1.x509.DigestInfo messageImprint = new org.spongycastle.asn1.x509.DigestInfo(new org.spongycastle.asn1.x509.AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, DERNull.INSTANCE), rsaInput);
                rsaInput = messageImprint.getEncoded();
            }
        }

        // Whatever the provider returns for these bytes becomes the SignerInfo signature value.
        byte signedAttBuff[] = rsaInput;

        // do RSA digital signature
        digest = crs.sign(signedAttBuff);

        // create DERObjects

        ASN1Sequence aSignerCert = (ASN1Sequence) org.spongycastle.asn1.ASN1Primitive.fromByteArray(certBytes); // signer certificate

        // signedAtt is the exact set that was hashed and signed above.
        DERSet signedAtt = set;


        // The signer identifier takes its issuer and serial from getCertificate, while the
        // embedded certificate comes from getEncodedCertificate. For CieAuthenticator both derive
        // from the same cached bytes.
        org.spongycastle.asn1.x500.X500Name issuer = cert.getIssuer();
        // RSA Digital Signed
        DEROctetString rsaDigest = new DEROctetString(digest);

        // create AlgorithmIdentifier objects
        org.spongycastle.asn1.x509.AlgorithmIdentifier digAlgID = new org.spongycastle.asn1.x509.AlgorithmIdentifier(digestOid, DERNull.INSTANCE);


        // create signer identifier from issuer and serial number
        SignerIdentifier signID = new SignerIdentifier(new org.spongycastle.asn1.cms.IssuerAndSerialNumber(issuer, cert.getSerialNumber().getValue()));
        // encAlgID has no parameters field, unlike digAlgID, which carries an explicit NULL.
        org.spongycastle.asn1.x509.AlgorithmIdentifier encAlgID = new org.spongycastle.asn1.x509.AlgorithmIdentifier(signatureAlgorithmOid);

        SignerInfo signed;

        // With dp null the SignerInfo is built from the signed attributes and the provider's
        // signature, with no unsigned attributes.
        if (dp == null) {
            signed = new SignerInfo
                    (
                            signID,
                            digAlgID,
                            signedAtt,
                            encAlgID,
                            rsaDigest,
                            null
                    );
        } else {
            org.spongycastle.crypto.digests.SHA256Digest digestCalculator = new org.spongycastle.crypto.digests.SHA256Digest();
            byte[] signatureHash = new byte[digestCalculator.getDigestSize()];
            digestCalculator.update(digest, 0, digest.length);
            digestCalculator.doFinal(signatureHash, 0);
            dp.transform(signatureHash);
            // la trasformazione esterna non produce una firma utilizzabile
            throw new NullPointerException();
        }

        // Creating Signer infos
        org.spongycastle.asn1.ASN1EncodableVector signerInfos = new org.spongycastle.asn1.ASN1EncodableVector();

        // Creating Certificates
        org.spongycastle.asn1.ASN1EncodableVector certs = new org.spongycastle.asn1.ASN1EncodableVector();

        // Creating Digest Algorithms
        org.spongycastle.asn1.ASN1EncodableVector digAlgs = new org.spongycastle.asn1.ASN1EncodableVector();

        // aAlg is added to the digest algorithm set unless an entry with the same OID is already
        // there.
        org.spongycastle.asn1.x509.AlgorithmIdentifier aAlg = new org.spongycastle.asn1.x509.AlgorithmIdentifier(digestOid, DERNull.INSTANCE);

        // Creating CRLs
        org.spongycastle.asn1.ASN1EncodableVector crls = null;
        DERSet aset = null;
        DERSet asetCRLs = null;

        // CRLs are copied only when the old structure has them, so asetCRLs otherwise stays null
        // and the output has no CRL field.
        if (preserve) {
            org.spongycastle.asn1.cms.SignedData otherCms = org.spongycastle.asn1.cms.SignedData.getInstance(csbuild_prev.getContent());

            if (otherCms.getCRLs() != null) {
                crls = new org.spongycastle.asn1.ASN1EncodableVector();
                for (int i = 0; i < otherCms.getCRLs().size(); i++)
                    crls.add(otherCms.getCRLs().getObjectAt(i));
            }

            // Earlier signer infos, certificates and digest algorithms are copied unchanged, so
            // existing signatures remain alongside the new one.
            for (int i = 0; i < otherCms.getSignerInfos().size(); i++)
                signerInfos.add(otherCms.getSignerInfos().getObjectAt(i));

            for (int i = 0; i < otherCms.getCertificates().size(); i++)
                certs.add(otherCms.getCertificates().getObjectAt(i));

            for (int i = 0; i < otherCms.getDigestAlgorithms().size(); i++) {
                digAlgs.add(otherCms.getDigestAlgorithms().getObjectAt(i));
            }
        }

        // if the oid already exists it isn't added again
        boolean found = false;
        // Entries are compared by OID string only. For example, preserving a SHA-256 signature and
        // signing with useSha256 leaves a single SHA-256 entry.
        for (int i = 0; i < digAlgs.size(); i++) {
            DERSequence el = (DERSequence) digAlgs.get(i).toASN1Primitive();
            org.spongycastle.asn1.x509.AlgorithmIdentifier aa = org.spongycastle.asn1.x509.AlgorithmIdentifier.getInstance(el);
            if (aa.getAlgorithm().getId().equals(aAlg.getAlgorithm().getId())) {
                found = true;
                break;
            }
        }
        if (!found)
            digAlgs.add(aAlg);

        // Adding signature info
        signerInfos.add(signed);

        // The signer certificate is added whether or not a preserved signature already carries it.
        certs.add(aSignerCert);

        // Walks up the chain: each step parses the current certificate, asks CertificateTrustStore
        // for its issuer, appends that issuer and continues from it. The loop stops when no issuer
        // is found or when any step throws.
        if (includeCertificates) {
            byte[] rootCertClone = cert.getEncoded("DER");
            while (rootCertClone != null) {
                try {
                    CertificateFactory fact = CertificateFactory.getInstance("X509");
                    X509Certificate criss =
                            (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(rootCertClone));
                    // cerco nello store il certificato emittente
                    X509Certificate father = CertificateTrustStore.instance().findIssuer(criss);
                    if (father != null) {
                        certs.add((ASN1Sequence) org.spongycastle.asn1.ASN1Primitive.fromByteArray(father.getEncoded()));
                        rootCertClone = father.getEncoded();
                    } else
                        rootCertClone = null;
                } catch (Exception ex) {
                    rootCertClone = null;
                }
            }
        }

        // Digest algorithms, signer infos and certificates are each wrapped in a DER set, and CRLs
        // only when any were copied.
        aset = new DERSet(digAlgs);
        DERSet set2 = new DERSet(signerInfos);
        DERSet set3 = new DERSet(certs);
        if (crls != null)
            asetCRLs = new DERSet(crls);

        //creating empty sd
        org.spongycastle.asn1.ASN1EncodableVector emptySD = new org.spongycastle.asn1.ASN1EncodableVector();
        org.spongycastle.asn1.x509.AlgorithmIdentifier da = new org.spongycastle.asn1.x509.AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, DERNull.INSTANCE);
        emptySD.add(da);
        emptySD.add(signed);
        emptySD.add(aSignerCert);

        //create a new p7
        ci = new org.spongycastle.asn1.cms.ContentInfo(
                org.spongycastle.asn1.cms.CMSObjectIdentifiers.signedData,
                new org.spongycastle.asn1.cms.SignedData(
                        aset,
                        new org.spongycastle.asn1.cms.ContentInfo
                                (
                                        org.spongycastle.asn1.cms.CMSObjectIdentifiers.data,
                                        (!avoidNTPSig ? new DEROctetString(buff) : null)
                                ),
                        set3,
                        asetCRLs,
                        set2
                ));

        // The encapsulated content is buff, embedded only when avoidNTPSig is false; otherwise the
        // result is detached. With preserve, buff is the earlier signature's content, so
        // re-signing keeps the same data.
        return ci;

    }


}
