/*
 * Holds one social insurance number as a string and encodes it as this extension's value. The
 * number comes from a constructor or the setter, and encode wraps it in an InsuranceNumber and
 * returns its DER bytes.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import com.lorvatix.util.pki.asn1.x509.InsuranceNumber;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 社会保险号扩展。
 */
public class InsuranceNumberExt extends AbstractStandardExtension
{
    /**
     * 社会保险号码。
     */
    private String insurancenumber = null;

    /**
     * 构造方法。
     */
    public InsuranceNumberExt()
    {
        OID = X509Extensions.InsuranceNumber.getId();
        critical = false;
    }

    /**
     * 构造方法。
     *
     * @param s DERPrintableString类  社会保险号码
     */
    public InsuranceNumberExt(DERPrintableString s)
    {
        OID = X509Extensions.InsuranceNumber.getId();
        // Copies the printable string's text; critical is not assigned here, unlike the other two
        // constructors.
        insurancenumber = s.getString();
    }

    /**
     * 构造方法。
     *
     * @param number String类  社会保险号码
     */
    public InsuranceNumberExt(String number)
    {
        OID = X509Extensions.InsuranceNumber.getId();
        critical = false;
        insurancenumber = number;
    }

    /**
     * 获得社会保险号码。
     *
     * @return 社会保险号码
     */
    public String GetInsuranceNumber()
    {
        return insurancenumber;
    }

    /**
     * 设置社会保险号码。
     *
     * @param number 社会保险号码
     */
    public void SetInsuranceNumber(String number)
    {
        // Accepts null, which makes the next encode throw PKIException.
        insurancenumber = number;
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
        // Only null fails; an empty string is encoded as given.
        if (insurancenumber == null)
            throw new PKIException("850503" , "扩展域的数据项为空");
        InsuranceNumber insnumber = new InsuranceNumber(insurancenumber);
        // getOctets returns the wrapped bytes unchanged, so the result is the DER encoding of the
        // InsuranceNumber.
        return new DEROctetString(insnumber.getDERObject()).getOctets();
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
