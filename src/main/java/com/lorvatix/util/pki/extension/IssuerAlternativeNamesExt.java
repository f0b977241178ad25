/*
 * Builds the issuer alternative name extension from its ASN.1 sequence through GeneralNamesExt.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 颁发者替换名扩展域
 */
public class IssuerAlternativeNamesExt extends GeneralNamesExt {

    /**
     * 从给定的扩展域值创建颁发者替换名扩展域对象
     */
    public IssuerAlternativeNamesExt(ASN1Sequence value) {
        super(value);
        // Set after super, so this OID wins over any the parent constructor set.
        this.OID = X509Extensions.IssuerAlternativeName.getId();
    }
}
