/*
 * Holds one industrial and commercial registration number as a string and encodes it as this
 * extension's value. The string comes from a constructor or the setter, and encode wraps it in an
 * ICRegistrationNumber and returns its DER bytes.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import com.lorvatix.util.pki.asn1.x509.ICRegistrationNumber;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 工商注册号扩展。
 */
public class ICRegistrationNumberExt extends AbstractStandardExtension
{
    /**
     * 工商注册号码。
     */
    private String icregistationnumber = null;

    /**
     * 构造方法。
     */
    public ICRegistrationNumberExt()
    {
        OID = X509Extensions.ICRegistrationNumber.getId();
        critical = false;
    }

    /**
     * 构造方法。
     *
     * @param s 工商注册号码
     */
    public ICRegistrationNumberExt(DERPrintableString s)
    {
        OID = X509Extensions.ICRegistrationNumber.getId();
        // Takes the text of the printable string; this constructor leaves critical unassigned,
        // unlike the other two.
        icregistationnumber = s.getString();
    }

    /**
     * 构造方法。
     *
     * @param number 工商注册号码
     */
    public ICRegistrationNumberExt(String number)
    {
        OID = X509Extensions.ICRegistrationNumber.getId();
        critical = false;
        icregistationnumber = number;
    }

    /**
     * 获得工商注册号码。
     *
     * @return 工商注册号码
     */
    public String GetICRegistationNumber()
    {
        return icregistationnumber;
    }

    /**
     * 设置工商注册号码。
     *
     * @param number 工商注册号码
     */
    public void SetICRegistationNumber(String number)
    {
        // Accepts null, in which case the next encode throws PKIException.
        icregistationnumber = number;
    }

    /**
     * 把设置的值编码。
     *
     * @return 编码值
     *
     * @throws PKIException 抛出该异常，如果没有设置值
     */
    @Override
    public byte[] encode() throws PKIException
    {
        // Only null is rejected; an empty string passes this check and is encoded.
        if (icregistationnumber == null)
            throw new PKIException("850503", "扩展域的数据项为空");
        ICRegistrationNumber registrationNumber = new ICRegistrationNumber(
                icregistationnumber);
        // getOctets returns the bytes that were wrapped, so the result is the DER encoding of the
        // registration number itself.
        return new DEROctetString(registrationNumber.getDERObject()).getOctets();
    }

    /**
     * 获得临界值。
     *
     * @return 临界值
     */
    @Override
    public boolean getCritical()
    {
        return critical;
    }

    /**
     * 获得扩展对象的OBJECT ID。
     *
     * @return OBJECT ID
     */
    @Override
    public String getOID()
    {
        return OID;
    }

    /**
     * 设置临界值。
     *
     * @param c 临界值
     */
    @Override
    public void setCritical(boolean c)
    {
        critical = c;
    }
}
