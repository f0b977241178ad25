/*
 * Wraps a company tax number string as an ASN.1 PrintableString extension value, and toASN1Object
 * returns that same string object.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;

/**
 * 企业税号扩展域的值：PrintableString
 */
public class TaxationNumeber extends ASN1Encodable {

    private DERPrintableString value = null;

    public TaxationNumeber(String value) {
        this.value = new DERPrintableString(value);
    }

    public DERObject toASN1Object() {
        return value;
    }
}
