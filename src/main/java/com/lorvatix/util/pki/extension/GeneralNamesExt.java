/*
 * Keeps an ordered list of Bouncy Castle GeneralName objects. The list is filled either by parsing
 * an existing GeneralNames value or by addGeneralName with a numeric type and text. The types map
 * to DNS name, directory name, URI and two otherName forms keyed by fixed OIDs, and getNameType
 * and getName reverse that mapping when reading. This class never assigns the OID, so subclasses
 * supply it.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Hex;

import java.util.Vector;

/**
 * 通用名称序列(GeneralNames)扩展域的基类，如主体替换名和颁发者替换名。
 * 名称类型为通用名称的标记号：2 DNS名称、4 目录名称(DN)、6 URI；
 * 另有两种other名称：100 为 1.3.6.1.4.1.311.20.2.3（用户主体名，UTF8String），
 * 101 为 1.3.6.1.4.1.311.25.1（GUID，值为十六进制文本，编码为OCTET STRING）。
 */
public class GeneralNamesExt extends AbstractStandardExtension {

    /** other名称：用户主体名 */
    public static final String UPN_OID = "1.3.6.1.4.1.311.20.2.3";

    /** other名称：GUID */
    public static final String GUID_OID = "1.3.6.1.4.1.311.25.1";

    private Vector generalNames = new Vector();

    public GeneralNamesExt() {
        this.critical = false;
    }

    /**
     * 从给定的扩展域值创建对象
     */
    public GeneralNamesExt(ASN1Sequence generalNames) {
        // The names keep their original order. The critical flag stays at its default of false.
        GeneralName[] names = GeneralNames.getInstance(generalNames).getNames();
        for (int i = 0; i < names.length; i++) {
            this.generalNames.add(names[i]);
        }
    }

    /**
     * 添加一个名称
     *
     * @param tag   名称类型 2、4、6、100 或 101
     * @param value 名称
     * @throws PKIException 名称类型不支持
     */
    protected void addGeneralName(int tag, String value) throws PKIException {
        GeneralName name;
        switch (tag) {
        // DNS and URI names share one path: each is an IA5String under its own tag number.
        case GeneralName.dNSName:
        case GeneralName.uniformResourceIdentifier:
            name = new GeneralName(tag, new DERIA5String(value));
            break;
        case GeneralName.directoryName:
            // X509Name parses the DN text, and the constructor supplies the directoryName tag.
            name = new GeneralName(new X509Name(value));
            break;
        case 100:
            // The text is stored as a UTF8String under the user-principal-name OID.
            name = otherName(UPN_OID, new DERUTF8String(value));
            break;
        case 101:
            // The value must be hex text. For example, "0a1b" decodes to the bytes 0x0A 0x1B
            // inside an OCTET STRING, and text that is not hex fails in Hex.decode.
            name = otherName(GUID_OID, new DEROctetString(Hex.decode(value)));
            break;
        default:
            // Other tag numbers, such as 1 or 7, are refused here, even though getNameType can
            // report them for parsed names.
            throw new PKIException("850504", "扩展域的数据类型在该方法中不支持");
        }
        generalNames.add(name);
    }

    /**
     * Builds SEQUENCE { type OID, [0] value }. The tag is explicit (true), so the value keeps its
     * own tag inside [0].
     */
    private GeneralName otherName(String oid, org.bouncycastle.asn1.ASN1Encodable value) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERObjectIdentifier(oid));
        v.add(new DERTaggedObject(true, 0, value));
        return new GeneralName(GeneralName.otherName, new DERSequence(v));
    }

    /**
     * @return 名称个数
     */
    public int getNameCount() {
        return generalNames.size();
    }

    /**
     * @param index 索引值,从0开始算起
     * @return 名称类型，与 addGeneralName 的类型相同（other名称为100或101，其他other名称为0）
     */
    public int getNameType(int index) {
        GeneralName name = (GeneralName) generalNames.get(index);
        // A name that is not an otherName reports its tag number; for example, a DNS name reports
        // 2.
        if (name.getTagNo() != GeneralName.otherName) {
            return name.getTagNo();
        }
        // The first element of an otherName body is its type OID.
        String oid = DERObjectIdentifier.getInstance(((ASN1Sequence) name.getName()).getObjectAt(0)).getId();
        // An unknown otherName OID reports 0, which is also the otherName tag number.
        return oid.equals(UPN_OID) ? 100 : oid.equals(GUID_OID) ? 101 : 0;
    }

    /**
     * @param index 索引值,从0开始算起
     * @return 名称的文本；GUID为十六进制文本
     */
    public String getName(int index) {
        GeneralName name = (GeneralName) generalNames.get(index);
        if (name.getTagNo() != GeneralName.otherName) {
            return NameConstraintsExt.GeneralNameToString(name);
        }
        ASN1TaggedObject value = (ASN1TaggedObject) ((ASN1Sequence) name.getName()).getObjectAt(1);
        // The choice depends on the inner value's type, not on the OID. Any OCTET STRING becomes
        // lowercase hex, for example 0x0A 0x1B gives "0a1b". Every other value is read as a
        // UTF8String.
        if (value.getObject() instanceof DEROctetString) {
            return new String(Hex.encode(((DEROctetString) value.getObject()).getOctets()));
        }
        return DERUTF8String.getInstance(value.getObject()).getString();
    }

    /**
     * 按ASN.1 DER格式编码，没有名称时抛出异常
     */
    public byte[] encode() throws PKIException {
        if (generalNames.size() == 0) {
            throw new PKIException("850503", "扩展域的数据项为空");
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < generalNames.size(); i++) {
            v.add((GeneralName) generalNames.get(i));
        }
        // Returns the DER bytes of the SEQUENCE, which are the content of the extension's OCTET
        // STRING.
        return new DEROctetString(new DERSequence(v).getDERObject()).getOctets();
    }

    public boolean getCritical() {
        return this.critical;
    }

    public String getOID() {
        return this.OID;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }
}
