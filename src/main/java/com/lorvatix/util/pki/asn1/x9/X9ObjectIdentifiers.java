package com.lorvatix.util.pki.asn1.x9;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * X9的对象标识符，另加SM2签名算法标识符
 */
public interface X9ObjectIdentifiers extends org.bouncycastle.asn1.x9.X9ObjectIdentifiers {

    /** SM2 with SM3 1.2.156.10197.1.501 */
    static final ASN1ObjectIdentifier sm3_with_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
}
