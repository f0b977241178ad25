/*
 * Fills two lookup tables between signature algorithm OIDs and names when the class loads. put
 * adds each pair to both tables, so each table is the inverse of the other while names and OIDs
 * stay unique.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.asn1.DERObjectIdentifier;

import java.util.Hashtable;

/**
 * 签名算法OID与签名算法名称的对照表
 */
public class PKIConstant {

    /**
     * 签名算法OID(DERObjectIdentifier) -> 签名算法名称(String)
     */
    public static final Hashtable oid2SigAlgName = new Hashtable();

    /**
     * 签名算法名称(String) -> 签名算法OID(DERObjectIdentifier)
     */
    public static final Hashtable sigAlgName2OID = new Hashtable();

    static {
        put(PKCSObjectIdentifiers.md2WithRSAEncryption, "MD2withRSAEncryption");
        put(PKCSObjectIdentifiers.md5WithRSAEncryption, "MD5withRSAEncryption");
        put(PKCSObjectIdentifiers.sha1WithRSAEncryption, "SHA1withRSAEncryption");
        put(PKCSObjectIdentifiers.sha256WithRSAEncryption, "SHA256withRSAEncryption");
        put(X9ObjectIdentifiers.ecdsa_with_SHA1, "SHA1withECDSA");
        put(X9ObjectIdentifiers.ecdsa_with_SHA256, "SHA256withECDSA");
        put(PKCSObjectIdentifiers.sha1WithDSA, "SHA1withDSA");
        // The SM3-with-SM2 OID is stored under the name "SCHwithECDSA", and a lookup by that name
        // returns this OID.
        put(X9ObjectIdentifiers.sm3_with_SM2, "SCHwithECDSA");
    }

    /**
     * Hashtable rejects null keys and values, so a null OID or name would throw
     * NullPointerException during class initialization.
     */
    private static void put(DERObjectIdentifier oid, String name) {
        oid2SigAlgName.put(oid, name);
        sigAlgName2OID.put(name, oid);
    }
}
