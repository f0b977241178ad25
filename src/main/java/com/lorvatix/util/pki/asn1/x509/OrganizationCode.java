/*
 * Wraps an organization code string as an ASN.1 PrintableString extension value, and toASN1Object
 * returns that same string object.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;

/**
 * 企业组织机构代码扩展域的值：PrintableString
 */
public class OrganizationCode extends ASN1Encodable {

    private DERPrintableString value = null;

    public OrganizationCode(String value) {
        this.value = new DERPrintableString(value);
    }

    public DERObject toASN1Object() {
        return value;
    }
}
