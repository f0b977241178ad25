/*
 * Holds the salt and iteration count for password-based encryption. The no-argument constructor
 * fills an 8-byte salt from SecureRandom and sets 1024 iterations. The setters replace either
 * value without any check.
 */
package com.lorvatix.util.pki.cipher.param;

import java.security.SecureRandom;

/**
 * 基于口令加密的参数：盐值与迭代次数。
 * 无参构造时产生8字节随机盐值，迭代次数为1024。
 */
public class PBEParam {

    private static final int SALT_LENGTH = 8;

    private static final int DEFAULT_ITERATIONS = 1024;

    private byte[] salt = null;

    private int iterations = 0;

    public PBEParam() {
        this.salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(this.salt);
        this.iterations = DEFAULT_ITERATIONS;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public int getIterations() {
        return iterations;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }
}
