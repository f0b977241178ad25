/*
 * Models a PKCS#7 signed data value whose digest algorithms, certificates, CRLs and signer infos
 * can be replaced through setters before re-encoding. The private constructor reads version,
 * digest algorithms and content by position, then sorts the remaining elements by tag.
 * toASN1Object writes everything back in the standard order and leaves out the optional sets when
 * they are null.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;

/**
 * PKCS#7签名数据，各组成部分可在复签时替换
 * 
 * <pre>
 * SignedData ::= SEQUENCE {
 *     version          Version,
 *     digestAlgorithms DigestAlgorithmIdentifiers,
 *     contentInfo      ContentInfo,
 *     certificates     [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *     crls             [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *     signerInfos      SignerInfos }
 * </pre>
 */
public class SignedData extends ASN1Encodable {

    private DERInteger version = null;

    private ASN1Set digestAlgorithms = null;

    private ContentInfo contentInfo = null;

    /**
     * Null when the encoding has no [0] element, and then nothing is written for it.
     */
    private ASN1Set certificates = null;

    private ASN1Set crls = null;

    private ASN1Set signerInfos = null;

    /**
     * @param certificates 可为null，此时不编码
     * @param crls         可为null，此时不编码
     */
    public SignedData(DERInteger version, ASN1Set digestAlgorithms, ContentInfo contentInfo,
            ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
        this.version = version;
        this.digestAlgorithms = digestAlgorithms;
        this.contentInfo = contentInfo;
        this.certificates = certificates;
        this.crls = crls;
        this.signerInfos = signerInfos;
    }

    /**
     * From index 3 on, elements are classified by type rather than by position: tagged [0] and [1]
     * are the optional certificates and CRLs, and any untagged element becomes signerInfos. If
     * several untagged elements appear, the last one wins.
     */
    private SignedData(ASN1Sequence seq) {
        version = (DERInteger) seq.getObjectAt(0);
        digestAlgorithms = ASN1Set.getInstance(seq.getObjectAt(1));
        contentInfo = ContentInfo.getInstance(seq.getObjectAt(2));
        for (int i = 3; i < seq.size(); i++) {
            DEREncodable obj = seq.getObjectAt(i);
            if (obj instanceof ASN1TaggedObject) {
                ASN1TaggedObject tagged = (ASN1TaggedObject) obj;
                if (tagged.getTagNo() == 0) {
                    // With implicit tagging the [0] tag replaces the SET tag, so getInstance gets
                    // explicit=false to read the contents as a set.
                    certificates = ASN1Set.getInstance(tagged, false);
                } else if (tagged.getTagNo() == 1) {
                    crls = ASN1Set.getInstance(tagged, false);
                } else {
                    // Any tag other than 0 or 1 rejects the whole structure.
                    throw new IllegalArgumentException("unknown tag in SignedData: " + tagged.getTagNo());
                }
            } else {
                signerInfos = ASN1Set.getInstance(obj);
            }
        }
    }

    /**
     * @param obj SignedData或其ASN.1 SEQUENCE
     */
    public static SignedData getInstance(Object obj) {
        if (obj instanceof SignedData) {
            return (SignedData) obj;
        }
        if (obj instanceof ASN1Sequence) {
            return new SignedData((ASN1Sequence) obj);
        }
        throw new IllegalArgumentException("unknown object in SignedData factory: "
                + (obj == null ? "null" : obj.getClass().getName()));
    }

    public ASN1Set getDigestAlgorithms() {
        return digestAlgorithms;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public ASN1Set getCertificates() {
        return certificates;
    }

    public ASN1Set getCrls() {
        return crls;
    }

    public ASN1Set getSignerInfos() {
        return signerInfos;
    }

    public void setDigestAlgorithms(ASN1Set digestAlgorithms) {
        this.digestAlgorithms = digestAlgorithms;
    }

    public void setCertificates(ASN1Set certificates) {
        this.certificates = certificates;
    }

    public void setCrls(ASN1Set crls) {
        this.crls = crls;
    }

    public void setSignerInfos(ASN1Set signerInfos) {
        this.signerInfos = signerInfos;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(digestAlgorithms);
        v.add(contentInfo);
        if (certificates != null) {
            // Tagged implicitly to match how the constructor reads [0]; explicit tagging here
            // would not parse back through that path.
            v.add(new DERTaggedObject(false, 0, certificates));
        }
        if (crls != null) {
            v.add(new DERTaggedObject(false, 1, crls));
        }
        // signerInfos is always written last, after the optional sets, whatever its value.
        v.add(signerInfos);
        return new DERSequence(v);
    }
}
