/*
 * Extends the library key usage with getKeyUsage, which tests the encoded bit string against each
 * of the nine usage constants in a fixed order.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.DERBitString;

/**
 * 密钥用法，可按位读出九种用法
 */
public class KeyUsage extends org.bouncycastle.asn1.x509.KeyUsage {

    private static final int[] USAGES = {digitalSignature, nonRepudiation, keyEncipherment,
            dataEncipherment, keyAgreement, keyCertSign, cRLSign, encipherOnly, decipherOnly};

    /**
     * @param usage 各用法常量按位或
     */
    public KeyUsage(int usage) {
        super(usage);
    }

    public KeyUsage(DERBitString usage) {
        super(usage);
    }

    /**
     * @return 九个用法标志，依次为 digitalSignature、nonRepudiation、keyEncipherment、
     *         dataEncipherment、keyAgreement、keyCertSign、cRLSign、encipherOnly、decipherOnly
     */
    public boolean[] getKeyUsage() {
        int value = intValue();
        boolean[] usages = new boolean[USAGES.length];
        for (int i = 0; i < USAGES.length; i++) {
            // Each constant is a single-bit mask, so digitalSignature|keyCertSign, for example,
            // sets entries 0 and 5 only.
            usages[i] = (value & USAGES[i]) != 0;
        }
        return usages;
    }
}
