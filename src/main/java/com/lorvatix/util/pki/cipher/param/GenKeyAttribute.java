/*
 * Carries key-generation attributes: exportable by default, with location number 0. The class has
 * setters only, so the values cannot be read back through it.
 */
package com.lorvatix.util.pki.cipher.param;

/**
 * 硬件密码设备产生密钥时的属性：是否可导出、密钥存放位置号。
 */
public class GenKeyAttribute {

    private boolean isExport = true;

    private int keyNum = 0;

    public GenKeyAttribute() {
    }

    public void setIsExport(boolean isExport) {
        this.isExport = isExport;
    }

    public void setKeyNum(int keyNum) {
        this.keyNum = keyNum;
    }
}
