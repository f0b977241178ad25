/*
 * Holds the three parts of a PKCS#7 enveloped data value and converts between them and a DER
 * SEQUENCE. getInstance parses a sequence by position and toASN1Object writes the fields back in
 * the same order, so a parsed value re-encodes with its structure unchanged.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * PKCS#7数字信封，接收者信息为本包的RecipientInfo
 * 
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *     version              Version,
 *     recipientInfos       RecipientInfos,
 *     encryptedContentInfo EncryptedContentInfo }
 * </pre>
 */
public class EnvelopedData extends ASN1Encodable {

    private DERInteger version = null;

    private ASN1Set recipientInfos = null;

    private EncryptedContentInfo encryptedContentInfo = null;

    public EnvelopedData(DERInteger version, ASN1Set recipientInfos, EncryptedContentInfo encryptedContentInfo) {
        this.version = version;
        this.recipientInfos = recipientInfos;
        this.encryptedContentInfo = encryptedContentInfo;
    }

    /**
     * @param obj EnvelopedData或其ASN.1 SEQUENCE
     */
    public static EnvelopedData getInstance(Object obj) {
        // An existing instance is returned as is.
        if (obj instanceof EnvelopedData) {
            return (EnvelopedData) obj;
        }
        if (obj instanceof ASN1Sequence) {
            ASN1Sequence seq = (ASN1Sequence) obj;
            // Parsing is by position: element 0 must already be a DERInteger or the cast throws
            // ClassCastException, elements 1 and 2 go through their library factories, and a
            // sequence with fewer than three elements fails in getObjectAt.
            return new EnvelopedData((DERInteger) seq.getObjectAt(0), ASN1Set.getInstance(seq.getObjectAt(1)),
                    EncryptedContentInfo.getInstance(seq.getObjectAt(2)));
        }
        throw new IllegalArgumentException("unknown object in EnvelopedData factory: "
                + (obj == null ? "null" : obj.getClass().getName()));
    }

    public ASN1Set getRecipientInfos() {
        return recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    /**
     * All three fields are added without null checks; version has no getter and is written back as
     * given.
     */
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(recipientInfos);
        v.add(encryptedContentInfo);
        return new DERSequence(v);
    }
}
