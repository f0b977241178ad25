/*
 * One recipient entry of a PKCS#7 enveloped data value: the target certificate by issuer and
 * serial number, the key-encryption algorithm and the encrypted content key. getInstance reads a
 * four-element sequence by position, and toASN1Object writes the fields back in the same order.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#7数字信封的接收者信息
 * 
 * <pre>
 * RecipientInfo ::= SEQUENCE {
 *     version                Version,
 *     issuerAndSerialNumber  IssuerAndSerialNumber,
 *     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey           EncryptedKey }
 * </pre>
 */
public class RecipientInfo extends ASN1Encodable {

    private DERInteger version = null;

    private IssuerAndSerialNumber issuerAndSerialNumber = null;

    private AlgorithmIdentifier keyEncryptionAlgorithm = null;

    private ASN1OctetString encryptedKey = null;

    public RecipientInfo(DERInteger version, IssuerAndSerialNumber issuerAndSerialNumber,
            AlgorithmIdentifier keyEncryptionAlgorithm, ASN1OctetString encryptedKey) {
        this.version = version;
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        this.encryptedKey = encryptedKey;
    }

    /**
     * @param obj RecipientInfo或其ASN.1 SEQUENCE
     */
    public static RecipientInfo getInstance(Object obj) {
        // An existing instance is returned as is.
        if (obj instanceof RecipientInfo) {
            return (RecipientInfo) obj;
        }
        if (obj instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence) obj;
            // Element 0 is cast straight to DERInteger, so any other type throws
            // ClassCastException. The other three pass through library factories; fewer than four
            // elements fail in getObjectAt, and elements beyond the fourth are ignored.
            return new RecipientInfo((DERInteger) seq.getObjectAt(0),
                    IssuerAndSerialNumber.getInstance(seq.getObjectAt(1)),
                    AlgorithmIdentifier.getInstance(seq.getObjectAt(2)),
                    ASN1OctetString.getInstance(seq.getObjectAt(3)));
        }
        throw new IllegalArgumentException("unknown object in RecipientInfo factory: "
                + (obj == null ? "null" : obj.getClass().getName()));
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    public ASN1OctetString getEncryptedKey() {
        return encryptedKey;
    }

    /**
     * All four fields are written in declaration order with no null checks, matching the positions
     * getInstance reads.
     */
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(issuerAndSerialNumber);
        v.add(keyEncryptionAlgorithm);
        v.add(encryptedKey);
        return new DERSequence(v);
    }
}
