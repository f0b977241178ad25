/*
 * Reports a fixed toolkit version string; getVersion returns the constant unchanged.
 */
package com.lorvatix.util.pki;

/**
 * 工具包版本信息
 */
public class Version {

    private static final String VERSION = "PKIBase-2.0.0.16 (JSOFT_LIB, BouncyCastle provider)";

    /**
     * 获取版本号
     */
    public static String getVersion() {
        return VERSION;
    }
}
