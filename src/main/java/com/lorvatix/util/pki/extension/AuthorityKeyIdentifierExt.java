/*
 * Represents the authority key identifier as three optional fields. They are filled either from a
 * parsed extension value or from an issuer public key plus the setters. Parsing keeps the issuer
 * as text through NameConstraintsExt. encode rebuilds the SEQUENCE from whichever fields are
 * non-null, tags each one implicitly, and refuses to encode when all three are absent.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x509.GeneralName;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import com.lorvatix.util.pki.cipher.JKey;

import java.math.BigInteger;

/**
 * 机构密钥标识符扩展域：
 * AuthorityKeyIdentifier ::= SEQUENCE {
 *     keyIdentifier             [0] KeyIdentifier OPTIONAL,
 *     authorityCertIssuer       [1] GeneralNames OPTIONAL,
 *     authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL }
 * 由颁发者公钥创建时，密钥标识符为公钥位串的SHA1值。
 */
public class AuthorityKeyIdentifierExt extends AbstractStandardExtension {

    private byte[] keyIdentifier = null;

    private String authorityCertIssuer = null;

    private BigInteger authorityCertSerialNumber = null;

    /**
     * 从给定的扩展域值创建机构密钥标识符扩展域对象
     */
    public AuthorityKeyIdentifierExt(ASN1Sequence value) {
        this.OID = X509Extensions.AuthorityKeyIdentifier.getId();
        // Bouncy Castle's class parses the fields, and any field that is absent comes back as
        // null.
        AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(value);
        this.keyIdentifier = aki.getKeyIdentifier();
        this.authorityCertSerialNumber = aki.getAuthorityCertSerialNumber();
        GeneralNames issuer = aki.getAuthorityCertIssuer();
        // Only the first issuer name is kept. An empty name list leaves the issuer null, and any
        // further names are not carried into encode.
        if (issuer != null && issuer.getNames().length > 0) {
            this.authorityCertIssuer = NameConstraintsExt.GeneralNameToString(issuer.getNames()[0]);
        }
    }

    /**
     * 用颁发者公钥创建机构密钥标识符扩展域，关键字为false
     *
     * @param issuerPublicKey 颁发者公钥
     */
    public AuthorityKeyIdentifierExt(JKey issuerPublicKey) {
        this.OID = X509Extensions.AuthorityKeyIdentifier.getId();
        // This constructor leaves the issuer and serial number null; the setters can add them
        // before encode is called.
        this.critical = false;
        // Parser.key2SPKI turns the JKey into a SubjectPublicKeyInfo, and the library constructor
        // then hashes its key bits to a 20-byte identifier.
        SubjectPublicKeyInfo spki = Parser.key2SPKI(issuerPublicKey);
        this.keyIdentifier = new AuthorityKeyIdentifier(spki).getKeyIdentifier();
    }

    /**
     * 设置颁发者证书的颁发者DN
     */
    public void setAuthorityCertIssuer(String issuerDN) {
        // The DN text is not checked here. X509Name parses it only when encode runs.
        this.authorityCertIssuer = issuerDN;
    }

    /**
     * 设置颁发者证书的序列号
     */
    public void setAuthorityCertSerialNumber(BigInteger serialNumber) {
        this.authorityCertSerialNumber = serialNumber;
    }

    public byte[] getKeyIdentifier() {
        return keyIdentifier;
    }

    public String getAuthorityCertIssuer() {
        return authorityCertIssuer;
    }

    public BigInteger getAuthorityCertSerialNumber() {
        return authorityCertSerialNumber;
    }

    /**
     * 按ASN.1 DER格式编码，各项都为空时抛出异常
     */
    public byte[] encode() throws PKIException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        if (keyIdentifier != null) {
            // The tags are implicit (false) and are added in the order 0, 1, 2 that the SEQUENCE
            // definition lists.
            v.add(new DERTaggedObject(false, 0, new DEROctetString(keyIdentifier)));
        }
        if (authorityCertIssuer != null) {
            // The stored text is parsed as a DN and wrapped in a one-element GeneralNames through
            // the toolkit's GeneralName.
            v.add(new DERTaggedObject(false, 1, new GeneralNames(new GeneralName(new X509Name(authorityCertIssuer)))));
        }
        if (authorityCertSerialNumber != null) {
            v.add(new DERTaggedObject(false, 2, new DERInteger(authorityCertSerialNumber)));
        }
        // For example, a key identifier alone gives SEQUENCE { [0] keyId }, while no fields at all
        // raise error 850503.
        if (v.size() == 0) {
            throw new PKIException("850503", "扩展域的数据项为空");
        }
        // Wrapping the SEQUENCE in DEROctetString and calling getOctets returns the SEQUENCE's DER
        // bytes, which become the content of the extension value.
        return new DEROctetString(new DERSequence(v).getDERObject()).getOctets();
    }

    public boolean getCritical() {
        return this.critical;
    }

    public String getOID() {
        return this.OID;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }
}
