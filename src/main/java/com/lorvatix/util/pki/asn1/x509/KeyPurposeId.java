/*
 * Adds an encrypted file system key purpose constant; instances remain library KeyPurposeId
 * objects usable wherever that type is expected.
 */
package com.lorvatix.util.pki.asn1.x509;

/**
 * 增强密钥用法标识，另加加密文件系统(EFS)用法
 */
public class KeyPurposeId extends org.bouncycastle.asn1.x509.KeyPurposeId {

    /** 加密文件系统 1.3.6.1.4.1.311.10.3.4 */
    public static final KeyPurposeId id_kp_encryptedFileSystem = new KeyPurposeId("1.3.6.1.4.1.311.10.3.4");

    public KeyPurposeId(String id) {
        super(id);
    }
}
