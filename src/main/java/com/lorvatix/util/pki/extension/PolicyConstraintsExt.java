/*
 * Builds or reads the X.509 policy-constraints extension, holding requireExplicitPolicy and
 * inhibitPolicyMapping as integers where -1 marks a value that is absent. One constructor takes
 * both values directly. The other reads them from a parsed SEQUENCE of implicitly tagged [0] and
 * [1] integers. encode turns each non-negative value into a DERInteger, passes null for each
 * negative one, and returns the DER of the PolicyConstraints structure built from them.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.x509.PolicyConstraints;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * <p>
 * PolicyConstraints
 * </p>
 */
public class PolicyConstraintsExt extends AbstractStandardExtension {
	
	/**
	 * -1 remains when the parsed sequence has no element with the matching tag, and the getters
	 * then return -1.
	 */
	private int requireExplicitPolicy = -1;
	private int inhibitPolicyMapping = -1;

	/**
	 * <p>
	 * Constructor for PolicyConstraintsExt.
	 * </p>
	 * 
	 * @param requireExplicitPolicy
	 *            传入RequireExplicitPolicy值
	 * @param inhibitPolicyMapping
	 *            传入InhibitPolicyMapping值
	 */
	public PolicyConstraintsExt(int requireExplicitPolicy,
						 int inhibitPolicyMapping) {
		this.OID = X509Extensions.PolicyConstraints.getId();
		critical = false;
		this.requireExplicitPolicy = requireExplicitPolicy;
		this.inhibitPolicyMapping = inhibitPolicyMapping;
	}

	/**
	 * <p>
	 * 构造器
	 * </p>
	 * 
	 * @param extradata
	 *            ASN1Sequence数据
	 */
	public PolicyConstraintsExt(ASN1Sequence extradata) {
		this.OID = X509Extensions.PolicyConstraints.getId();
		ASN1TaggedObject asn1obj;
		for (int ai = 0; ai < extradata.size(); ai++) {
			// Every element must be an ASN1TaggedObject, or the cast throws.
			asn1obj = (ASN1TaggedObject) extradata.getObjectAt(ai);
			switch (asn1obj.getTagNo()) {
			case 0:
				// false reads the tag implicitly; intValue cuts values too large for an int.
				this.requireExplicitPolicy = DERInteger.getInstance(
						asn1obj, false).getValue().intValue();
				break;
			case 1:
				this.inhibitPolicyMapping = DERInteger.getInstance(
						asn1obj, false).getValue().intValue();
				break;
			default:
				// Only tags 0 and 1 are accepted, so any other tag stops parsing with an
				// exception.
				throw new IllegalArgumentException("illegal tag");
			}
		}
	}

	/**
	 * <p>
	 * encode
	 * </p>
	 * 
	 * @return byte[]
	 */
	public byte[] encode() {
		// Any negative value, not just -1, becomes null. For example, (0, -1) passes a DERInteger
		// 0 and a null.
		DERInteger requireExplicitPolicy2 = this.requireExplicitPolicy >= 0 ? new DERInteger(
				this.requireExplicitPolicy)
				: null;
		DERInteger inhibitPolicyMapping2 = this.inhibitPolicyMapping >= 0 ? new DERInteger(
				this.inhibitPolicyMapping)
				: null;
		PolicyConstraints policyConstraints = new PolicyConstraints(
				requireExplicitPolicy2, inhibitPolicyMapping2);
		DEROctetString deros = new DEROctetString(policyConstraints
				.getDERObject());
		return deros.getOctets();
	}

	/**
	 * <p>
	 * getCritical
	 * </p>
	 * 
	 * @return boolean
	 */
	public boolean getCritical() {
		return this.critical;
	}

	/**
	 * <p>
	 * getInhibitPolicyMapping
	 * </p>
	 * 
	 * @return int
	 */
	public int getInhibitPolicyMapping() {
		return this.inhibitPolicyMapping;
	}

	/**
	 * <p>
	 * getOID
	 * </p>
	 * 
	 * @return String
	 */
	public String getOID() {
		return this.OID;
	}

	/**
	 * <p>
	 * getRequireExplicitPolicy
	 * </p>
	 * 
	 * @return int
	 */
	public int getRequireExplicitPolicy() {
		return this.requireExplicitPolicy;
	}

	/**
	 * <p>
	 * setCritical
	 * </p>
	 * 
	 * @param critical
	 *            传入是否为关键数据项
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}
}
