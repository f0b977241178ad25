/*
 * Reuses the subject-information-access parsing for the authority variant and changes only the
 * OID.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * 机构信息访问扩展域。语法与主体信息访问扩展域相同（SEQUENCE OF AccessDescription），只有OID不同。
 */
public class AuthorityInformationAccessExt extends SubjectInformationAccessExt {

    /**
     * 从给定的扩展域值创建一个机构信息访问扩展域对象。
     */
    public AuthorityInformationAccessExt(ASN1Sequence value) {
        super(value);
        // The OID is assigned after super, so it replaces whatever OID the parent constructor
        // stored.
        this.OID = X509Extensions.AuthorityInfoAccess.getId();
    }
}
