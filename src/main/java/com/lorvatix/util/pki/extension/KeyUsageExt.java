/*
 * Builds and reads the X.509 key usage extension. For building, callers add usage names, which are
 * the string constants, to a list, and encode turns each matched name into a flag bit, ORs the
 * bits together and returns the DER bytes of the resulting KeyUsage. For reading, the DERBitString
 * constructor keeps a decoded KeyUsage, which getKeyUsageForBoolean and getKeyUsageByName query.
 * The two paths do not meet: encode ignores the decoded value, and the readers ignore the name
 * list.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.x509.KeyUsage;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.util.Vector;

/**
 * 密钥用途扩展。
 */
public class KeyUsageExt extends AbstractStandardExtension
{
    /**
     * 密钥用途--用于密钥协定。
     */
    public static final String KEY_AGREEMENT = "keyAgreement";

    /**
     * 密钥用途--用于数字证书签名。
     */
    public static final String KEY_CERT_SIGN = "keyCertSign";

    /**
     * 密钥用途--用于不可否认性。
     */
    public static final String NON_REPUDIATION = "nonRepudiation";

    /**
     * 密钥用途--用于数字签名。
     */
    public static final String DIGITAL_SIGNATURE = "digitalSignature";

    /**
     * 密钥用途--只用于解密。
     */
    public static final String DECIPHER_ONLY = "decipherOnly";

    /**
     * 密钥用途--只用于加密。
     */
    public static final String ENCIPHER_ONLY = "encipherOnly";

    /**
     * 密钥用途--用于CRL签名。
     */
    public static final String CRL_SIGN = "cRLSign";

    /**
     * 密钥用途--用于密钥信息加密。
     */
    public static final String KEY_ENCIPHERMENT = "keyEncipherment";

    /**
     * 密钥用途--用于数据加密。
     */
    public static final String DATA_ENCIPHERMENT = "dataEncipherment";

    /**
     * KEY USAGE位值。
     */
    private int iKeyUsage = 0;

    /**
     * KEY USAGE OID NAME内容向量。
     */
    private Vector keyUsageVector = null;

    /**
     * 解码得到的KEY USAGE。
     */
    private KeyUsage keyUsage = null;

    /**
     * 构造方法。
     */
    public KeyUsageExt()
    {
        // Sets up the building path: an empty name list and no decoded value, so getKeyUsageByName
        // returns false for every name on such an object.
        iKeyUsage = 0;
        keyUsageVector = new Vector<String>();
        critical = false;
        OID = X509Extensions.KeyUsage.getId();
    }

    /**
     * 从已编码的KEY USAGE位串构造。
     *
     * @param derBitString KEY USAGE位串
     */
    public KeyUsageExt(DERBitString derBitString)
    {
        OID = X509Extensions.KeyUsage.getId();
        // Sets up the reading path: only the decoded KeyUsage is kept, and the name list is not
        // created here.
        keyUsage = new KeyUsage(derBitString);
    }

    /**
     * 添加拓展用法OID NAME内容。
     *
     * @param keyUsage KEY USAGE OID NAME
     */
    public void addKeyUsage(String keyUsage)
    {
        // Stores the string exactly as given; encode compares names exactly, so for example
        // "CRLSign" is kept in the list but sets no bit.
        keyUsageVector.add(keyUsage);
    }

