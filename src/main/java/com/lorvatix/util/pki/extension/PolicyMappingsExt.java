package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyMappings;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.util.Hashtable;

/**
 * <p>
 * PolicyMappings
 * </p>
 */
public class PolicyMappingsExt extends AbstractStandardExtension {
	
	/**
	 * Keyed by issuer policy, so adding the same issuer again replaces its subject policy. As with
	 * any Hashtable, null keys or values throw NullPointerException.
	 */
	private Hashtable mappings = null;
	private ASN1Sequence seq = null;

	/**
	 * <p>
	 * 构造器
	 * </p>
	 */
	public PolicyMappingsExt() {
		OID = X509Extensions.PolicyMappings.getId();
		critical = false;
		mappings = new Hashtable();
	}

	/**
	 * Constructs a PolicyMappings object
	 * 
	 * @param seq
	 *            传入ASN1Sequence数据
	 */
	public PolicyMappingsExt(ASN1Sequence seq) {
		OID = X509Extensions.PolicyMappings.getId();
		// mappings stays null on this path, so addPolicyMapping cannot be used on a parsed
		// instance; encode writes the parsed sequence again.
		this.seq = seq;
	}

	/**
	 * <p>
	 * addPolicyMapping
	 * </p>
	 * 
	 * @param issuerDomainPolicy
	 *            传入IssuerDomainPolicy值
	 * @param subjectDomainPolicy
	 *            传入SubjectDomainPolicy值
	 */
	public void addPolicyMapping(String issuerDomainPolicy,
			String subjectDomainPolicy) {
		this.mappings.put(issuerDomainPolicy, subjectDomainPolicy);
	}

	/**
	 * <p>
	 * encode
	 * </p>
	 * 
	 * @return byte[]
	 */
	public byte[] encode() {
		PolicyMappings policyMappings = this.seq != null ? new PolicyMappings(this.seq) : new PolicyMappings(this.mappings);
		DEROctetString deros = new DEROctetString(policyMappings.getDERObject());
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
	 * getIssuerDomainPolicy
	 * </p>
	 * 
	 * @param index
	 *            index,从0开始
	 * @return String
	 */
	public String getIssuerDomainPolicy(int index) {
		// Reads only parsed data, so it works only on instances built from a sequence. Each
		// mapping holds the issuer OID at 0 and the subject OID at 1.
		ASN1Sequence asn1Sequence = (ASN1Sequence) this.seq.getObjectAt(index);
		return ((DERObjectIdentifier) asn1Sequence.getObjectAt(0)).getId();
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
	 * getPolicyMappingCount
	 * </p>
	 * 
	 * @return int
	 */
	public int getPolicyMappingCount() {
		// Parsed instances count the decoded entries. Built instances count the distinct issuer
		// policies added.
		return this.seq != null ? this.seq.size() : this.mappings.size();
	}

	/**
	 * <p>
	 * getSubjectDomainPolicy
	 * </p>
	 * 
	 * @param index
	 *            index值从0开始
	 * @return String
	 */
	public String getSubjectDomainPolicy(int index) {
		ASN1Sequence asn1Sequence = (ASN1Sequence) this.seq.getObjectAt(index);
		return ((DERObjectIdentifier) asn1Sequence.getObjectAt(1)).getId();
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
