/*
 * Builds and reads the X.509 extended key usage extension as a list of dotted OID strings. A new
 * object starts with an empty list that callers fill through addExtendedKeyUsage or
 * setExtendedKeyUsage; the ASN1Sequence constructor fills it from an already parsed sequence
 * instead. Both paths share the one list, which encode turns into an ExtendedKeyUsage and returns
 * as DER bytes. The public constants are the OID strings of the usual key purposes, ready to pass
 * to the add method.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import com.lorvatix.util.pki.asn1.x509.KeyPurposeId;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.util.Vector;

/**
 * 提供拓展密钥用法（Extended Key Usage）操作。
 */
public class ExtendedKeyUsageExt extends AbstractStandardExtension
{
	/**
	 * 表示任意扩展密钥用法。
	 */
	public static final String ANY_EXTENED_KEYUSAGE = KeyPurposeId.anyExtendedKeyUsage.getId();
	/**
	 * 表示可用于证明远程计算机客户端身份的证书。
	 */
	public static final String CLIENT_AUTH = KeyPurposeId.id_kp_clientAuth.getId();
    /**
     * 表示可用于确认代码签名签名者身份的证书。
     */
    public static final String CODE_SIGNING = KeyPurposeId.id_kp_codeSigning.getId();
    /**
     * 表示用于电子邮件的证书。
     */
    public static final String EMAIL_PROTECTION = KeyPurposeId.id_kp_emailProtection.getId();
    /**
     * 表示用于启用EFS加密的证书。
     */
    public static final String ENCRYPTED_FILE_SYSTEM = KeyPurposeId.id_kp_encryptedFileSystem.getId();
    /**
     * 表示用于IP安全（末端系统）的证书。
     */
    public static final String IPSEC_END_SYSTEM = KeyPurposeId.id_kp_ipsecEndSystem.getId();
    /**
     * 表示用于IP安全（隧道）的证书。
     */
    public static final String IPSEC_TUNNEL = KeyPurposeId.id_kp_ipsecTunnel.getId();
    /**
     * 表示用于IP安全（用户）的证书。
     */
    public static final String IPSEC_USER = KeyPurposeId.id_kp_ipsecUser.getId();
	/**
	 * 表示用于OCSP响应签名的证书。
	 */
	public static final String OCSP_SIGNING= KeyPurposeId.id_kp_OCSPSigning.getId();
    /**
     * 表示可用于识别服务器的SSL或TLS服务器身份证书。
     */
    public static final String SERVER_AUTH = KeyPurposeId.id_kp_serverAuth.getId();
    /**
     * 表示用于智能卡登录的证书。
     */
    public static final String SMART_CARD_LOGON = KeyPurposeId.id_kp_smartcardlogon.getId();
    /**
     * 表示用于时间戳签名的证书。
     */
    public static final String TIME_STAMPING = KeyPurposeId.id_kp_timeStamping.getId();

    /**
     * 拓展密钥用法向量。
     */
    private Vector extKeyUsageVector = null;

    /**
     * 构造方法。
     */
    public ExtendedKeyUsageExt()
    {
        // The list starts empty, so encode on a fresh object yields an ExtendedKeyUsage with no
        // purposes until strings are added.
        critical = false;
        OID = X509Extensions.ExtendedKeyUsage.getId();
        extKeyUsageVector = new Vector<String>();
    }

    /**
     * 从已编码的密钥用途OID序列构造。
     *
     * @param s 密钥用途OID序列
     */
    public ExtendedKeyUsageExt(ASN1Sequence s)
    {
        OID = X509Extensions.ExtendedKeyUsage.getId();
        extKeyUsageVector = new Vector<String>();
        // Copies each element's dotted OID in sequence order; an element that is not a
        // DERObjectIdentifier makes the cast throw ClassCastException.
        for (int i=0;i<s.size();i++)
        {
            extKeyUsageVector.add(((DERObjectIdentifier)s.getObjectAt(i)).getId());
        }
    }

    /**
     * 添加拓展密钥用途。
     *
     * @param extKeyUsage 拓展密钥用途OID
     */
    public void addExtendedKeyUsage(String extKeyUsage)
    {
        // Appends with no check, so duplicates are kept and a malformed OID string is only met
        // when encode builds a DERObjectIdentifier from it.
        extKeyUsageVector.add(extKeyUsage);
    }

    /**
     * 把设置的值编码。
     *
     * @return 编码值
     */
    @Override
    public byte[] encode()
    {
        int count = extKeyUsageVector.size();
        Vector<DERObjectIdentifier> vector = new Vector<DERObjectIdentifier>();
        // Converts each stored string to an OID in list order, so the encoded sequence keeps
        // insertion order and any duplicates.
        for (int i = 0; i < count; i++)
        {
            String tmp = (String) extKeyUsageVector.get(i);
            vector.add(new DERObjectIdentifier(tmp));
        }

        ExtendedKeyUsage keyUsage = new ExtendedKeyUsage(vector);
        // Wrapping in a DEROctetString and calling getOctets gives back the wrapped DER bytes
        // unchanged, so the result is the encoded OID sequence itself, the content of the
        // extension value.
        return new DEROctetString(keyUsage.getDERObject()).getOctets();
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
     * 获得第index个拓展密钥用途。
     *
     * @param index 拓展密钥用途的索引
     *
     * @return 密钥用途OID
     */
    public String getExtendedKeyUsage(int index)
    {
        // Uses Vector.get, so an index outside 0 to count minus one throws
        // ArrayIndexOutOfBoundsException.
        return (String) extKeyUsageVector.get(index);
    }

    /**
     * 返回包含所有拓展密钥用法的向量使用类型为Vector。
     *
     * @return 包含所有拓展密钥用法的向量
     */
    public Vector getExtendedKeyUsage()
    {
        // Returns the field itself, not a copy, so changes the caller makes to it change what a
        // later encode writes.
        return extKeyUsageVector;
    }

    /**
     * 获得拓展密钥用途个数。
     *
     * @return 拓展密钥用途个数
     */
    public int getExtendedKeyUsageCount()
    {
        return extKeyUsageVector.size();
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

    /**
     * 把向量中的拓展密钥用途添加到拓展密钥用途向量。
     *
     * @param keyUsage 拓展密钥用途向量
     */
    public void setExtendedKeyUsage(Vector keyUsage)
    {
        // Appends every element after the existing entries without clearing them; a non-String
        // element throws ClassCastException, and the entries copied before it stay in the list.
        for(int i=0; i<keyUsage.size(); i++)
        {
            extKeyUsageVector.add( (String) keyUsage.get(i));
        }
    }
}
