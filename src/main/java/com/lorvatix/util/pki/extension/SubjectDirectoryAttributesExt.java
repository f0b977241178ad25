/*
 * Builds the subject directory attributes extension from OID and value pairs. Each add call checks
 * the value's Java type and the requested format, converts it into a DER object in TypeConversion,
 * and appends it to a vector kept per OID in AttrMap. Repeated adds with the same OID therefore
 * collect into one attribute. encode() turns each map entry into a SEQUENCE of the OID and a SET
 * of its values, wraps them in SubjectDirectoryAttributes, and returns the DER bytes.
 * isHaveAttribute makes encode() refuse with 850503 when nothing has been added.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import com.lorvatix.util.pki.asn1.ASN1SequenceExt;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DERUniversalString;
import org.bouncycastle.asn1.DERVisibleString;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 根据X.509 标准协议创建主体目录属性扩展域。<br>
 * 可以通过添加一系列主体目录属性的名称/值 对到本扩展域中。<br>
 * 如果你要加入多个相同的声明类型只需连续加入不同值对就可以了。 <br>
 */

public class SubjectDirectoryAttributesExt extends AbstractStandardExtension {

    /**
     * 根据X.509指定的标准，扩展域的数据项为utctime.
     */
    public static final short UTCTIME = 0;

    /**
     * 根据X.509指定的标准，扩展域的数据项为generalizedtime.
     */
    public static final short GENERALIZEDTIME = 1;
    /** 按字节编码，根据X.509标准 ,扩展域的数据项为BITSTRING */
    public static final short BITSTRING = 2;
    /**
     * 可打印字符编码，根据X.509标准,扩展域的数据项为PRINTABLESTRING
     */
    public static final short PRINTABLESTRING = 3;
    /**
     * 国际字符编码，扩展域的数据项为BMPSTRING
     */
    public static final short BMPSTRING = 4;

    /**
     * 字符串编码，根据X.509 标准 ,扩展域的数据项为IA5STRING
     */
    public static final short IA5STRING = 5;

    /**
     * 字符串符号编码，根据X.509 标准，扩展域的数据项为NUMERICSTRING
     */
    public static final short NUMERICSTRING = 6;

    /** 按字节编码，根据X.509标准，扩展域的数据项为OCTETSTRING */
    public static final short OCTETSTRING = 7;

    /**
     * 按T61编码，根据X.509标准，扩展域的数据项为T61STRING
     */
    public static final short T61STRING = 8;

    /**
     * 按字节编码，根据X.509标准 ,扩展域的数据项为UNIVERSALSTRING
     */
    public static final short UNIVERSALSTRING = 9;

    /** 国际字符编码，根据X.509标准 ,扩展域的数据项为UTF8STRING */
    public static final short UTF8STRING = 10;

    /** 可见字符编码,根据X.509标准,扩展域的数据项为VISIBLESTRING */
    public static final short VISIBLESTRING = 11;

    /**
     * 默认缺省值
     */
    public static final short NONE = -1;

    /**
     * HashMap中存放的为OID 与value的映射 value是ASN1EncodableVector 对象
     */
    private HashMap AttrMap = new HashMap();

    /**
     * 是否有主体目录属性
     */
    private boolean isHaveAttribute = false;

    /**
     * The OID is fixed and the extension starts non-critical; attributes are added afterwards.
     */
    public SubjectDirectoryAttributesExt() {
        this.OID = X509Extensions.SubjectDirectoryAttributes.getId();
        this.critical = false;
    }

