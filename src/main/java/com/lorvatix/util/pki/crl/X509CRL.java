/*
 * Wraps a parsed X.509 certificate revocation list. The constructors decode DER bytes or a stream
 * into a Bouncy Castle CertificateList and cache its revoked-entry array, and the getters read
 * fields straight from that structure. The cached entries back the three isRevoke lookups, which
 * compare serial numbers by value. verify maps the signature algorithm OID to a Mechanism,
 * re-encodes the to-be-signed part as DER and passes it, with the stored signature bits, to the
 * Session. Failures in decoding or encoding are rethrown as PKIException with a code and message.
 */
package com.lorvatix.util.pki.crl;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Extension;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

public class X509CRL {
    /**
     * Both fields are set once in a constructor and never reassigned; each isRevoke checks
     * crlEntries for null before scanning it.
     */
    private CertificateList certList = null;
    private TBSCertList.CRLEntry[] crlEntries = null;

    /**
     * Takes an already-decoded list as is, so this constructor does no parsing and throws no
     * PKIException.
     */
    public X509CRL(CertificateList certificateList) {
        this.certList = certificateList;
        this.crlEntries = certificateList.getTBSCertList().getRevokedCertificates();
    }

    public X509CRL(InputStream inputStream) throws PKIException {
        try {
            // Only the first ASN.1 object is read; if it is not a SEQUENCE the cast fails and is
            // wrapped below.
            ASN1InputStream asn1Input = new ASN1InputStream(inputStream);
            ASN1Sequence sequence = (ASN1Sequence) asn1Input.readObject();
            this.certList = new CertificateList(sequence);
            this.crlEntries = this.certList.getTBSCertList().getRevokedCertificates();
            // The caller's stream is closed only on success; when parsing throws, the close is
            // skipped.
            inputStream.close();
        } catch (Exception e) {
            throw new PKIException("850416", "解析CRL时初始化CRL失败", e);
        } catch (Throwable t) {
            throw new PKIException("850416", "解析CRL时初始化CRL失败");
        }
    }

    /**
     * Decodes the same way as the stream constructor, reading from the given array; a null array
     * ends in the wrapped failure.
     */
    public X509CRL(byte[] encoded) throws PKIException {
        try {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(encoded);
            ASN1InputStream asn1Input = new ASN1InputStream(byteInput);
            ASN1Sequence sequence = (ASN1Sequence) asn1Input.readObject();
            this.certList = new CertificateList(sequence);
            this.crlEntries = this.certList.getTBSCertList().getRevokedCertificates();
        } catch (Exception e) {
            throw new PKIException("850416", "解析CRL时初始化CRL失败", e);
        } catch (Throwable t) {
            throw new PKIException("850416", "解析CRL时初始化CRL失败");
        }
    }

    public AuthorityKeyIdentifierExt getAuthorityKeyIdentifierExt() throws PKIException {
        try {
            this.certList.getDERObject();
            // Any failure here, including a list with no extensions block, surfaces as the wrapped
            // PKIException rather than a null return.
            X509Extension extension = this.certList.getTBSCertList().getExtensions().getExtension(X509Extensions.AuthorityKeyIdentifier);
            AuthorityKeyIdentifierExt authorityKeyIdentifierExt;
            // A null result means the extension is absent, not that decoding failed.
            if (extension == null) {
                authorityKeyIdentifierExt = null;
            } else {
                // The extension value is an OCTET STRING whose contents are the DER of the
                // AuthorityKeyIdentifier SEQUENCE, so it is decoded a second time.
                byte[] octets = extension.getValue().getOctets();
                ByteArrayInputStream byteInput = new ByteArrayInputStream(octets);
                DERObject derObject = new ASN1InputStream(byteInput).readObject();
                authorityKeyIdentifierExt = new AuthorityKeyIdentifierExt((ASN1Sequence) derObject);
            }
            return authorityKeyIdentifierExt;
        } catch (Exception e) {
            throw new PKIException("850417", "获得CRL编码失败", e);
        }
    }

    public CertificateList getCertificateList() {
        return this.certList;
    }

    public byte[] getEncoded() throws PKIException {
        try {
            // Encodes the whole CertificateList (TBS part, algorithm and signature) back to bytes.
            return Parser.writeDERObj2Bytes(this.certList);
        } catch (Exception e) {
            throw new PKIException("850417", "获得CRL编码失败", e);
        }
    }

    public String getIssuer() {
        return this.certList.getIssuer().toString();
    }

    public Date getNextUpdate() {
        Time nextUpdate = this.certList.getNextUpdate();
        // nextUpdate is optional in a CRL, so null is passed through; thisUpdate is mandatory and
        // is read without a check.
        return nextUpdate == null ? null : nextUpdate.getDate();
    }

