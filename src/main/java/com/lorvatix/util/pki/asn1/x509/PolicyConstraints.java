/*
 * Encodes the X.509 policy-constraints value, in which each of the two skip-certificate counts
 * that is non-null becomes a context-tagged INTEGER inside a SEQUENCE.
 */
package com.lorvatix.util.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * PolicyConstraints ::= SEQUENCE {
 *     requireExplicitPolicy [0] SkipCerts OPTIONAL,
 *     inhibitPolicyMapping  [1] SkipCerts OPTIONAL }
 */
public class PolicyConstraints extends ASN1Encodable {

    private DERInteger requireExplicitPolicy = null;

    private DERInteger inhibitPolicyMapping = null;

    /**
     * @param requireExplicitPolicy 可为null，此时不编码
     * @param inhibitPolicyMapping  可为null，此时不编码
     */
    public PolicyConstraints(DERInteger requireExplicitPolicy, DERInteger inhibitPolicyMapping) {
        this.requireExplicitPolicy = requireExplicitPolicy;
        this.inhibitPolicyMapping = inhibitPolicyMapping;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The tags are implicit (false), so the context tag replaces the INTEGER tag. The fields
        // are added in the order [0] then [1], which is the order the SEQUENCE definition gives.
        if (requireExplicitPolicy != null) {
            v.add(new DERTaggedObject(false, 0, requireExplicitPolicy));
        }
        if (inhibitPolicyMapping != null) {
            v.add(new DERTaggedObject(false, 1, inhibitPolicyMapping));
        }
        // If both counts are null the result is an empty SEQUENCE; this does not raise an error.
        return new DERSequence(v);
    }
}
