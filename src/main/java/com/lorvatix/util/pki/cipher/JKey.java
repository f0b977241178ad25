/*
 * Holds a key as a type name plus its bytes. The constructor rejects a null or empty type and null
 * data. getKey returns the stored array itself, so a caller who changes that array changes the
 * key.
 */
package com.lorvatix.util.pki.cipher;

import com.lorvatix.util.pki.PKIException;

/**
 * 密钥：类型名加密钥数据。
 * 公钥(RSA_Public等)为DER编码的SubjectPublicKeyInfo，私钥(RSA_Private等)为PKCS#8编码，
 * 对称密钥为原始字节，PBE密钥为口令字节。
 */
public class JKey {

    private String keyType = null;

    private byte[] key = null;

    /**
     * @param keyType 密钥类型，如 RSA_Public、RSA_Private、DES、PBEWithMD5AndDES
     * @param key     密钥数据
     * @throws PKIException 密钥类型或数据为空
     */
    public JKey(String keyType, byte[] key) throws PKIException {
        // An empty byte array is accepted here; only a null array is refused.
        if (keyType == null || keyType.equals("") || key == null) {
            throw new PKIException("850300", "构造密钥失败 密钥类型或密钥数据为空");
        }
        this.keyType = keyType;
        this.key = key;
    }

    public String getKeyType() {
        return keyType;
    }

    public byte[] getKey() {
        return key;
    }
}
