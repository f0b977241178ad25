package com.lorvatix.util.pki;

/**
 * 工具包异常类
 * 错误码与错误描述合成异常信息，例如 "850201 解密操作失败"。
 */
public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message 异常信息
     */
    public PKIException(String message) {
        super(message);
    }

    /**
     * @param errCode 错误码
     * @param errDesc 错误描述
     */
    public PKIException(String errCode, String errDesc) {
        super(errCode + " " + errDesc);
    }

    /**
     * @param errCode 错误码
     * @param errDesc 错误描述
     * @param cause   原始异常
     */
    public PKIException(String errCode, String errDesc, Throwable cause) {
        super(errCode + " " + errDesc, cause);
    }
}
