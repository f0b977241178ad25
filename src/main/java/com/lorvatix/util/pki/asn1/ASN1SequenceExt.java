/*
 * Lets callers build a DER SEQUENCE step by step by exposing the parent's protected addObject;
 * elements encode in insertion order.
 */
package com.lorvatix.util.pki.asn1;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSequence;

/**
 * 可逐项添加元素的DER SEQUENCE
 */
public class ASN1SequenceExt extends DERSequence {

    public ASN1SequenceExt() {
        super();
    }

    /**
     * 在末尾添加一个元素
     */
    public void addObject(DEREncodable obj) {
        super.addObject(obj);
    }
}
