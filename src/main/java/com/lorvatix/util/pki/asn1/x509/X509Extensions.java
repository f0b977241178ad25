/*
 * Extends Bouncy Castle's extension collection with object identifiers that the toolkit uses. Five
 * are new identifiers under the 1.2.156.10260.4.1 arc for personal and company numbers. Three are
 * aliases of identifiers that already exist in the library. The constructor passes the
 * OID-to-extension table to the library class unchanged.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;

import java.util.Hashtable;

/**
 * X.509扩展域集合，另加本工具包用到的扩展域标识符（含五个中国证书扩展域）
 */
public class X509Extensions extends org.bouncycastle.asn1.x509.X509Extensions {

    /** 个人身份标识码 */
    public static final ASN1ObjectIdentifier IdentifyCode = new ASN1ObjectIdentifier("1.2.156.10260.4.1.1");

    /** 个人社会保险号 */
    public static final ASN1ObjectIdentifier InsuranceNumber = new ASN1ObjectIdentifier("1.2.156.10260.4.1.2");

    /** 企业工商注册号 */
    public static final ASN1ObjectIdentifier ICRegistrationNumber = new ASN1ObjectIdentifier("1.2.156.10260.4.1.3");

    /** 企业组织机构代码 */
    public static final ASN1ObjectIdentifier OrganizationCode = new ASN1ObjectIdentifier("1.2.156.10260.4.1.4");

    /** 企业税号 */
    public static final ASN1ObjectIdentifier TaxationNumber = new ASN1ObjectIdentifier("1.2.156.10260.4.1.5");

    /** Netscape证书类型 */
    public static final ASN1ObjectIdentifier NetscapeCertType = MiscObjectIdentifiers.netscapeCertType;

    /** OCSP不检查 */
    public static final ASN1ObjectIdentifier OCSPNoCheck = OCSPObjectIdentifiers.id_pkix_ocsp_nocheck;

    /** 主体信息访问 */
    public static final ASN1ObjectIdentifier SubjectInformationAccess = SubjectInfoAccess;

    /**
     * @param extensions DERObjectIdentifier -> X509Extension
     */
    public X509Extensions(Hashtable extensions) {
        // The Bouncy Castle superclass handles storing and checking the entries; this class only
        // adds the constants.
        super(extensions);
    }
}
