/*
 * Pairs a public and a private JKey in the form that Session key-pair generation returns. The
 * constructor does not check either key, so both may be null.
 */
package com.lorvatix.util.pki.cipher;

/**
 * 非对称密钥对
 */
public class JKeyPair {

    private JKey publicKey = null;

    private JKey privateKey = null;

    public JKeyPair(JKey publicKey, JKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public JKey getPublicKey() {
        return publicKey;
    }

    public JKey getPrivateKey() {
        return privateKey;
    }
}
