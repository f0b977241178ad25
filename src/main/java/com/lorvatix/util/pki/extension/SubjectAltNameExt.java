/*
 * Builds the subject alternative name extension. Each name is handed to addGeneralName in the
 * GeneralNamesExt superclass, and this class only maps its own type codes onto that call and fixes
 * the OID.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.GeneralName;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

public class SubjectAltNameExt extends GeneralNamesExt {
    /**
     * The three codes are string forms of the GeneralName tag numbers for dNSName (2),
     * directoryName (4) and uniformResourceIdentifier (6).
     */
    public static final String DNS_TYPE_NAME = "2";

    public static final String DN_TYPE_NAME = "4";

    public static final String URI_TYPE_NAME = "6";

    public SubjectAltNameExt() {
        this.OID = X509Extensions.SubjectAlternativeName.getId();

    }

    /**
     * The parsed names go to the superclass; only the OID is set here.
     */
    public SubjectAltNameExt(ASN1Sequence incomes) {
        super(incomes);
        this.OID = X509Extensions.SubjectAlternativeName.getId();

    }

    /**
     * 添加一个主体的名称类型
     * 
     * @param type
     *            名称类型，支持DNS_TYPE_NAME、URI_TYPE_NAME和DN_TYPE_NAME型，
     * @param names
     *            主体名称
     * @throws PKIException
     */
    public void setName(String type, String names) throws PKIException {

        // type must not be null, because equals is called on it. A code other than the three
        // constants adds nothing and does not throw.
        if (type.equals(DNS_TYPE_NAME)) {
            addGeneralName(GeneralName.dNSName, names);

        } else if (type.equals(URI_TYPE_NAME)) {
            addGeneralName(GeneralName.uniformResourceIdentifier, names);

        } else if (type.equals(DN_TYPE_NAME)) {
            addGeneralName(GeneralName.directoryName, names);

        }
    }

    /**
     * 添加一个other类型的主体名称 目前支持如下OID：1.3.6.1.4.1.311.20.2.3 和
     * 1.3.6.1.4.1.311.25.1
     * 
     * @param OID
     *            名称类型
     * @param value
     *            名称
     * @throws PKIException
     */
    public void setOtherName(String OID, String value) throws PKIException {

        if (OID.equals("1.3.6.1.4.1.311.20.2.3")) {
            // Codes 100 and 101 are passed to addGeneralName where a GeneralName tag would go. Any
            // OID other than these two adds nothing.
            addGeneralName(100, value);

        } else if (OID.equals("1.3.6.1.4.1.311.25.1")) {
            addGeneralName(101, value);

        }
    }

}
