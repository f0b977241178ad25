/*
 * Encodes and decodes an identity extension made of a resident ID card number, a military officer
 * card number and a passport number. It keeps two separate states: the three string fields, set by
 * the string constructor or the setters and read only by encode, and jitIdentifyCode, filled only
 * by the ASN1Set constructor and read only by the three getters. So the getters return null for an
 * object built from strings, and setter values never show up in them. encode needs at least one of
 * the three strings to be non-null.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import com.lorvatix.util.pki.asn1.x509.IdentifyCode;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 个人身份证号。
 */
public class IdentifyCodeExt extends AbstractStandardExtension
{
    /** 居民身份证号。 */
    private String residenterCardNumber = null;

    /** 军官证号。 */
    private String militaryOfficerCardNumber = null;

    /** 护照号。 */
    private String passportNumber = null;

    /** 从ASN1Set解析得到的IdentifyCode对象。 */
    private IdentifyCode jitIdentifyCode = null;

    /**
     * 构造方法。
     */
    public IdentifyCodeExt()
    {
        OID = X509Extensions.IdentifyCode.getId();
        critical = false;
    }

    /**
     * 构造方法。
     *
     * @param ans1Set ASN1Set
     */
    public IdentifyCodeExt(ASN1Set ans1Set)
    {
        OID = X509Extensions.IdentifyCode.getId();
        // Only the parsed object is filled here; the three string fields stay null, so calling
        // encode on an object built this way throws PKIException.
        jitIdentifyCode = new IdentifyCode(ans1Set);
    }

    /**
     * 构造方法。
     *
     * @param residenterCardNumber      居民身份证号
     * @param militaryOfficerCardNumber 军官证号
     * @param passportNumber            护照号
     */
    public IdentifyCodeExt(String residenterCardNumber,
                           String militaryOfficerCardNumber, String passportNumber)
    {
        OID = X509Extensions.IdentifyCode.getId();
        critical = false;
        this.residenterCardNumber = residenterCardNumber;
        this.militaryOfficerCardNumber = militaryOfficerCardNumber;
        this.passportNumber = passportNumber;
    }

    /**
     * 把设置的值编码。
     *
     * @return 编码值
     *
     * @throws PKIException 抛出该异常，如果居民身份证号、军官证号及护照号均为空
     */
    @Override
    public byte[] encode() throws PKIException
    {
        // Throws only when all three are null, so setting any single number is enough to pass.
        if (residenterCardNumber == null && militaryOfficerCardNumber == null
                && passportNumber == null)
        {
            throw new PKIException("850503","扩展域的数据项为空");
        }
        // The fields are passed to IdentifyCode in the order resident, officer, passport. The
        // officer number is wrapped as a UTF8String and the other two as PrintableStrings, so the
        // officer number is the only one that can carry characters outside the printable set.
        IdentifyCode identifyCode = new IdentifyCode(new DERPrintableString(
                residenterCardNumber), new DERUTF8String(
                militaryOfficerCardNumber), new DERPrintableString(
                passportNumber));
        return new DEROctetString(identifyCode.getDERObject()).getOctets();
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
     * 获取军官证号。
     *
     * @return 军官证号
     */
    public String getMilitaryOfficerCardNumber()
    {
        // Reads the parsed object only, and returns null when the object was not built from an
        // ASN1Set.
        return jitIdentifyCode == null ? null : jitIdentifyCode
                .getMilitaryOfficerCardNumber().getString();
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
     * 获取护照号。
     *
     * @return 护照号
     */
    public String getPassportNumber()
    {
        return jitIdentifyCode == null ? null : jitIdentifyCode
                .getPassportNumber().getString();
    }

    /**
     * 获取居民身份证号。
     *
     * @return 居民身份证号
     */
    public String getResidenterCardNumber()
    {
        return jitIdentifyCode == null ? null : jitIdentifyCode
                .getResidenterCardNumber().getString();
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

    /**
     * 设置军官证号。
     *
     * @param militaryOfficerCardNumber 军官证号
     */
    public void setMilitaryOfficerCardNumber(String militaryOfficerCardNumber)
    {
        // Affects only what encode writes; getMilitaryOfficerCardNumber still reads the parsed
        // object.
        this.militaryOfficerCardNumber = militaryOfficerCardNumber;
    }

    /**
     * 设置护照号。
     *
     * @param passportNumber 护照号
     */
    public void setPassportNumber(String passportNumber)
    {
        this.passportNumber = passportNumber;
    }

    /**
     * 设置居民身份证号。
     *
     * @param residenterCardNumber 居民身份证号
     */
    public void setResidenterCardNumber(String residenterCardNumber)
    {
        this.residenterCardNumber = residenterCardNumber;
    }
}
