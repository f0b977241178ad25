/*
 * Names a cryptographic operation for the Session methods and carries an optional parameter
 * object. The parameter stays null when the one-argument constructor is used. setParam can replace
 * it later, so an instance can change after it is built.
 */
package com.lorvatix.util.pki.cipher;

/**
 * 密码机制：机制类型名（如 RSA、SHA1、SHA1withRSAEncryption、DES/CBC/PKCS7Padding、Random）
 * 及其参数（CBCParam、PBEParam、GenKeyAttribute 或 null）。
 */
public class Mechanism {

    private String mechanismType = null;

    private Object param = null;

    public Mechanism(String mechanismType) {
        this.mechanismType = mechanismType;
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }
}
