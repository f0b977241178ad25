/*
 * Converts a personal identity extension value between a DER SET of up to three explicitly tagged
 * strings and three optional fields. The set constructor places each element by its tag, and the
 * getters substitute a string object with null content for an absent field. toASN1Object writes
 * only fields whose content is non-null, so an empty instance encodes as an empty SET.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * 个人身份标识码扩展域的值：
 * IdentifyCode ::= SET {
 *     residenterCardNumber      [0] EXPLICIT PrintableString OPTIONAL,
 *     militaryOfficerCardNumber [1] EXPLICIT UTF8String OPTIONAL,
 *     passportNumber            [2] EXPLICIT PrintableString OPTIONAL }
 * 缺少的项在读取时为内容为null的字符串对象。
 */
public class IdentifyCode extends ASN1Encodable {

    private DERPrintableString residenterCardNumber = null;

    private DERUTF8String militaryOfficerCardNumber = null;

    private DERPrintableString passportNumber = null;

    public IdentifyCode(ASN1Set set) {
        for (int i = 0; i < set.size(); i++) {
            // Every element must be tagged, or the cast throws ClassCastException; a repeated tag
            // overwrites the earlier value.
            ASN1TaggedObject tagged = (ASN1TaggedObject) set.getObjectAt(i);
            switch (tagged.getTagNo()) {
            case 0:
                // true selects explicit tagging: the string keeps its own tag inside the [0]
                // wrapper.
                residenterCardNumber = DERPrintableString.getInstance(tagged, true);
                break;
            case 1:
                militaryOfficerCardNumber = DERUTF8String.getInstance(tagged, true);
                break;
            case 2:
                passportNumber = DERPrintableString.getInstance(tagged, true);
                break;
            default:
                throw new IllegalArgumentException("illegal tag " + tagged.getTagNo());
            }
        }
    }

    /**
     * 各项可为null或内容为null，此时不编码该项
     */
    public IdentifyCode(DERPrintableString residenterCardNumber, DERUTF8String militaryOfficerCardNumber,
            DERPrintableString passportNumber) {
        this.residenterCardNumber = residenterCardNumber;
        this.militaryOfficerCardNumber = militaryOfficerCardNumber;
        this.passportNumber = passportNumber;
    }

    public DERPrintableString getResidenterCardNumber() {
        // Never returns null, so callers test getString() rather than the object; the placeholder
        // is a new object on each call.
        return residenterCardNumber != null ? residenterCardNumber : new DERPrintableString((String) null);
    }

    public DERUTF8String getMilitaryOfficerCardNumber() {
        return militaryOfficerCardNumber != null ? militaryOfficerCardNumber : new DERUTF8String((String) null);
    }

    public DERPrintableString getPassportNumber() {
        return passportNumber != null ? passportNumber : new DERPrintableString((String) null);
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Skipping fields with null content matches the getters' placeholders, so absent fields
        // stay absent when a value is re-encoded. With only a passport number, for example, the
        // SET holds a single [2] element.
        if (residenterCardNumber != null && residenterCardNumber.getString() != null) {
            v.add(new DERTaggedObject(true, 0, residenterCardNumber));
        }
        if (militaryOfficerCardNumber != null && militaryOfficerCardNumber.getString() != null) {
            v.add(new DERTaggedObject(true, 1, militaryOfficerCardNumber));
        }
        if (passportNumber != null && passportNumber.getString() != null) {
            v.add(new DERTaggedObject(true, 2, passportNumber));
        }
        return new DERSet(v);
    }
}