    /**
     * 将Integer、Boolean、Date或String型的值转换为ASN.1对象
     */
    private DEREncodable TypeConversion(Object obj, short ASN1_Format)
            throws PKIException {
        // Integer and Boolean ignore the format, which is why their add methods pass NONE. A Date
        // accepts only UTCTIME or GENERALIZEDTIME. A String accepts every format except BITSTRING,
        // OCTETSTRING and UNIVERSALSTRING, which need the byte[] overload. A null obj matches no
        // instanceof test and ends in 850504.
        ASN1Object asn1obj = null;
        if (obj instanceof Integer) {
            asn1obj = new DERInteger(((Integer) obj).intValue());
        } else if (obj instanceof Boolean) {
            asn1obj = new DERBoolean(((Boolean) obj).booleanValue());
        } else if (obj instanceof Date) {

            // A Date with any other format, for example PRINTABLESTRING, leaves asn1obj null and
            // so throws 850504.
            if (ASN1_Format == UTCTIME) {
                asn1obj = new DERUTCTime((Date) obj);
            } else if (ASN1_Format == GENERALIZEDTIME) {
                asn1obj = new DERGeneralizedTime((Date) obj);
            }
        } else if (obj instanceof String) {
            if (ASN1_Format == UTCTIME) {
                // For the two time formats, the string is handed to the DER time class as
                // already-formatted time text; it is not parsed from a readable date here.
                asn1obj = new DERUTCTime((String) obj);
            } else if (ASN1_Format == GENERALIZEDTIME) {
                asn1obj = new DERGeneralizedTime((String) obj);
            } else if (ASN1_Format == PRINTABLESTRING) {
                asn1obj = new DERPrintableString((String) obj);
            } else if (ASN1_Format == BMPSTRING) {
                asn1obj = new DERBMPString((String) obj);
            } else if (ASN1_Format == IA5STRING) {
                asn1obj = new DERIA5String((String) obj);
            } else if (ASN1_Format == NUMERICSTRING) {
                asn1obj = new DERNumericString((String) obj);
            } else if (ASN1_Format == T61STRING) {
                asn1obj = new DERT61String((String) obj);
            } else if (ASN1_Format == UTF8STRING) {
                asn1obj = new DERUTF8String((String) obj);
            } else if (ASN1_Format == VISIBLESTRING) {
                asn1obj = new DERVisibleString((String) obj);
            }

        }
        // Every unsupported combination of value type and format ends here. Example: a String with
        // OCTETSTRING matches no branch, so 850504 is thrown.
        if (asn1obj == null) {
            throw new PKIException("850504", "扩展域的数据类型在该方法中不支持");
        } else {
            return asn1obj;
        }

    }

    /**
     * 将字节数组按指定格式转换为ASN.1对象
     */
    private DEREncodable TypeConversion(byte[] obj, short ASN1_Format)
            throws PKIException {
        // Byte arrays accept neither time format nor UTF8STRING, and those fall through to 850504.
        // BITSTRING takes the bytes whole, with no pad bits.
        ASN1Object asn1obj = null;
        if (ASN1_Format == BITSTRING) {
            asn1obj = new DERBitString(obj);
        } else if (ASN1_Format == PRINTABLESTRING) {
            asn1obj = new DERPrintableString(obj);
        } else if (ASN1_Format == BMPSTRING) {
            asn1obj = new DERBMPString(obj);
        } else if (ASN1_Format == IA5STRING) {
            asn1obj = new DERIA5String(obj);
        } else if (ASN1_Format == NUMERICSTRING) {
            asn1obj = new DERNumericString(obj);
        } else if (ASN1_Format == OCTETSTRING) {
            asn1obj = new DEROctetString(obj);
        } else if (ASN1_Format == T61STRING) {
            asn1obj = new DERT61String(obj);
        } else if (ASN1_Format == UNIVERSALSTRING) {
            asn1obj = new DERUniversalString(obj);
        } else if (ASN1_Format == VISIBLESTRING) {
            asn1obj = new DERVisibleString(obj);
        }

        if (asn1obj == null) {
            throw new PKIException("850504", "扩展域的数据类型在该方法中不支持");
        } else {
            return asn1obj;
        }

    }

    /**
     * The per-OID vector is created on first use and appended to afterwards. Conversion happens
     * before the put, so a failed conversion never leaves an empty vector in the map.
     */
    private void addAttributes(DERObjectIdentifier key, Object obj,
            short ASN1_Format) throws PKIException {
        // The lookup depends on DERObjectIdentifier's value-based equals and hashCode, so two
        // separate objects built from the same OID string share one entry.
        if (AttrMap.containsKey(key)) {
            ASN1EncodableVector attValue = (ASN1EncodableVector) AttrMap
                    .get(key);
            attValue.add(TypeConversion(obj, ASN1_Format));
        } else {
            ASN1EncodableVector attValue = new ASN1EncodableVector();
            attValue.add(TypeConversion(obj, ASN1_Format));
            AttrMap.put(key, attValue);
        }

    }

