/*
 * Parses a certificate-policies value into one PolicyInformationExt per element and keeps them in
 * order. On encode it rebuilds the SEQUENCE from each item's own sequence form.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.util.Vector;

/**
 * 证书策略扩展域：PolicyInformation 的序列，每项为一个 PolicyInformationExt
 */
public class CertificatePoliciesExt extends AbstractStandardExtension {

    private Vector policyInformations = new Vector();

    /**
     * 从给定的扩展域值创建证书策略扩展域对象
     */
    public CertificatePoliciesExt(ASN1Sequence value) {
        // The critical flag stays at its default of false, because the policies sequence does not
        // include it.
        this.OID = X509Extensions.CertificatePolicies.getId();
        for (int i = 0; i < value.size(); i++) {
            // Each element is cast to ASN1Sequence, so an element that is not a sequence throws
            // ClassCastException.
            policyInformations.add(new PolicyInformationExt((ASN1Sequence) value.getObjectAt(i)));
        }
    }

    public int getPolicyInformationCount() {
        return policyInformations.size();
    }

    /**
     * @param index 索引值,从0开始算起
     */
    public PolicyInformationExt getPolicyInformation(int index) {
        // An index outside 0 to count-1 throws from Vector.get.
        return (PolicyInformationExt) policyInformations.get(index);
    }

    /**
     * 按ASN.1 DER格式编码
     */
    public byte[] encode() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < policyInformations.size(); i++) {
            v.add(((PolicyInformationExt) policyInformations.get(i)).getSeqPolicyInformation());
        }
        // There is no emptiness check here: zero policies encode as an empty SEQUENCE, whereas
        // GeneralNamesExt refuses an empty list.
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
