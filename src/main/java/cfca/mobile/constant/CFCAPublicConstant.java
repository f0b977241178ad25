/*
 * Enumerates the hash algorithm choices and signature formats used by the signing helpers.
 */
package cfca.mobile.constant;

/**
 * 常量定义
 */

public interface CFCAPublicConstant {

    enum HashAlgorithm {SHA1_RSA, SHA256_RSA, MD5_RSA}

    enum SignatureType {SIGN_PKCS1, SIGN_PKCS7, SIGN_PKCS7_DETACH}
}
