/*
 * Holds one signer's private key, certificate, signature mechanism and optional caller attributes,
 * and turns them into a SignerInfo for CMSSignedDataCFCA.Generate. The mechanism name drives four
 * lookups that give the digest and encryption algorithm names and OIDs, and each throws
 * PKIException for a name outside the supported five. toSignerInfo hashes the content through the
 * Session, assembles the signed and unsigned attribute sets, signs either the attributes or the
 * content, and identifies the signer from its certificate.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Created by CMSSignedDataCFCA.AddSigner; CMSSignedDataCFCA also builds one with null key and
 * certificate purely to call GetDigestTypeOID, which reads only the mechanism.
 */
class Signer {
    X509Cert cert = null;
    JKey privateKey = null;
    Mechanism sign_Mechanism = null;
    /**
     * Caller-supplied signed attributes; when null, toSignerInfo's addDefaultAttributes flag
     * decides whether any are written.
     */
    AttributeTable sAttr = null;
    /**
     * Unsigned attributes copied into the SignerInfo; null leaves them out.
     */
    AttributeTable unsAttr = null;
    Session session = null;

    final CMSSignedDataCFCA outer;

    Signer(CMSSignedDataCFCA outer, Session session, JKey privateKey, X509Cert cert, Mechanism signMechanism) {
        this.outer = outer;
        this.session = session;
        this.privateKey = privateKey;
        this.cert = cert;
        this.sign_Mechanism = signMechanism;
    }

    Signer(CMSSignedDataCFCA outer, Session session, JKey privateKey, X509Cert cert, Mechanism signMechanism, AttributeTable signedAttributes, AttributeTable unsignedAttributes) {
        this.outer = outer;
        this.session = session;
        this.privateKey = privateKey;
        this.cert = cert;
        this.sign_Mechanism = signMechanism;
        this.sAttr = signedAttributes;
        this.unsAttr = unsignedAttributes;
    }

    /**
     * Digest name passed to session.digest; SHA1withDSA shares SHA1 with SHA1withRSAEncryption.
     */
    String GetDigestTypeName() throws PKIException {
        String digestName;
        if(this.sign_Mechanism.getMechanismType().equals("MD2withRSAEncryption")) {
            digestName = "MD2";
        } else if(this.sign_Mechanism.getMechanismType().equals("MD5withRSAEncryption")) {
            digestName = "MD5";
        } else if(this.sign_Mechanism.getMechanismType().equals("SHA1withRSAEncryption")) {
            digestName = "SHA1";
        } else if(this.sign_Mechanism.getMechanismType().equals("SHA256withRSAEncryption")) {
            digestName = "SHA256";
        } else {
            if(!this.sign_Mechanism.getMechanismType().equals("SHA1withDSA")) {
                StringBuffer message = new StringBuffer("签名操作失败");
                message.append(" ").append("本操作不支持此种机制类型").append(" ");
                message.append(this.sign_Mechanism.getMechanismType());
                throw new PKIException("850205", message.toString());
            }

            digestName = "SHA1";
        }

        return digestName;
    }

    /**
     * Digest OID written into the digestAlgorithm fields, covering the same five mechanism names
     * as GetDigestTypeName; SHA1withDSA reuses the OID returned for SHA1withRSAEncryption.
     */
    String GetDigestTypeOID() throws PKIException {
        String digestOid;
        if(this.sign_Mechanism.getMechanismType().equals("MD2withRSAEncryption")) {
            digestOid = "1.2.840.113549.2.2";
        } else if(this.sign_Mechanism.getMechanismType().equals("MD5withRSAEncryption")) {
            digestOid = "1.2.840.113549.2.5";
        } else if(this.sign_Mechanism.getMechanismType().equals("SHA1withRSAEncryption")) {
            digestOid = "1.3.14.3.2.26";
        } else if(this.sign_Mechanism.getMechanismType().equals("SHA256withRSAEncryption")) {
            digestOid = "2.16.840.1.101.3.4.2.1";
        } else {
            if(!this.sign_Mechanism.getMechanismType().equals("SHA1withDSA")) {
                StringBuffer message = new StringBuffer("签名操作失败");
                message.append(" ").append("本操作不支持此种机制类型").append(" ");
                message.append(this.sign_Mechanism.getMechanismType());
                throw new PKIException("850205", message.toString());
            }

            digestOid = "1.3.14.3.2.26";
        }

        return digestOid;
    }

