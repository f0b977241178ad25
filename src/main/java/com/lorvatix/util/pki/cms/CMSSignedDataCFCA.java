/*
 * Builds and checks CMS/PKCS#7 SignedData structures with Bouncy Castle ASN.1 types, and hands
 * digests, signing, verification and RSA decryption to a Session. To sign, callers register
 * certificates, CRLs and signers with AddCert, AddCRL and AddSigner, then call Generate, which
 * asks each Signer for a SignerInfo and stores the result in signedData. GetSignedDataForByte and
 * its variants wrap that structure in a ContentInfo for output. To check, callers load an encoded
 * structure and call a verify overload, which collects candidate certificates, matches each
 * SignerInfo to one through a SignerId selector, and passes the pair on to verifySignerInfo and
 * doVerify. The msg field caches content bytes that Generate, getContent and the byte-array
 * verification path share.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.crl.X509CRL;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public class CMSSignedDataCFCA {
    /**
     * DER certificate structures converted by AddCert; Generate writes them out as the
     * certificates set.
     */
    private ASN1EncodableVector certs = new ASN1EncodableVector();
    /**
     * CRL structures converted by AddCRL; Generate writes them out as the crls set.
     */
    private ASN1EncodableVector crls = new ASN1EncodableVector();
    /**
     * Signer entries in the order they were added; Generate emits one digest algorithm and one
     * SignerInfo per entry, in this order.
     */
    private ArrayList signers = new ArrayList();
    /**
     * Provider for digests, signing, verification and RSA decryption, both for this class and for
     * every Signer it creates.
     */
    private Session session = null;
    /**
     * Holds the structure built by Generate or parsed by load; every verify overload dereferences
     * it, so one of those must run first.
     */
    private SignedData signedData = null;
    /**
     * Cached content bytes: set by Generate and by getContent, cleared by each load overload, and
     * used by the byte-array verification path when no content is passed.
     */
    private byte[] msg = null;

    public CMSSignedDataCFCA(Session session) {
        this.session = session;
    }

    /**
     * Maps a signature mechanism name to the digest name given to MessageDigest.getInstance;
     * SHA1withDSA maps to SHA1, and any name not listed throws PKIException.
     */
    private String GetDigestTypeName(Mechanism mechanism) throws PKIException {
        String digestName;
        if(mechanism.getMechanismType().equals("MD2withRSAEncryption")) {
            digestName = "MD2";
        } else if(mechanism.getMechanismType().equals("MD5withRSAEncryption")) {
            digestName = "MD5";
        } else if(mechanism.getMechanismType().equals("SHA1withRSAEncryption")) {
            digestName = "SHA1";
        } else if(mechanism.getMechanismType().equals("SHA256withRSAEncryption")) {
            digestName = "SHA256";
        } else {
            if(!mechanism.getMechanismType().equals("SHA1withDSA")) {
                StringBuffer message = new StringBuffer("签名操作失败");
                message.append(" ").append("本操作不支持此种机制类型").append(" ");
                message.append(mechanism.getMechanismType());
                throw new PKIException("850205", message.toString());
            }

            digestName = "SHA1";
        }

        return digestName;
    }

    /**
     * Rebuilds a mechanism name from the SignerInfo's digest and encryption algorithm OIDs, using
     * the same OID-to-name pairs as Signer. A mechanism comes back only for the RSA encryption OID
     * combined with one of the four listed digest OIDs; anything else, a DSA signer included,
     * gives null, which doVerify treats as a failed check.
     */
    private Mechanism GetSignMechanism(SignerInfo signerInfo) {
        String digestOid = signerInfo.getDigestAlgorithm().getObjectId().getId();
        String encryptionOid = signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();
        Mechanism mechanism = null;
        if(encryptionOid.equals("1.2.840.113549.1.1.1")) {
            if(digestOid.equals("1.2.840.113549.2.2")) {
                mechanism = new Mechanism("MD2withRSAEncryption");
            } else if(digestOid.equals("1.2.840.113549.2.5")) {
                mechanism = new Mechanism("MD5withRSAEncryption");
            } else if(digestOid.equals("1.3.14.3.2.26")) {
                mechanism = new Mechanism("SHA1withRSAEncryption");
            } else if(digestOid.equals("2.16.840.1.101.3.4.2.1")) {
                mechanism = new Mechanism("SHA256withRSAEncryption");
            }
        }

        return mechanism;
    }

    /**
     * Streaming check: hashes the whole stream, then verifies in one of two ways depending on
     * whether signed attributes exist. A null mechanism or a missing or mismatched digest or
     * content-type attribute returns false; an unsupported digest, a read error or an attribute
     * encoding error throws PKIException.
     */
    private boolean doVerify(PublicKey publicKey, AttributeTable signedAttributes, Mechanism mechanism, ASN1Set encodedAttributes, InputStream content, byte[] signature) throws PKIException {
        if(mechanism == null) {
            return false;
        } else {
            try {
                JKey key = Parser.convertCFCAPublicKey(publicKey);

                MessageDigest messageDigest;
                try {
                    // The digest is requested by name from the BC provider, so that provider must
                    // be registered with the JCA.
                    messageDigest = MessageDigest.getInstance(this.GetDigestTypeName(mechanism), "BC");
                } catch (Exception e) {
                    throw new PKIException("验证数字签名失败，不支持的文摘算法：" + e.getMessage());
                }

                // The stream is read in 2048-byte blocks until read returns zero or less, and is
                // then closed here, so the caller cannot reuse it after verification.
                byte[] buffer = new byte[2048];

                byte[] digest;
                while(true) {
                    try {
                        int read = content.read(buffer);
                        if(read <= 0) {
                            digest = messageDigest.digest();
                            content.close();
                            break;
                        }

                        messageDigest.update(buffer, 0, read);
                    } catch (IOException e) {
                        throw new PKIException("验证数字签名失败，对原文做文摘错误：" + e.getMessage());
                    }
                }

                byte[] signedBytes;
                if(signedAttributes == null) {
                    // Without signed attributes the decrypted signature is compared to a DigestInfo of the mechanism's digest
                    DERObjectIdentifier digestOid = new DERObjectIdentifier(new Signer(this, this.session, null, null, mechanism).GetDigestTypeOID());
                    AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(digestOid, new DERNull());
                    DigestInfo digestInfo = new DigestInfo(digestAlgorithm, digest);
                    // The DigestInfo pairs the digest OID, obtained through a Signer built with
                    // null key and certificate, with a NULL parameter and is DER-encoded, so the
                    // comparison below is byte for byte.
                    signedBytes = Parser.writeDERObj2Bytes(digestInfo);
                    // The signature is opened with the public key under PKCS#1 padding and must
                    // equal that encoding exactly, which ties this branch to RSA keys.
                    byte[] decrypted = this.session.decrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), key, signature);
                    return MessageDigest.isEqual(decrypted, signedBytes);
                } else {
                    // With signed attributes the content digest is not checked against the
                    // signature directly: it must equal the first value of messageDigest, and the
                    // first contentType value must equal the encapsulated content type, before the
                    // signature is checked over the attributes.
                    Attribute digestAttribute = signedAttributes.get(CMSAttributes.messageDigest);
                    Attribute contentTypeAttribute = signedAttributes.get(CMSAttributes.contentType);
                    if(digestAttribute != null && contentTypeAttribute != null) {
                        if(!MessageDigest.isEqual(digest, ((ASN1OctetString)digestAttribute.getAttrValues().getObjectAt(0)).getOctets())) {
                            return false;
                        } else if(!((DERObjectIdentifier)contentTypeAttribute.getAttrValues().getObjectAt(0)).equals(this.signedData.getEncapContentInfo().getContentType())) {
                            return false;
                        } else {
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            DEROutputStream derStream = new DEROutputStream(byteStream);

                            try {
                                // The bytes checked are the DER encoding of the attribute set
                                // taken from the SignerInfo itself, not of a rebuilt table, so
                                // they match what the signer encoded.
                                derStream.writeObject(encodedAttributes);
                                signedBytes = byteStream.toByteArray();
                                derStream.flush();
                                derStream.close();
                                byteStream.flush();
                                byteStream.close();
                            } catch (IOException e) {
                                throw new PKIException("验证数字签名失败，序列化签名属性错误：" + e.getMessage());
                            }

                            return this.session.verifySign(mechanism, key, signedBytes, signature);
                        }
                    } else {
                        return false;
                    }
                }
            } catch (PKIException e) {
                throw e;
            }
        }
    }

    /**
     * In-memory check. A null content is replaced by msg, or else by getContent(); if that still
     * gives nothing, or getContent throws, the result is false. Every failure here, IO and PKI
     * exceptions included, is reported as false rather than thrown.
     */
    private boolean doVerify(PublicKey publicKey, AttributeTable signedAttributes, Mechanism mechanism, ASN1Set encodedAttributes, byte[] content, byte[] signature) {
        if(content == null) {
            if(this.msg != null) {
                content = this.msg;
            } else {
                try {
                    content = this.getContent();
                } catch (PKIException e) {
                    return false;
                }
            }

            if(content == null) {
                return false;
            }
        }

        if(mechanism == null) {
            return false;
        } else {
            try {
                JKey key = Parser.convertCFCAPublicKey(publicKey);
                if(signedAttributes == null) {
                    // Without signed attributes the session verifies the signature directly over
                    // the raw content with the mechanism, unlike the streaming path, which
                    // decrypts the signature and compares a DigestInfo.
                    return this.session.verifySign(mechanism, key, content, signature);
                } else {
                    // The digest is computed through the session with a Mechanism named after the
                    // digest, e.g. SHA256withRSAEncryption gives a "SHA256" mechanism, and is then
                    // compared with the messageDigest attribute.
                    byte[] digest = this.session.digest(new Mechanism(this.GetDigestTypeName(mechanism)), content);
                    Attribute digestAttribute = signedAttributes.get(CMSAttributes.messageDigest);
                    Attribute contentTypeAttribute = signedAttributes.get(CMSAttributes.contentType);
                    if(digestAttribute == null) {
                        return false;
                    } else if(contentTypeAttribute == null) {
                        return false;
                    } else if(!MessageDigest.isEqual(digest, ((ASN1OctetString)digestAttribute.getAttrValues().getObjectAt(0)).getOctets())) {
                        return false;
                    } else if(!((DERObjectIdentifier)contentTypeAttribute.getAttrValues().getObjectAt(0)).equals(this.signedData.getEncapContentInfo().getContentType())) {
                        return false;
                    } else {
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        DEROutputStream derStream = new DEROutputStream(byteStream);
                        derStream.writeObject(encodedAttributes);
                        byte[] signedBytes = byteStream.toByteArray();
                        derStream.flush();
                        derStream.close();
                        byteStream.flush();
                        byteStream.close();
                        return this.session.verifySign(mechanism, key, signedBytes, signature);
                    }
                }
            } catch (IOException | PKIException e) {
                return false;
            }
        }
    }

    /**
     * Sample entry point: initializes a JSOFT_LIB session, loads a signed-data file, verifies a
     * separate content file by streaming and prints the signer's subject; any exception is
     * printed, not propagated.
     */
    public static void main(String[] args) {
        try {
            JCrypto crypto = JCrypto.getInstance();
            crypto.initialize("JSOFT_LIB", null);
            Session session = crypto.openSession("JSOFT_LIB");
            try {
                Arrays.equals("test".getBytes(), "test".getBytes());
            } catch (Exception e) {
            }

            CMSSignedDataCFCA cfca = new CMSSignedDataCFCA(session);
            cfca.load("d:/gw/files/300Ms");
            FileInputStream contentStream = new FileInputStream("d:/gw/files/测试300M8.enc");
            X509Cert signerCert = cfca.verify(contentStream);

            String cert_info = signerCert.getSubject();
            System.out.println("cert info : "+cert_info);
        } catch (Exception e) {
            System.out.println("ex: "+e.toString());
        }

    }

    /**
     * Streaming counterpart of the all-signers check: tries each SignerInfo in order against a
     * Collection CertStore and returns the certificate of the first signer that verifies. Signers
     * with no matching certificate or a failed check are skipped, and null means none verified.
     */
    private X509Cert verifySignerInfo(InputStream content, ArrayList certList) throws PKIException {
        CertStore certStore;
        try {
            certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
        } catch (Exception e) {
            throw new PKIException("验证数字签名失败，加载证书错误：" + e.getMessage());
        }

        ASN1Set signerInfos = this.signedData.getSignerInfos();

        for(int i = 0; i < signerInfos.size(); ++i) {
            SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(i));
            SignerId signerId = new SignerId(this);
            SignerIdentifier sid = signerInfo.getSID();
            // A tagged SID carries a subject key identifier; the untagged form is issuer and
            // serial number, and the issuer name is encoded to bytes because
            // X509CertSelector.setIssuer takes an encoded name.
            if(sid.isTagged()) {
                signerId.setSubjectKeyIdentifier(ASN1OctetString.getInstance(sid.getId()).getOctets());
            } else {
                IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(sid.getId());
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                ASN1OutputStream asn1Stream = new ASN1OutputStream(byteStream);

                try {
                    asn1Stream.writeObject(issuerAndSerial.getName());
                    signerId.setIssuer(byteStream.toByteArray());
                    asn1Stream.flush();
                    asn1Stream.close();
                    byteStream.flush();
                    byteStream.close();
                } catch (IOException e) {
                    throw new PKIException("验证数字签名失败: " + e.getMessage());
                }

                signerId.setSerialNumber(issuerAndSerial.getSerialNumber().getValue());
            }

            Collection certificates;
            try {
                // The CertStore tests each certificate through SignerId, which as an
                // X509CertSelector checks whichever of serial number, issuer and key identifier
                // were set above.
                certificates = certStore.getCertificates(signerId);
            } catch (Exception e) {
                throw new PKIException("验证数字签名失败: " + e.getMessage());
            }

            if(certificates.isEmpty()) {
                continue;
            }

            // Only the first matching certificate is checked, and the signing time is always
            // enforced.
            X509Certificate signerCert = (X509Certificate)certificates.iterator().next();
            if(!this.verifySignerInfo(content, signerCert, signerInfo, true)) {
                continue;
            }

            try {
                return new X509Cert(signerCert.getEncoded());
            } catch (Exception e) {
                throw new PKIException("验证数字签名失败，解析签名者证书错误：" + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Turns the authenticated attributes into a table and rejects the certificate if it was not
     * valid at the signingTime attribute. It then passes the public key, the mechanism derived
     * from the algorithm OIDs, the raw attribute set and the signature octets to doVerify. With no
     * signed attributes or no signingTime attribute the validity check is skipped.
     */
    private boolean verifySignerInfo(InputStream content, X509Certificate certificate, SignerInfo signerInfo, boolean checkSigningTime) throws PKIException {
        AttributeTable signedAttributes = null;
        if(signerInfo.getAuthenticatedAttributes() != null) {
            signedAttributes = new AttributeTable(signerInfo.getAuthenticatedAttributes());
        }

        if(checkSigningTime && signedAttributes != null) {
            Attribute signingTime = signedAttributes.get(CMSAttributes.signingTime);
            if(signingTime != null) {
                // Only the first value of the signingTime attribute is used.
                Time time = Time.getInstance(signingTime.getAttrValues().getObjectAt(0).getDERObject());

                try {
                    certificate.checkValidity(time.getDate());
                } catch (CertificateNotYetValidException | CertificateExpiredException e) {
                    return false;
                }
            }
        }

        return this.doVerify(certificate.getPublicKey(), signedAttributes, this.GetSignMechanism(signerInfo), signerInfo.getAuthenticatedAttributes(), content, signerInfo.getEncryptedDigest().getOctets());
    }

    /**
     * Byte-array twin of the method above; it differs only in which doVerify overload it calls, so
     * a null content here triggers the fallback to cached or embedded content.
     */
    private boolean verifySignerInfo(byte[] content, X509Certificate certificate, SignerInfo signerInfo, boolean checkSigningTime) {
        AttributeTable signedAttributes = null;
        if(signerInfo.getAuthenticatedAttributes() != null) {
            signedAttributes = new AttributeTable(signerInfo.getAuthenticatedAttributes());
        }

        if(checkSigningTime && signedAttributes != null) {
            Attribute signingTime = signedAttributes.get(CMSAttributes.signingTime);
            if(signingTime != null) {
                Time time = Time.getInstance(signingTime.getAttrValues().getObjectAt(0).getDERObject());

                try {
                    certificate.checkValidity(time.getDate());
                } catch (CertificateNotYetValidException | CertificateExpiredException e) {
                    return false;
                }
            }
        }

        return this.doVerify(certificate.getPublicKey(), signedAttributes, this.GetSignMechanism(signerInfo), signerInfo.getAuthenticatedAttributes(), content, signerInfo.getEncryptedDigest().getOctets());
    }

    /**
     * All-or-nothing check: every SignerInfo must find a certificate in certList and verify, or
     * the result is false. Any setup or lookup exception also becomes false.
     */
    private boolean verifySignerInfo(byte[] content, ArrayList certList) {
        CertStore certStore;
        try {
            certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
        } catch (Exception e) {
            return false;
        }

        ASN1Set signerInfos = this.signedData.getSignerInfos();

        for(int i = 0; i < signerInfos.size(); ++i) {
            SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(i));
            SignerId signerId = new SignerId(this);
            SignerIdentifier sid = signerInfo.getSID();
            if(sid.isTagged()) {
                signerId.setSubjectKeyIdentifier(ASN1OctetString.getInstance(sid.getId()).getOctets());
            } else {
                IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(sid.getId());
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                ASN1OutputStream asn1Stream = new ASN1OutputStream(byteStream);

                try {
                    asn1Stream.writeObject(issuerAndSerial.getName());
                    signerId.setIssuer(byteStream.toByteArray());
                    asn1Stream.flush();
                    asn1Stream.close();
                    byteStream.flush();
                    byteStream.close();
                } catch (IOException e) {
                    return false;
                }

                signerId.setSerialNumber(issuerAndSerial.getSerialNumber().getValue());
            }

            Collection certificates;
            try {
                certificates = certStore.getCertificates(signerId);
            } catch (Exception e) {
                return false;
            }

            if(certificates.isEmpty()) {
                return false;
            }

            X509Certificate signerCert = (X509Certificate)certificates.iterator().next();
            if(!this.verifySignerInfo(content, signerCert, signerInfo, true)) {
                return false;
            }
        }

        // With two signers the result is true only if both passed; with zero signers it is false.
        return signerInfos.size() > 0;
    }

    /**
     * DER-encodes one object to a byte array for getContent, wrapping any failure in a
     * PKIException.
     */
    private static byte[] writeDERObj2Bytes(DEREncodable encodable) throws PKIException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DEROutputStream derStream = new DEROutputStream(byteStream);

        try {
            derStream.writeObject(encodable);
            byte[] encoded = byteStream.toByteArray();
            derStream.flush();
            derStream.close();
            byteStream.flush();
            byteStream.close();
            return encoded;
        } catch (Exception e) {
            throw new PKIException("8503850306", "获取DER对象byte编码失败", e);
        }
    }

    /**
     * Takes effect only in a later Generate call, which writes the converted CRL into the crls
     * set.
     */
    public void AddCRL(X509CRL crl) throws PKIException {
        this.crls.add(Parser.convertCFCACertList2BCCertList(crl.getCertificateList()));
    }

    /**
     * Takes effect only in a later Generate call, which writes the converted certificate into the
     * certificates set.
     */
    public void AddCert(X509Cert cert) throws PKIException {
        this.certs.add(Parser.convertCFCACertStruct2BCCertStruct(cert.getCertStructure()));
    }

    /**
     * Adds a signer without caller attributes; whether it gets default signed attributes depends
     * on the addDefaultAttributes flag passed to Generate.
     */
    public void AddSigner(JKey key, X509Cert cert, Mechanism mechanism) {
        this.signers.add(new Signer(this, this.session, key, cert, mechanism));
    }

    /**
     * Caller-supplied signed attributes take precedence over the defaults: contentType and
     * signingTime are kept if given, messageDigest is always recomputed, and unsigned attributes
     * are copied as they are.
     */
    public void AddSigner(JKey key, X509Cert cert, Mechanism mechanism, AttributeTable signedAttributes, AttributeTable unsignedAttributes) {
        this.signers.add(new Signer(this, this.session, key, cert, mechanism, signedAttributes, unsignedAttributes));
    }

    /**
     * This four-argument form always asks for default signed attributes.
     */
    public void Generate(String contentType, byte[] content, boolean attachContent, boolean useIssuerAndSerialNumber) throws PKIException, IOException {
        this.Generate(contentType, content, attachContent, true, useIssuerAndSerialNumber);
    }

    /**
     * Builds the SignedData from all registered signers, certificates and CRLs. It runs only while
     * msg or signedData is unset; after it succeeds both are set, so later calls do nothing until
     * load clears msg. Each signer contributes a digest algorithm identifier and a SignerInfo
     * computed over content. A signer failure propagates as PKIException or IOException and leaves
     * the earlier state unchanged, because signedData and msg are assigned only at the end.
     */
    public void Generate(String contentType, byte[] content, boolean attachContent, boolean addDefaultAttributes, boolean useIssuerAndSerialNumber) throws PKIException, IOException {
        if(this.msg == null || this.signedData == null) {
            ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
            ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            ASN1ObjectIdentifier contentTypeOid = new ASN1ObjectIdentifier(contentType);
            Iterator iterator = this.signers.iterator();

            while(iterator.hasNext()) {
                Signer signer = (Signer)iterator.next();
                digestAlgorithms.add(new AlgorithmIdentifier(new DERObjectIdentifier(signer.GetDigestTypeOID()), new DERNull()));
                signerInfos.add(signer.toSignerInfo(contentTypeOid, content, addDefaultAttributes, useIssuerAndSerialNumber));
            }

            DERSet certSet = new DERSet(this.certs);
            DERSet crlSet = new DERSet(this.crls);
            ContentInfo contentInfo;
            // Attached content is embedded as a BER constructed octet string; detached content
            // leaves the ContentInfo empty, so a later verifier must supply the content
            // separately.
            if(attachContent) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                byteStream.write(content);
                BERConstructedOctetString octetString = new BERConstructedOctetString(byteStream.toByteArray());
                contentInfo = new ContentInfo(contentTypeOid, octetString);
                byteStream.flush();
                byteStream.close();
            } else {
                contentInfo = new ContentInfo(contentTypeOid, null);
            }

            this.signedData = new SignedData(new DERSet(digestAlgorithms), contentInfo, certSet, crlSet, new DERSet(signerInfos));
            // The content is cached even when it is detached, so verify() on this same object can
            // still check it.
            this.msg = content;
        }

    }

    /**
     * Shorthand that uses the PKCS#7 data content type.
     */
    public void Generate(byte[] content, boolean attachContent, boolean useIssuerAndSerialNumber) throws PKIException, IOException {
        this.Generate(PKCSObjectIdentifiers.data.getId(), content, attachContent, useIssuerAndSerialNumber);
    }

    /**
     * Shorthand that uses the PKCS#7 data content type and passes the attribute flag through.
     */
    public void Generate(byte[] content, boolean attachContent, boolean addDefaultAttributes, boolean useIssuerAndSerialNumber) throws PKIException, IOException {
        this.Generate(PKCSObjectIdentifiers.data.getId(), content, attachContent, addDefaultAttributes, useIssuerAndSerialNumber);
    }

    /**
     * Returns the live structure, or null before Generate or load.
     */
    public SignedData GetSignedData() {
        return this.signedData;
    }

    /**
     * Wraps signedData in an outer ContentInfo tagged with the signedData OID and encodes it;
     * returns null when nothing has been generated or loaded.
     */
    public byte[] GetSignedDataForByte() throws IOException {
        byte[] encoded;
        if(this.signedData == null) {
            encoded = null;
        } else {
            ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, this.signedData);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ASN1OutputStream asn1Stream = new ASN1OutputStream(byteStream);
            asn1Stream.writeObject(contentInfo);
            encoded = byteStream.toByteArray();
            asn1Stream.flush();
            asn1Stream.close();
            byteStream.flush();
            byteStream.close();
        }

        return encoded;
    }

    /**
     * Requires signedData to be set: otherwise the encoded bytes are null and write throws
     * NullPointerException after the file has already been created.
     */
    public void GetSignedDataForFile(String path) throws IOException {
        OutputStream fileStream = new FileOutputStream(path);
        fileStream.write(this.GetSignedDataForByte());
        fileStream.flush();
        fileStream.close();
    }

    /**
     * Has the same precondition, since ByteArrayInputStream cannot take a null array.
     */
    public InputStream GetSignedDataForInputStream() throws IOException {
        return new ByteArrayInputStream(this.GetSignedDataForByte());
    }

    /**
     * Returns the cached content, extracting it from signedData on first use. For the data and
     * TSTInfo content types the octet string's bytes are returned; for any other type the whole
     * content object is DER-encoded. Detached data content throws PKIException, and with neither
     * msg nor signedData set the result is null.
     */
    public byte[] getContent() throws PKIException {
        byte[] content;
        if(this.msg == null && this.signedData == null) {
            content = null;
        } else if(this.msg == null && this.signedData != null) {
            ContentInfo contentInfo = this.signedData.getEncapContentInfo();
            if(!contentInfo.getContentType().equals(PKCSObjectIdentifiers.data) && !contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
                this.msg = writeDERObj2Bytes(contentInfo.getContent());
            } else {
                if(contentInfo.getContent() == null) {
                    throw new PKIException("850604", "解析PKCS7签名数据包失败 解析PKCS7签名数据包失败", new Exception("no sourceData to be verify."));
                }
                this.msg = ((ASN1OctetString)contentInfo.getContent()).getOctets();
            }

            content = this.msg;
        } else {
            content = this.msg;
        }

        return content;
    }

    /**
     * Adopts an already parsed structure and drops cached content so that it is derived again from
     * the new structure.
     */
    public void load(SignedData signedData) {
        this.signedData = signedData;
        this.msg = null;
    }

    /**
     * Reads a single ContentInfo from the stream and takes its content as SignedData without
     * checking the outer content type. The caller's stream is closed on success, and any failure
     * becomes a PKIException.
     */
    public void load(InputStream stream) throws PKIException {
        ASN1InputStream asn1Stream = new ASN1InputStream(stream);

        try {
            ContentInfo contentInfo = ContentInfo.getInstance(asn1Stream.readObject());
            this.signedData = SignedData.getInstance(contentInfo.getContent());
            stream.close();
            asn1Stream.close();
            this.msg = null;
        } catch (Exception e) {
            throw new PKIException("850604", "解析PKCS7签名数据包失败", e);
        }
    }

    /**
     * Reads the whole file into memory and hands it to the byte-array overload, which accepts
     * either binary or Base64 text.
     */
    public void load(String path) throws PKIException {
        byte[] data;
        try {
            FileInputStream fileStream = new FileInputStream(path);
            data = new byte[fileStream.available()];
            fileStream.read(data);
            fileStream.close();
        } catch (Exception e) {
            throw new PKIException("850604", "解析PKCS7签名数据包失败", e);
        }

        this.load(data);
    }

    public void load(byte[] data) throws PKIException {
        // Base64 input is first normalized by Parser.convertBase64 and then decoded; anything else
        // is parsed as binary.
        if(Parser.isBase64Encode(data)) {
            data = Base64.decode(Parser.convertBase64(data));
        }

        this.load(new ByteArrayInputStream(data));
    }

    /**
     * Verifies content read from a stream using only the certificates embedded in signedData.
     * Returns the first verified signer's certificate, or null, and throws PKIException on
     * certificate decoding or verification errors.
     */
    public X509Cert verify(InputStream content) throws PKIException {
        ArrayList certList = new ArrayList();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ASN1OutputStream asn1Stream = new ASN1OutputStream(byteStream);
        ASN1Set certificates = this.signedData.getCertificates();

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            if(certificates != null) {
                // Each embedded certificate is encoded again and parsed by the X.509
                // CertificateFactory; the loop update resets the buffer so each parse sees exactly
                // one certificate. A missing certificates set leaves the list empty, so no signer
                // can be matched.
                for(Enumeration objects = certificates.getObjects(); objects.hasMoreElements(); byteStream.reset()) {
                    asn1Stream.writeObject(objects.nextElement());
                    certList.add(factory.generateCertificate(new ByteArrayInputStream(byteStream.toByteArray())));
                }
            }

            asn1Stream.flush();
            asn1Stream.close();
            byteStream.flush();
            byteStream.close();
        } catch (IOException e) {
            throw new PKIException("验证数字签名失败，取签名者证书错误：" + e.getMessage());
        } catch (CertificateException e) {
            throw new PKIException("验证数字签名失败，取签名者证书错误：" + e.getMessage());
        }

        return this.verifySignerInfo(content, certList);
    }

    /**
     * Checks against the content cached in msg or embedded in the structure.
     */
    public boolean verify() {
        return this.verify((byte[])null);
    }

    /**
     * Like the stream form, but every signer must verify and every failure is reported as false.
     */
    public boolean verify(byte[] content) {
        ArrayList certList = new ArrayList();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ASN1OutputStream asn1Stream = new ASN1OutputStream(byteStream);
        ASN1Set certificates = this.signedData.getCertificates();

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            if(certificates != null) {
                for(Enumeration objects = certificates.getObjects(); objects.hasMoreElements(); byteStream.reset()) {
                    asn1Stream.writeObject(objects.nextElement());
                    certList.add(factory.generateCertificate(new ByteArrayInputStream(byteStream.toByteArray())));
                }
            }

            asn1Stream.flush();
            asn1Stream.close();
            byteStream.flush();
            byteStream.close();
        } catch (IOException | CertificateException e) {
            return false;
        }

        return this.verifySignerInfo(content, certList);
    }

    /**
     * Checks one given SignerInfo against a caller-supplied certificate, always enforcing the
     * signing time; any error yields false.
     */
    public boolean verify(byte[] content, X509Cert cert, SignerInfo signerInfo) {
        boolean verified = false;

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            verified = this.verifySignerInfo(content, certificate, signerInfo, true);
        } catch (CertificateException | PKIException e) {
        }

        return verified;
    }

    /**
     * Finds each signer's certificate in caller maps instead of a CertStore. For a key-identifier
     * SID, the Base64 text of the identifier is looked up in keyIdMap, and the String it maps to
     * is the key into certMap. For issuer and serial, the certMap key is the issuer name's string
     * form followed directly by the decimal serial, e.g. "CN=A" and 255 give "CN=A255". A missing
     * certificate, any failure or an empty signer set returns false.
     */
    public boolean verify(byte[] content, Map keyIdMap, Map certMap, boolean checkSigningTime) {
        ASN1Set signerInfos = this.signedData.getSignerInfos();

        for(int i = 0; i < signerInfos.size(); ++i) {
            SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(i));
            SignerIdentifier sid = signerInfo.getSID();
            X509Cert cert;
            if(sid.isTagged()) {
                byte[] keyId = Base64.encode(SubjectKeyIdentifier.getInstance(sid.getId()).getKeyIdentifier());
                cert = (X509Cert)certMap.get((String)keyIdMap.get(new String(keyId)));
            } else {
                IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(sid.getId());
                cert = (X509Cert)certMap.get(issuerAndSerial.getName().toString() + issuerAndSerial.getSerialNumber().getValue().toString());
            }

            if(cert == null) {
                return false;
            }

            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                X509Certificate certificate = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
                if(!this.verifySignerInfo(content, certificate, signerInfo, checkSigningTime)) {
                    return false;
                }
            } catch (CertificateException | PKIException e) {
                return false;
            }
        }

        return signerInfos.size() > 0;
    }

    /**
     * Builds the candidate list from the array and skips null entries; a certificate that fails to
     * encode or parse makes the whole check false.
     */
    public boolean verify(byte[] content, X509Cert[] certs) {
        ArrayList certList = new ArrayList();

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");

            for(int i = 0; i < certs.length; ++i) {
                if(certs[i] != null) {
                    certList.add(factory.generateCertificate(new ByteArrayInputStream(certs[i].getEncoded())));
                }
            }
        } catch (PKIException | CertificateException e) {
            return false;
        }

        return this.verifySignerInfo(content, certList);
    }

    /**
     * Uses the cached or embedded content.
     */
    public boolean verify(X509Cert[] certs) {
        return this.verify((byte[])null, certs);
    }
}
