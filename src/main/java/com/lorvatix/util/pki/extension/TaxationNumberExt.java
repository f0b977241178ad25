/*
 * Holds a taxpayer identification number as a string and encodes it through TaxationNumeber as the
 * value of the taxation-number extension. The number can come from a parsed DER PrintableString,
 * from a constructor argument or from SetTaxationNumber. encode() refuses with 850503 while it is
 * null.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import com.lorvatix.util.pki.asn1.x509.TaxationNumeber;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/*
 * 本扩展域包来描述证书中的纳税人标识号。
 */
public class TaxationNumberExt extends AbstractStandardExtension {

    /**
     * 存储证书中的纳税人标识号
     */
    private String taxationnumber = null;

    /**
     * 默认构造函数，关键字置为false。
     */
    public TaxationNumberExt() {
        this.OID = X509Extensions.TaxationNumber.getId();
        this.critical = false;
    }

    /**
     * 通过解析纳税人扩展域，最终得到纳税人的标识号。
     * 
     * @param value
     *            纳税人扩展域的值
     */
    public TaxationNumberExt(DERPrintableString value) {
        // Parsing path: critical is not assigned here, only the OID and the number.
        this.OID = X509Extensions.TaxationNumber.getId();
        this.taxationnumber = value.getString();
    }

    /**
     * 另一个构造函数，方法里面关键字置为false。
     * 
     * @param value
     *            纳税人标识号。
     */
    public TaxationNumberExt(String value) {
        // A null value is accepted here; the check happens in encode().
        this.OID = X509Extensions.TaxationNumber.getId();
        this.critical = false;
        this.taxationnumber = value;
    }

    /**
     * 纳税人扩展域中包含的纳税人标识号，用字符串表示。
     * 
     * @return 纳税人标识号。
     */
    public String GetTaxationNumber() {
        return this.taxationnumber;
    }

    /**
     * 设定证书中包含的纳税人标识号。
     * 
     * @param tn
     *            纳税人标识号。
     */
    public void SetTaxationNumber(String tn) {
        // No check is made here, so setting null makes the next encode() throw 850503. An empty
        // string is not rejected.
        this.taxationnumber = tn;
    }

    /**
     * 以ASN.1 DER格式编码<br>
     * 得到扩展域数据项编码的数组，纳税人标识号为空时抛出异常
     */
    public byte[] encode() throws PKIException {
        if (taxationnumber == null) {
            throw new PKIException("850503", "扩展域的数据项为空");
        }
        // The returned bytes are the DER of the TaxationNumeber object; the octet string only
        // serves to hand them back through getOctets().
        TaxationNumeber tn = new TaxationNumeber(this.taxationnumber);
        DEROctetString dos = new DEROctetString(tn.getDERObject());

        return dos.getOctets();
    }

    /**
     * 得到扩展域关键字。
     * 
     * @return 关键字。
     */
    public boolean getCritical() {
        return this.critical;
    }

    /**
     * 得到扩展域的OID。
     * 
     * @return 该扩展域的OID值。
     */
    public String getOID() {
        return this.OID;
    }

    /**
     * 设为关键字
     * 
     * @param value
     *            关键字为TRUE;非关键字为FALSE。
     */
    public void setCritical(boolean value) {
        this.critical = value;
    }

}
