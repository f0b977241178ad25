package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;

/**
 * 证书及CRL扩展域接口
 */
public interface Extension {

    /**
     * 得到扩展域的OID
     */
    String getOID();

    /**
     * 得到关键字
     */
    boolean getCritical();

    /**
     * 设置关键字
     */
    void setCritical(boolean critical);

    /**
     * 按ASN.1 DER格式编码扩展域的值
     *
     * @return 扩展域值的编码
     * @throws PKIException 扩展域的数据项不完整
     */
    byte[] encode() throws PKIException;
}