    /**
     * Same map handling as the Object overload. A byte[] argument reaches this overload because
     * Java picks the most specific parameter type.
     */
    private void addAttributes(DERObjectIdentifier key, byte[] obj,
            short ASN1_Format) throws PKIException {
        if (AttrMap.containsKey(key)) {
            ASN1EncodableVector attValue = (ASN1EncodableVector) AttrMap
                    .get(key);
            attValue.add(TypeConversion(obj, ASN1_Format));
        } else {
            ASN1EncodableVector attValue = new ASN1EncodableVector();
            attValue.add(TypeConversion(obj, ASN1_Format));
            AttrMap.put(key, attValue);
        }

    }

    public void addSubjectDirectoryAttribute(String oid, Boolean value)
            throws PKIException {
        if (!isHaveAttribute) {
            isHaveAttribute = true;
        }
        // The format argument is NONE because Boolean conversion ignores it; Integer works the
        // same way below.
        addAttributes(new DERObjectIdentifier(oid), value, NONE);
    }

    public void addSubjectDirectoryAttribute(String oid, Integer value)
            throws PKIException {
        if (!isHaveAttribute) {
            isHaveAttribute = true;
        }
        addAttributes(new DERObjectIdentifier(oid), value, NONE);
    }

    /**
     * asn1type chooses the string type, for example IA5STRING or UTF8STRING. A type that the
     * String conversion does not support throws 850504.
     */
    public void addSubjectDirectoryAttribute(String oid, String value,
            short asn1type) throws PKIException {
        if (!isHaveAttribute) {
            isHaveAttribute = true;
        }
        addAttributes(new DERObjectIdentifier(oid), value, asn1type);
    }

    /**
     * asn1type must be UTCTIME or GENERALIZEDTIME.
     */
    public void addSubjectDirectoryAttribute(String oid, Date value,
            short asn1type) throws PKIException {
        if (!isHaveAttribute) {
            isHaveAttribute = true;
        }
        addAttributes(new DERObjectIdentifier(oid), value, asn1type);
    }

    /**
     * This overload is the only route to BITSTRING, OCTETSTRING and UNIVERSALSTRING.
     */
    public void addSubjectDirectoryAttribute(String oid, byte[] value,
            short asn1type) throws PKIException {
        if (!isHaveAttribute) {
            isHaveAttribute = true;
        }
        addAttributes(new DERObjectIdentifier(oid), value, asn1type);
    }

    public byte[] encode() throws PKIException {

        if (!isHaveAttribute) {
            throw new PKIException("850503", "扩展域的数据项为空");
        } else {
            ASN1SequenceExt SetVector = new ASN1SequenceExt();

            // 取映射中OID和值
            Iterator it = AttrMap.values().iterator();
            // values() and keySet() of the same unchanged HashMap iterate in the same order, so
            // the n-th value belongs to the n-th key. Attribute order follows the hash order, not
            // the order of the add calls.
            Iterator it1 = AttrMap.keySet().iterator();
            while (it1.hasNext()) {
                ASN1SequenceExt attributeVector = new ASN1SequenceExt();
                // 向序列中添加OID
                DERObjectIdentifier key = (DERObjectIdentifier) it1.next();
                attributeVector.addObject(key);

                // 取attribute中的值
                ASN1EncodableVector Vector = (ASN1EncodableVector) it.next();
                // All values added under one OID go into a single SET. DER encoding of a SET
                // orders its elements, so values may come out in a different order from the order
                // they were added.
                attributeVector.addObject(new DERSet(Vector));
                SetVector.addObject(attributeVector);
            }

            SubjectDirectoryAttributes subjectDirAttr = new SubjectDirectoryAttributes(
                    SetVector);
            // The octet string is only a holder, and getOctets() returns the DER of the
            // SubjectDirectoryAttributes structure.
            DEROctetString dos = new DEROctetString(subjectDirAttr.getDERObject());
            return dos.getOctets();
        }

    }

    public boolean getCritical() {
        return this.critical;
    }

    public String getOID() {

        return OID;

    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

}
