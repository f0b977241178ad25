/*
 * Holds one custom extension as a type label plus the value in text form, and converts between
 * that text and DER. The DERObject constructor turns a parsed value into text according to the
 * label. encode() does the reverse, rebuilding a DER object of the labelled type from the text and
 * returning its bytes. Before encode() can work on an instance made with the no-argument
 * constructor, setEncoding and setExtensionValue must be called, and setOID must be called if the
 * OID is needed. The critical flag and OID are fields of the superclass.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.util.encoders.Base64;

import java.math.BigInteger;

public class SelfDefExtension extends AbstractSelfDefExtension {
    /**
     * Type label: "Boolean", "IA5 String", "Integer", "Printable String", "User Defined" or "UTF-8
     * String". Both the DER constructor and encode() switch on these exact, case-sensitive
     * strings.
     */
    private String encoding = null;

    /**
     * Text form of the value: "true" or "false" for Boolean, decimal digits for Integer, Base64
     * for User Defined, and the string itself for the three string types.
     */
    private String extensionValue = null;



    /**
     * Leaves encoding and value null, so encode() throws 850500 until setEncoding has been called.
     */
    public SelfDefExtension() {
        this.critical = false;
    }

    /**
     * The value must be the DER class that matches type, or the cast throws ClassCastException. A
     * null or unknown type leaves the value null. type is kept as the encoding.
     */
    public SelfDefExtension(DERObject value, String type) {
        this.encoding = type;
        if (type == null) {
            this.extensionValue = null;
        } else if (type.equals("Boolean")) {
            if (((DERBoolean) value).isTrue()) {
                this.extensionValue = "true";
            } else {
                this.extensionValue = "false";
            }

        } else if (type.equals("IA5 String")) {
            this.extensionValue = ((DERIA5String) value).getString();

        } else if (type.equals("Integer")) {
            // Example: an INTEGER holding 300 is stored as the text "300", which encode() later
            // parses back with new BigInteger.
            this.extensionValue = String.valueOf(((DERInteger) value)
                    .getValue().longValue());

        } else if (type.equals("Printable String")) {
            this.extensionValue = ((DERPrintableString) value).getString();

        } else if (type.equals("User Defined")) {
            // Base64 lets arbitrary octets sit in a String. For example, the bytes 0x01 0x02
            // become "AQI=", and encode() decodes them back.
            this.extensionValue = new String(Base64
                    .encode(((DEROctetString) value).getOctets()));

        } else if (type.equals("UTF-8 String")) {
            this.extensionValue = ((DERUTF8String) value).getString();

        } else {
            this.extensionValue = null;
        }

    }

    /**
     * Returns the DER bytes of the value itself. The OCTET STRING is built only so that
     * getOctets() can hand back those bytes. setEncoding rejects null and empty strings, so the
     * null check here only catches an encoding that was never set or a null parsed type.
     */
    public byte[] encode() throws PKIException {
        byte[] encoded;

        // 检查,有没有编码类型
        if (encoding == null) {
            throw new PKIException("850500", "自定义扩展域编码类型为空");
        }

        // 根据编码构建extensionValue
        if (encoding.equals("Boolean")) {
            // Boolean.valueOf returns true only for "true" in any letter case, so text such as
            // "yes" or "1" encodes as FALSE.
            DERBoolean asnder = new DERBoolean(Boolean.valueOf(extensionValue)
                    .booleanValue());
            DEROctetString os = new DEROctetString(asnder.getDERObject());
            encoded = os.getOctets();

        } else if (encoding.equals("IA5 String")) {
            DERIA5String asnder = new DERIA5String(extensionValue);
            DEROctetString os = new DEROctetString(asnder.getDERObject());
            encoded = os.getOctets();

        } else if (encoding.equals("Integer")) {
            // The text must be a decimal number; anything else makes the BigInteger constructor
            // throw NumberFormatException.
            DERInteger asnder = new DERInteger(new BigInteger(extensionValue));
            DEROctetString os = new DEROctetString(asnder.getDERObject());
            encoded = os.getOctets();

        } else if (encoding.equals("Printable String")) {
            DERPrintableString asnder = new DERPrintableString(extensionValue);
            DEROctetString os = new DEROctetString(asnder.getDERObject());
            encoded = os.getOctets();

        } else if (encoding.equals("User Defined")) {
            // This branch returns the decoded bytes as they are, with no DER tag or length in
            // front of them, unlike the other branches.
            DEROctetString os = new DEROctetString(Base64
                    .decode(extensionValue));
            encoded = os.getOctets();

        } else if (encoding.equals("UTF-8 String")) {
            DERUTF8String asnder = new DERUTF8String(extensionValue);
            DEROctetString os = new DEROctetString(asnder.getDERObject());
            encoded = os.getOctets();
        } else {
            // Reached by any label outside the six, including case variants such as "boolean".
            throw new PKIException("850501", "自定义扩展域编码类型不支持");
        }

        return encoded;
    }

    public boolean getCritical() {
        return this.critical;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public String getExtensionValue() {
        return this.extensionValue;
    }

    public String getOID() {
        return this.OID;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public void setEncoding(String encoding) throws PKIException {
        // Only null and empty are rejected here. An unknown label is accepted and fails later in
        // encode() with 850501.
        if (encoding == null || encoding.equals("")) {
            throw new PKIException("8505850524", "构造自定义扩展域失败,编码类型不能为空");
        }
        this.encoding = encoding;
    }

    public void setExtensionValue(String value) throws PKIException {
        if (value == null || value.equals("")) {
            throw new PKIException("8505850525", "构造自定义扩展域失败,扩展域值不能为空");
        }
        this.extensionValue = value;
    }

    public void setOID(String oid) throws PKIException {
        if (oid == null || oid.equals("")) {
            throw new PKIException("8505850513", "构造自定义扩展域失败，扩展域OID不能为空");
        }
        this.OID = oid;
    }
}