    /**
     * Each of the four RSA mechanisms gives RSA, and SHA1withDSA gives DSA.
     */
    String GetEncTypeName() throws PKIException {
        String encName;
        if(this.sign_Mechanism.getMechanismType().equals("MD2withRSAEncryption")) {
            encName = "RSA";
        } else if(this.sign_Mechanism.getMechanismType().equals("MD5withRSAEncryption")) {
            encName = "RSA";
        } else if(this.sign_Mechanism.getMechanismType().equals("SHA1withRSAEncryption")) {
            encName = "RSA";
        } else if(this.sign_Mechanism.getMechanismType().equals("SHA256withRSAEncryption")) {
            encName = "RSA";
        } else {
            if(!this.sign_Mechanism.getMechanismType().equals("SHA1withDSA")) {
                StringBuffer message = new StringBuffer("签名操作失败");
                message.append(" ").append("本操作不支持此种机制类型").append(" ");
                message.append(this.sign_Mechanism.getMechanismType());
                throw new PKIException("850205", message.toString());
            }

            encName = "DSA";
        }

        return encName;
    }

    /**
     * The four RSA mechanisms share one encryption OID; the DSA branch returns a separate OID,
     * which toSignerInfo tests in order to leave out the NULL parameters.
     */
    String GetEncTypeOID() throws PKIException {
        String encOid;
        if(this.sign_Mechanism.getMechanismType().equals("MD2withRSAEncryption")) {
            encOid = "1.2.840.113549.1.1.1";
        } else if(this.sign_Mechanism.getMechanismType().equals("MD5withRSAEncryption")) {
            encOid = "1.2.840.113549.1.1.1";
        } else if(this.sign_Mechanism.getMechanismType().equals("SHA1withRSAEncryption")) {
            encOid = "1.2.840.113549.1.1.1";
        } else if(this.sign_Mechanism.getMechanismType().equals("SHA256withRSAEncryption")) {
            encOid = "1.2.840.113549.1.1.1";
        } else {
            if(!this.sign_Mechanism.getMechanismType().equals("SHA1withDSA")) {
                StringBuffer message = new StringBuffer("签名操作失败");
                message.append(" ").append("本操作不支持此种机制类型").append(" ");
                message.append(this.sign_Mechanism.getMechanismType());
                throw new PKIException("850205", message.toString());
            }

            encOid = "1.2.840.10040.4.3";
        }

        return encOid;
    }

    X509Cert getCertificate() {
        return this.cert;
    }

    JKey getKey() {
        return this.privateKey;
    }

    Mechanism getSignMechanism() {
        return this.sign_Mechanism;
    }

    AttributeTable getSignedAttributes() {
        return this.sAttr;
    }

    AttributeTable getUnsignedAttributes() {
        return this.unsAttr;
    }

    /**
     * Builds the SignerInfo in a fixed order: hash the content, assemble the attributes, sign,
     * then identify the signer. The messageDigest attribute needs the digest, and the signature
     * needs the finished attribute set. A non-null private key and certificate are required, and
     * failed session calls or certificate parsing propagate as PKIException or IOException.
     */
    SignerInfo toSignerInfo(DERObjectIdentifier contentType, byte[] content, boolean addDefaultAttributes, boolean useIssuerAndSerialNumber) throws PKIException, IOException {
        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(this.GetDigestTypeOID()), new DERNull());

