/*
 * Wraps a social insurance number string as a PrintableString; toASN1Object returns that string
 * itself, so the extension value encodes as a bare PrintableString.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;

/**
 * 个人社会保险号扩展域的值：PrintableString
 */
public class InsuranceNumber extends ASN1Encodable {

    private DERPrintableString value = null;

    public InsuranceNumber(String value) {
        this.value = new DERPrintableString(value);
    }

    public DERObject toASN1Object() {
        return value;
    }
}
