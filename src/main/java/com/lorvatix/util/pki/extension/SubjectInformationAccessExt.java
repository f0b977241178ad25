/*
 * Keeps a list of access descriptions, each holding an access method OID, a location as text and a
 * number for the location type. The list is filled by addAccessDescription or by the parsing
 * constructor. encode() rebuilds a GeneralName from each entry's text and type number, pairs it
 * with the method OID, and emits the DER SEQUENCE of these pairs as the value bytes.
 * getAccessDescription hands the list out as an array.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import com.lorvatix.util.pki.asn1.x509.GeneralName;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;

import java.util.Vector;

/**
 * 创建主体信息访问扩展域<br>
 * 此扩展域指出了能够获得主体相关信息的位置和类型。<br>
 * 类型是ASN.1:AccessDescription 形式。<br>
 */
public class SubjectInformationAccessExt extends AbstractStandardExtension {

    /**
     * 主体信息访问位置名称的类型为URI。
     */
    public static final int URI_TYPE_NAME = 6;

    /**
     * 主体信息访问位置名称的类型为DN。
     */
    public static final int DN_TYPE_NAME = 4;

    /**
     * 主体信息访问位置名称的类型为RFC822。
     */
    public static final int RFC822_TYPE_NAME = 1;

    /**
     * 主体信息访问位置名称的类型为DNSName。
     */
    public static final int DNSNAME_TYPE_NAME = 2;

    /**
     * 主体信息访问位置名称的类型为Ipaddress。
     */
    public static final int IPADDRESS_TYPE_NAME = 7;

    /**
     * 主体信息类型和位置的列表。
     */
    private Vector accessDescriptionExts = null;

    /**
     * 构造 SubjectInformationAccessExt 的实例
     * 创建一个主体信息访问扩展域，关键字为false。
     */
    public SubjectInformationAccessExt() {
        this.OID = X509Extensions.SubjectInformationAccess.getId();
        this.critical = false;
        this.accessDescriptionExts = new Vector();
    }

    /**
     * 构造 SubjectInformationAccessExt 的实例
     * 从给定的扩展域值创建一个主体信息访问扩展域对象。
     * @param value
     */
    public SubjectInformationAccessExt(ASN1Sequence value) {
        // critical is not assigned on this parsing path.
        this.OID = X509Extensions.SubjectInformationAccess.getId();
        this.accessDescriptionExts = new Vector();
        int size = value.size();
        for (int i = 0; i < size; i++) {
            // Each element must be a SEQUENCE whose first item is an OID and whose second is a
            // tagged GeneralName; any other shape throws ClassCastException.
            ASN1Sequence sequence = (ASN1Sequence) value.getObjectAt(i);
            DERObjectIdentifier oid = (DERObjectIdentifier) sequence.getObjectAt(0);
            AccessDescriptionExt ade = new AccessDescriptionExt();
            ade.setAccessMethod(oid.getId());
            // The location is stored as text and its tag number as the type, so that encode() can
            // rebuild a GeneralName from these two values for the five listed tags.
            String gn = GeneralName.GeneralNameToString((ASN1TaggedObject) sequence.getObjectAt(1));
            ade.setAccessLocation(gn);
            ade.setAccessLocationType(((ASN1TaggedObject) sequence.getObjectAt(1)).getTagNo());
            this.accessDescriptionExts.add(ade);
        }
    }

    /**
     * 向扩展域中添加一个主体访问信息。
     * @param ade 主体访问信息。
     */
    public void addAccessDescription(AccessDescriptionExt ade) {
        this.accessDescriptionExts.add(ade);
    }

    /**
     * 将扩展域数据项按ASN.1编码规范编码
     */
    public byte[] encode() {
        ASN1EncodableVector vec = new ASN1EncodableVector();
        AccessDescriptionExt ade;
        DERObjectIdentifier ID;
        GeneralName GN = null;
        // getAccessLocationType() must be one of the *_TYPE_NAME constants, and that number is
        // also used as the GeneralName tag. The IA5 forms take the text's bytes from getBytes() in
        // the platform default charset; an IP address is given as text ("192.168.0.1", optionally
        // with "/mask") and encoded as its address octets.
        for (int i = 0; i < this.accessDescriptionExts.size(); i++) {
            ade = (AccessDescriptionExt) accessDescriptionExts.get(i);
            ID = new DERObjectIdentifier(ade.getAccessMethod());
            if (ade.getAccessLocationType() == URI_TYPE_NAME) {
                DERIA5String IA5 = new DERIA5String(ade.
                        getAccessLocation().getBytes());
                GN = new GeneralName(IA5, GeneralName.uniformResourceIdentifier);
            } else if (ade.getAccessLocationType() == DN_TYPE_NAME) {
                GN
                        = new GeneralName(
                                new X509Name(
                                        ade.getAccessLocation()));
            } else if (ade.getAccessLocationType() == RFC822_TYPE_NAME) {
                DERIA5String IA5 = new DERIA5String(ade.
                        getAccessLocation().getBytes());
                GN = new GeneralName(IA5, GeneralName.rfc822Name);
            } else if (ade.getAccessLocationType() == IPADDRESS_TYPE_NAME) {
                GN = new GeneralName(GeneralName.iPAddress, ade.getAccessLocation());
            } else if (ade.getAccessLocationType() == DNSNAME_TYPE_NAME) {
                DERIA5String IA5 = new DERIA5String(ade.
                        getAccessLocation().getBytes());
                GN = new GeneralName(IA5, GeneralName.dNSName);
            } else {
                // Any other type number, such as 0, 3 or 8, reaches this branch, and null is then
                // passed as the location.
                GN = null;
            }
            AccessDescription accessDesc = new AccessDescription(ID, GN);
            vec.add(accessDesc);
        }
        // The AuthorityInformationAccess class serves only as a container for the SEQUENCE OF
        // AccessDescription. The OID reported for the extension is still this.OID.
        AuthorityInformationAccess aia = new AuthorityInformationAccess(new DERSequence(vec));
        DEROctetString dos = new DEROctetString(aia.getDERObject());
        return dos.getOctets();
    }

    /**
     * 获得包含信息访问扩展域中主体的访问信息的数组
     * @return 主体访问的信息。
     */
    public AccessDescriptionExt[] getAccessDescription() {
        // toArray fills this presized array in the order the entries were added. The array is new,
        // but its elements are the same objects the list holds, so changes to them affect later
        // encode() calls.
        AccessDescriptionExt[] adexts = new AccessDescriptionExt[this.
                accessDescriptionExts.size()];
        return (AccessDescriptionExt[]) this.accessDescriptionExts.toArray(adexts);
    }

    /**
     * 得到关键字；
     */
    public boolean getCritical() {
        return this.critical;
    }

    /**
     * 得到扩展域的OID
     */
    public String getOID() {
        return this.OID;
    }

    /**
     * 设置关键字
     */
    public void setCritical(boolean criticalPara) {
        this.critical = criticalPara;
    }

}