    public byte[] getSignature() {
        // Returns the raw bits of the signature BIT STRING, the same bytes verify passes to the
        // Session.
        return this.certList.getSignature().getBytes();
    }

    public String getSignatureAlgName() {
        DERObjectIdentifier objectId = this.certList.getSignatureAlgorithm().getObjectId();
        // Looks the OID up in the shared name table; an OID absent from the table comes back as
        // its dotted-decimal string instead of a name.
        return !PKIConstant.oid2SigAlgName.containsKey(objectId) ? getSignatureAlgOID() : (String) PKIConstant.oid2SigAlgName.get(objectId);
    }

    public String getSignatureAlgOID() {
        return this.certList.getSignatureAlgorithm().getObjectId().getId();
    }

    public byte[] getTBSCertList() throws PKIException {
        try {
            // Re-encodes the parsed TBS part as DER; verify checks the signature over these bytes,
            // so they must match the bytes the issuer signed.
            return Parser.writeDERObj2Bytes(this.certList.getTBSCertList().getDERObject());
        } catch (Exception e) {
            throw new PKIException("850415", "TBS CRL转byte[]数组失败", e);
        }
    }

    public Date getThisUpdate() {
        return this.certList.getThisUpdate().getDate();
    }

    public int getVersion() {
        return this.certList.getVersion();
    }

    /**
     * Linear scan comparing the certificate's serial with each entry's userCertificate by
     * BigInteger value; returns false when there are no entries.
     */
    public boolean isRevoke(X509Cert cert) {
        boolean revoked = false;
        if (this.crlEntries != null) {
            BigInteger serialNumber = cert.getSerialNumber();
            for (int i = 0; i < this.crlEntries.length; i++)
                if (serialNumber.equals(this.crlEntries[i].getUserCertificate().getValue())) {
                    revoked = true;
                    break;
                }
        }
        return revoked;
    }

    public boolean isRevoke(String hexSerialNumber) {
        boolean revoked = false;
        if (this.crlEntries != null) {
            // Parses as base 16, so leading zeros don't matter: "00ff" and "ff" both give 255; a
            // non-hex string throws NumberFormatException, which is not caught here.
            BigInteger serialNumber = new BigInteger(hexSerialNumber, 16);
            for (int i = 0; i < this.crlEntries.length; i++)
                if (serialNumber.equals(this.crlEntries[i].getUserCertificate().getValue())) {
                    revoked = true;
                    break;
                }
        }
        return revoked;
    }

    /**
     * A null serialNumber throws only if there is at least one entry to compare against.
     */
    public boolean isRevoke(BigInteger serialNumber) {
        boolean revoked = false;
        if (this.crlEntries != null)
            for (int i = 0; i < this.crlEntries.length; i++)
                if (serialNumber.equals(this.crlEntries[i].getUserCertificate().getValue())) {
                    revoked = true;
                    break;
                }
        return revoked;
    }

    public boolean verify(JKey key, Session session) throws PKIException {
        // This OID-to-mechanism table mirrors X509CRLGenerator.setSignatureAlg, so lists made
        // there are accepted here; any other OID is rejected before any crypto call.
        DERObjectIdentifier objectId = this.certList.getSignatureAlgorithm().getObjectId();
        Mechanism mechanism;
        if (objectId.equals(PKCSObjectIdentifiers.md2WithRSAEncryption)) {
            mechanism = new Mechanism("MD2withRSAEncryption");
        } else if (objectId.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)) {
            mechanism = new Mechanism("MD5withRSAEncryption");
        } else if (objectId.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)) {
            mechanism = new Mechanism("SHA1withRSAEncryption");
        } else if (objectId.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
            mechanism = new Mechanism("SHA256withRSAEncryption");
        } else if (objectId.equals(X9ObjectIdentifiers.ecdsa_with_SHA1)) {
            mechanism = new Mechanism("SHA1withECDSA");
        } else if (objectId.equals(X9ObjectIdentifiers.ecdsa_with_SHA256)) {
            mechanism = new Mechanism("SHA256withECDSA");
        } else if (objectId.equals(X9ObjectIdentifiers.sm3_with_SM2)) {
            mechanism = new Mechanism("SCHwithECDSA");
        } else if (objectId.equals(PKCSObjectIdentifiers.sha1WithDSA)) {
            mechanism = new Mechanism("SHA1withDSA");
        } else {
            throw new PKIException("850400", "不支持的签名算法:" + objectId.getId());
        }
        byte[] tbsCertList = getTBSCertList();
        boolean verified;
        try {
            // Only exceptions from the Session are wrapped; a false result is returned as is.
            verified = session.verifySign(mechanism, key, tbsCertList, getSignature());
        } catch (Exception e) {
            throw new PKIException("06", "验证签名操作失败", e);
        }
        return verified;
    }
}
