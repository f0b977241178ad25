/*
 * Declares what a cryptographic device session offers: key and key-pair generation, password-based
 * keys, random bytes, encryption and decryption, digests, signatures, MACs, key diversification,
 * key wrapping, and storage of certificate objects. Almost every operation takes a Mechanism that
 * names the algorithm, and many also take a JKey. The bulk operations come in a byte-array form
 * and in a stream or file-path form. Every method declares PKIException for failures.
 */
package com.lorvatix.util.pki.cipher;

import com.lorvatix.util.pki.PKIException;

import java.io.InputStream;

/**
 * 密码设备会话：密钥产生、加解密、文摘、签名验签、MAC及证书对象操作。
 * 由 JCrypto.openSession 得到，软件实现为 JSoftLib。
 */
public interface Session {

    /**
     * Certificate objects are created and destroyed by label and id together, but getCertObject
     * finds them by label alone.
     */
    boolean createCertObject(byte[] label, byte[] id, byte[] value) throws PKIException;

    void decrypt(Mechanism mechanism, JKey key, String inPath, String outPath, int bufferSize) throws PKIException;

    byte[] decrypt(Mechanism mechanism, JKey key, byte[] data) throws PKIException;

    boolean destroyCertObject(byte[] label, byte[] id) throws PKIException;

    boolean destroyKeyPair(Mechanism mechanism) throws PKIException;

    byte[] digest(Mechanism mechanism, InputStream inputStream, int bufferSize) throws PKIException;

    byte[] digest(Mechanism mechanism, byte[] data) throws PKIException;

    void encrypt(Mechanism mechanism, JKey key, String inPath, String outPath, int bufferSize) throws PKIException;

    byte[] encrypt(Mechanism mechanism, JKey key, byte[] data) throws PKIException;

    JKey generateKey(Mechanism mechanism, int keySize) throws PKIException;

    JKeyPair generateKeyPair(Mechanism mechanism, int keySize) throws PKIException;

    /**
     * This overload adds an extra integer next to keySize; the signature does not fix its meaning.
     */
    JKeyPair generateKeyPair(Mechanism mechanism, int keySize, int extraParam) throws PKIException;

    /**
     * Password-based keys are derived from a char array rather than a String, and the result is
     * returned as a JKey like any other key.
     */
    JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException;

    byte[] generateRandom(Mechanism mechanism, int length) throws PKIException;

    byte[] getCertObject(byte[] label) throws PKIException;

    JKey getKeyInfo(JKey key) throws PKIException;

    /**
     * keyDiv takes two keys, the working key and the diversification key, plus the data to
     * diversify with.
     */
    byte[] keyDiv(Mechanism mechanism, JKey key, JKey divKey, byte[] data) throws PKIException;

    /**
     * The two key-wrapping methods, lmkTotransKeyEnc and transKeyToLMKEnc, have the same shape and
     * differ only in direction.
     */
    byte[] lmkTotransKeyEnc(Mechanism mechanism, JKey key, byte[] data) throws PKIException;

    byte[] mac(Mechanism mechanism, JKey key, InputStream inputStream) throws PKIException;

    byte[] mac(Mechanism mechanism, JKey key, byte[] data) throws PKIException;

    byte[] sign(Mechanism mechanism, JKey key, InputStream inputStream) throws PKIException;

    byte[] sign(Mechanism mechanism, JKey key, byte[] data) throws PKIException;

    byte[] transKeyToLMKEnc(Mechanism mechanism, JKey key, byte[] data) throws PKIException;

    /**
     * Each verify method takes the expected value as an argument and reports the result as a
     * boolean.
     */
    boolean verifyMac(Mechanism mechanism, JKey key, InputStream inputStream, byte[] expectedMac) throws PKIException;

    boolean verifyMac(Mechanism mechanism, JKey key, byte[] data, byte[] expectedMac) throws PKIException;

    boolean verifySign(Mechanism mechanism, JKey key, InputStream inputStream, byte[] signatureBytes) throws PKIException;

    boolean verifySign(Mechanism mechanism, JKey key, byte[] data, byte[] signatureBytes) throws PKIException;
}