    /**
     * 把设置的值编码。
     *
     * @return 编码值
     */
    @Override
    public byte[] encode()
    {
        // Names are matched with equals, so case must be exact and unknown names are ignored.
        // getKeyUsageByName, by contrast, trims and ignores case. The bits are rebuilt from the
        // list on every call.
        iKeyUsage = 0;
        // Each name that is present ORs in its flag. For the list {digitalSignature,
        // keyEncipherment}, iKeyUsage ends up as KeyUsage.digitalSignature |
        // KeyUsage.keyEncipherment, and a name listed twice adds its bit only once.
        if (keyUsageVector.contains(DIGITAL_SIGNATURE))
        {
            iKeyUsage = iKeyUsage | KeyUsage.digitalSignature;
        }
        if (keyUsageVector.contains(NON_REPUDIATION))
        {
            iKeyUsage = iKeyUsage | KeyUsage.nonRepudiation;
        }
        if (keyUsageVector.contains(KEY_ENCIPHERMENT))
        {
            iKeyUsage = iKeyUsage | KeyUsage.keyEncipherment;
        }
        if (keyUsageVector.contains(DATA_ENCIPHERMENT))
        {
            iKeyUsage = iKeyUsage | KeyUsage.dataEncipherment;
        }
        if (keyUsageVector.contains(KEY_AGREEMENT))
        {
            iKeyUsage = iKeyUsage | KeyUsage.keyAgreement;
        }
        if (keyUsageVector.contains(KEY_CERT_SIGN))
        {
            iKeyUsage = iKeyUsage | KeyUsage.keyCertSign;
        }
        if (keyUsageVector.contains(CRL_SIGN))
        {
            iKeyUsage = iKeyUsage | KeyUsage.cRLSign;
        }
        if (keyUsageVector.contains(ENCIPHER_ONLY))
        {
            iKeyUsage = iKeyUsage | KeyUsage.encipherOnly;
        }
        if (keyUsageVector.contains(DECIPHER_ONLY))
        {
            iKeyUsage = iKeyUsage | KeyUsage.decipherOnly;
        }
        // The bits are written into a new KeyUsage, and the decoded keyUsage field is left
        // unchanged.
        KeyUsage keyUsageTemp = new KeyUsage(iKeyUsage);
        return new DEROctetString(keyUsageTemp.getDERObject()).getOctets();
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
     * 获得向量对象。
     *
     * @return KEY USAGE OID NAME内容向量
     */
    public Vector getKeyUsage()
    {
        // Returns the live list, so changes the caller makes to it feed the next encode.
        return keyUsageVector;
    }

    /**
     * 根据KeyUsageExt的名字获KeyUsageExt的值。
     *
     * @param keyUsageExtName KeyUsageExt扩展的名字
     *
     * @return 如果KeyUsageExt的值为true，返回true；否则，返回false
     */
    public boolean getKeyUsageByName(String keyUsageExtName)
    {
        boolean value = false;
        // A null name throws NullPointerException here, before any check.
        String strName = keyUsageExtName.trim();

        // Reads only the decoded value, so on a built object list is null and the method returns
        // false.
        boolean[] list = getKeyUsageForBoolean();
        if (list == null)
        {
            return value;
        }

        // Each name maps to its position in the boolean array, from digitalSignature at 0 to
        // decipherOnly at 8. For example " CRLSign " is trimmed and matches cRLSign regardless of
        // case, so it returns list[6]. A name that matches nothing returns false.
        if (DIGITAL_SIGNATURE.equalsIgnoreCase(strName))
            value = list[0];
        else if (NON_REPUDIATION.equalsIgnoreCase(strName))
            value = list[1];
        else if (KEY_ENCIPHERMENT.equalsIgnoreCase(strName))
            value = list[2];
        else if (DATA_ENCIPHERMENT.equalsIgnoreCase(strName))
            value = list[3];
        else if (KEY_AGREEMENT.equalsIgnoreCase(strName))
            value = list[4];
        else if (KEY_CERT_SIGN.equalsIgnoreCase(strName))
            value = list[5];
        else if (CRL_SIGN.equalsIgnoreCase(strName))
            value = list[6];
        else if (ENCIPHER_ONLY.equalsIgnoreCase(strName))
            value = list[7];
        else if (DECIPHER_ONLY.equalsIgnoreCase(strName))
            value = list[8];
        return value;
    }

    /**
     * 获得KeyUsageExt值数组。
     *
     * @return 如果KEY USAGE对象为空，返回null；否则，返回KEY USAGE扩展内容
     */
    public boolean[] getKeyUsageForBoolean()
    {
        // Returns null unless the object was built from a DERBitString.
        return (keyUsage == null) ? null : keyUsage.getKeyUsage();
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
     * 把向量对象中的KEY USAGE属性值添加到内容向量。
     *
     * @param vector 待添加向量对象
     */
    public void setKeyUsage(Vector vector)
    {
        // Appends after the existing names without clearing them; a non-String element throws
        // ClassCastException, and the names copied before it stay in the list.
        for (int i = 0; i < vector.size(); i++)
        {
            keyUsageVector.add((String) vector.get(i));
        }
    }
}