        AlgorithmIdentifier encryptionAlgorithm;
        // DSA algorithm identifiers carry no NULL parameters
        if(this.GetEncTypeOID().equals("1.2.840.10040.4.3")) {
            encryptionAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(this.GetEncTypeOID()));
        } else {
            encryptionAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(this.GetEncTypeOID()), new DERNull());
        }

        // The digest reaches the SignerInfo only through the messageDigest attribute.
        byte[] digest = this.session.digest(new Mechanism(this.GetDigestTypeName()), content);
        AttributeTable signedAttributes = this.getSignedAttributes();
        DERSet signedSet;
        if(signedAttributes != null) {
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            // Caller contentType and signingTime are kept; when absent, the content type passed by
            // Generate and the current time are filled in.
            if(signedAttributes.get(CMSAttributes.contentType) == null) {
                attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
            } else {
                attributes.add(signedAttributes.get(CMSAttributes.contentType));
            }

            if(signedAttributes.get(CMSAttributes.signingTime) == null) {
                attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
            } else {
                attributes.add(signedAttributes.get(CMSAttributes.signingTime));
            }

            // messageDigest is always recomputed, so a caller-supplied value never reaches the
            // output.
            attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
            // The copied table is stripped of the three standard attributes so they are not
            // written twice; the remaining ones follow in hashtable iteration order.
            Hashtable remaining = signedAttributes.toHashtable();
            remaining.remove(CMSAttributes.contentType);
            remaining.remove(CMSAttributes.signingTime);
            remaining.remove(CMSAttributes.messageDigest);
            Iterator iterator = remaining.values().iterator();

            while(iterator.hasNext()) {
                attributes.add(Attribute.getInstance(iterator.next()));
            }

            signedSet = new DERSet(attributes);
        } else if(addDefaultAttributes) {
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
            attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(new Date()))));
            attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
            signedSet = new DERSet(attributes);
        } else {
            signedSet = null;
        }

        AttributeTable unsignedAttributes = this.getUnsignedAttributes();
        DERSet unsignedSet;
        if(unsignedAttributes != null) {
            Iterator iterator = unsignedAttributes.toHashtable().values().iterator();

            ASN1EncodableVector attributes;
            // The loop's update clause adds each unsigned attribute, so the body is empty.
            for(attributes = new ASN1EncodableVector(); iterator.hasNext(); attributes.add(Attribute.getInstance(iterator.next()))) {
                ;
            }

            unsignedSet = new DERSet(attributes);
        } else {
            unsignedSet = null;
        }

        // The signature covers the DER-encoded signed attributes when present, otherwise the content itself
        ByteArrayOutputStream toSign = new ByteArrayOutputStream();
        if(signedSet != null) {
            DEROutputStream derStream = new DEROutputStream(toSign);
            derStream.writeObject(signedSet);
            derStream.flush();
            derStream.close();
        } else {
            toSign.write(content);
        }

        // The session signs with the full mechanism, e.g. SHA256withRSAEncryption, over the bytes
        // chosen above.
        DEROctetString signature = new DEROctetString(this.session.sign(this.sign_Mechanism, this.privateKey, toSign.toByteArray()));
        ByteArrayInputStream tbsStream = new ByteArrayInputStream(this.cert.getTBSCertificate());
        ASN1InputStream asn1Stream = new ASN1InputStream(tbsStream);
        // The TBS part of the certificate is parsed to get the issuer and serial number for the
        // issuer-and-serial identifier.
        TBSCertificateStructure tbsCertificate = TBSCertificateStructure.getInstance(asn1Stream.readObject());
        SignerInfo signerInfo;
        if(useIssuerAndSerialNumber) {
            IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(tbsCertificate.getIssuer(), tbsCertificate.getSerialNumber().getValue());
            signerInfo = new SignerInfo(new SignerIdentifier(issuerAndSerial), digestAlgorithm, signedSet, encryptionAlgorithm, signature, unsignedSet);
        } else {
            // Otherwise the identifier is a subject key identifier computed from the certificate's
            // public key info, not read from a certificate extension.
            SubjectPublicKeyInfo publicKeyInfo = this.cert.getCertStructure().getSubjectPublicKeyInfo();
            ASN1OctetString keyIdentifier = (ASN1OctetString)(new SubjectKeyIdentifier(publicKeyInfo)).getDERObject();
            signerInfo = new SignerInfo(new SignerIdentifier(keyIdentifier), digestAlgorithm, signedSet, encryptionAlgorithm, signature, unsignedSet);
        }

        toSign.flush();
        toSign.close();
        asn1Stream.close();
        tbsStream.close();
        return signerInfo;
    }
}
