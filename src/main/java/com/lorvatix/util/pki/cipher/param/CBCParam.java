/*
 * Holds the CBC initialization vector for a Mechanism; the vector stays null until setIv is
 * called.
 */
package com.lorvatix.util.pki.cipher.param;

/**
 * CBC模式参数：初始向量
 */
public class CBCParam {

    private byte[] iv = null;

    public CBCParam() {
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
