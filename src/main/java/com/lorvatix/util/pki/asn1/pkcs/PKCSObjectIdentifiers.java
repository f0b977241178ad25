package com.lorvatix.util.pki.asn1.pkcs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;

/**
 * PKCS的对象标识符，另加本工具包用到的文摘、对称算法及PBE算法标识符
 */
public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {

    /** SHA1 1.3.14.3.2.26 */
    static final ASN1ObjectIdentifier sha1 = OIWObjectIdentifiers.idSHA1;

    /** SHA256 2.16.840.1.101.3.4.2.1 */
    static final ASN1ObjectIdentifier sha256 = NISTObjectIdentifiers.id_sha256;

    /** SM3 1.2.156.10197.1.401 */
    static final ASN1ObjectIdentifier sm3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");

    /** DSA with SHA1 1.2.840.10040.4.3 */
    static final ASN1ObjectIdentifier sha1WithDSA = org.bouncycastle.asn1.x9.X9ObjectIdentifiers.id_dsa_with_sha1;

    /** DES-ECB 1.3.14.3.2.6 */
    static final ASN1ObjectIdentifier desEncryption = OIWObjectIdentifiers.desECB;

    /** DES-CBC 1.3.14.3.2.7 */
    static final ASN1ObjectIdentifier desCBCEncryption = OIWObjectIdentifiers.desCBC;

    /** DES-EDE 1.3.14.3.2.17 */
    static final ASN1ObjectIdentifier des3Encryption = OIWObjectIdentifiers.desEDE;

    /** DES-EDE3-CBC 1.2.840.113549.3.7 */
    static final ASN1ObjectIdentifier des3CBCEncryption = des_EDE3_CBC;

    /** RC2-ECB 1.2.840.113549.3.3 */
    static final ASN1ObjectIdentifier rc2Encryption = new ASN1ObjectIdentifier("1.2.840.113549.3.3");

    /** RC2-CBC 1.2.840.113549.3.2 */
    static final ASN1ObjectIdentifier rc2CBCEncryption = RC2_CBC;

    /** RC4 1.2.840.113549.3.4 */
    static final ASN1ObjectIdentifier rc4Encryption = new ASN1ObjectIdentifier("1.2.840.113549.3.4");

    /** AES-128-ECB 2.16.840.1.101.3.4.1.1 */
    static final ASN1ObjectIdentifier AES_ECB = NISTObjectIdentifiers.id_aes128_ECB;

    /** AES-128-CBC 2.16.840.1.101.3.4.1.2 */
    static final ASN1ObjectIdentifier AES_CBC = NISTObjectIdentifiers.id_aes128_CBC;

    /** PBE with SHA1 and 2-key 3DES-CBC 1.2.840.113549.1.12.1.4 */
    static final ASN1ObjectIdentifier pbeWithSHAAnd2DESCBC = pbeWithSHAAnd2_KeyTripleDES_CBC;

    /** PBE with SHA1 and 3-key 3DES-CBC 1.2.840.113549.1.12.1.3 */
    static final ASN1ObjectIdentifier pbeWithSHAAnd3DESCBC = pbeWithSHAAnd3_KeyTripleDES_CBC;

    /**
     * Signed attribute carrying the signer's MAC address. No public standard assigns it, so it
     * takes a UUID-derived identifier under 2.25 (ITU-T X.667); signer and verifier must agree on
     * this one value.
     */
    static final ASN1ObjectIdentifier id_ct_MACAddress = new ASN1ObjectIdentifier("2.25.31231508912719014782060058294619777827");
}
