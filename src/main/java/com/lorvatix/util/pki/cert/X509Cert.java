/*
 * Wraps a parsed X.509 certificate structure and exposes its fields, its extensions as typed
 * objects, and signature verification. Input bytes, read fully from a stream or given directly,
 * pass through parseCertData, which turns Base64 or PEM text into DER; initCert then builds the
 * structure, and DER input passes through unchanged. Each typed extension getter looks up the
 * extension value by OID, decodes it into an ASN.1 object, wraps it in its own class and usually
 * copies the critical flag. The extensions field is shared state: getExtensionByteData refreshes
 * it and getExtensionCritical reads it, so criticality can be read only after a lookup. verify
 * maps the signature algorithm OID to a Mechanism and checks the signature over the re-encoded TBS
 * part through a Session.
 */
package com.lorvatix.util.pki.cert;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTags;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;
import com.lorvatix.util.pki.extension.AuthorityInformationAccessExt;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;
import com.lorvatix.util.pki.extension.BasicConstraintsExt;
import com.lorvatix.util.pki.extension.CRLDistributionPointsExt;
import com.lorvatix.util.pki.extension.CertificatePoliciesExt;
import com.lorvatix.util.pki.extension.ExtendedKeyUsageExt;
import com.lorvatix.util.pki.extension.Extension;
import com.lorvatix.util.pki.extension.ICRegistrationNumberExt;
import com.lorvatix.util.pki.extension.IdentifyCodeExt;
import com.lorvatix.util.pki.extension.InsuranceNumberExt;
import com.lorvatix.util.pki.extension.IssuerAlternativeNamesExt;
import com.lorvatix.util.pki.extension.KeyUsageExt;
import com.lorvatix.util.pki.extension.NameConstraintsExt;
import com.lorvatix.util.pki.extension.OrganizationCodeExt;
import com.lorvatix.util.pki.extension.PolicyConstraintsExt;
import com.lorvatix.util.pki.extension.PolicyMappingsExt;
import com.lorvatix.util.pki.extension.SelfDefExtension;
import com.lorvatix.util.pki.extension.SubjectAltNameExt;
import com.lorvatix.util.pki.extension.SubjectKeyIdentifierExt;
import com.lorvatix.util.pki.extension.TaxationNumberExt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

public class X509Cert {

	/**
	 * PEM header marker; its length of 27 characters also sets how many bytes parseCertData trims
	 * from each end of PEM input.
	 */
	private final String head = "-----BEGIN CERTIFICATE-----";
	private final String end = "-----END CERTIFICATE-----";

	/**
	 * The parsed certificate that every accessor reads; the byte-array and stream constructors set
	 * it through initCert.
	 */
	private X509CertificateStructure cert = null;
	/**
	 * Cached extension table; it stays null until the first lookup, is reassigned by
	 * getExtensionByteData on each lookup, and is read by getExtensionCritical.
	 */
	private org.bouncycastle.asn1.x509.X509Extensions extensions = null;

	/**
	 * Wraps an already parsed structure as given, without parsing or checking it again.
	 */
	public X509Cert(X509CertificateStructure cert) {
		this.cert = cert;
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and closes it, then decodes the bytes as the
	 * byte-array constructor does; a read failure becomes PKIException 850411.
	 */
	public X509Cert(InputStream in) throws PKIException {
		byte[] inbuf = null;

		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			byte[] tmp = new byte[1024];
			int tmplen;
			while ((tmplen = in.read(tmp)) != -1) {
				bOut.write(tmp, 0, tmplen);
			}
			inbuf = bOut.toByteArray();
			in.close();
		} catch (IOException e) {
			throw new PKIException("850411", "解析证书时初始化证书失败", e);
		}
		inbuf = parseCertData(inbuf);
		initCert(inbuf);
	}

	/**
	 * Accepts DER, bare Base64 or PEM bytes; parseCertData turns them into DER before initCert
	 * parses them.
	 */
	public X509Cert(byte[] cert) throws PKIException {
		byte[] inbuf = parseCertData(cert);
		initCert(inbuf);
	}
	
	/**
	 * Decodes only the first ASN.1 object in the bytes and returns null for null input, which lets
	 * the extension getters treat a missing extension as absent; parse errors propagate unchanged.
	 */
	private DERObject ByteToDERObject(byte []bytes) throws Exception {
		DERObject derObj = null;
		ByteArrayInputStream bIn = null;
		if (bytes == null)
			return null;
		bIn = new ByteArrayInputStream(bytes);
		ASN1InputStream aIn = new ASN1InputStream(bIn);
		try {
			derObj = aIn.readObject();
		}
		catch (Exception e) {
			throw e;
		}
		return derObj;
	}
	
	/**
	 * Returns the raw extnValue octets for the OID, or null when the certificate has no extensions
	 * or lacks this one. As a side effect it reassigns the extensions field, which
	 * getExtensionCritical depends on.
	 */
	private byte[] getExtensionByteData(DERObjectIdentifier oid) {
		
		byte []derBytes =null;
		
		extensions = cert.getTBSCertificate().getExtensions();
		
		if (extensions != null) {
			X509Extension ext = extensions.getExtension(oid);
			if (ext != null) {
                derBytes = (ext.getValue()).getOctets();
			}
		}
		return derBytes;
	}
	
	/**
	 * Copies the critical flag from the extension table onto the wrapper, keyed by the wrapper's
	 * own OID. The extensions field must already hold a table containing that OID, which a prior
	 * lookup of the same OID guarantees; otherwise the call fails with NullPointerException.
	 */
	private void  getExtensionCritical(Extension ext) {
		
		DERObjectIdentifier oid = new DERObjectIdentifier(ext.getOID());
		
		boolean critical = extensions.getExtension(oid).isCritical();
		
		ext.setCritical(critical);
	}

	private DERObject getExtensionData(DERObjectIdentifier oid) throws Exception {
		
		byte[] derBytes =this.getExtensionByteData(oid);
		
		return ByteToDERObject(derBytes);
	}
	/**
	 * Classifies a caller-chosen extension by the first byte of its value, which is the DER tag,
	 * and records the label in eType. Values tagged BOOLEAN, INTEGER, UTF8String, PrintableString
	 * or IA5String are decoded; for example, a value starting with 0x13 is labelled Printable
	 * String and parsed. Any other tag, including SEQUENCE, is kept undecoded inside a
	 * DEROctetString labelled User Defined.
	 */
	private DERObject getSelfDefExtensionData(DERObjectIdentifier oid,DERObjectType eType) throws Exception {
	
		byte []derBytes = this.getExtensionByteData(oid);
		
		// For an absent extension it returns null without touching eType, so the label stays null.
		if(derBytes == null)
			return null;
		
		switch(derBytes[0])
		{
			case DERTags.BOOLEAN: eType.SetType("Boolean");
			return ByteToDERObject(derBytes);
			
				
			case DERTags.INTEGER: eType.SetType("Integer");
			return ByteToDERObject(derBytes);
			
			case DERTags.UTF8_STRING: eType.SetType("UTF-8 String");
		    return ByteToDERObject(derBytes);
		    
		    case DERTags.PRINTABLE_STRING: eType.SetType("Printable String");
			return ByteToDERObject(derBytes);
		    
		    case DERTags.IA5_STRING: eType.SetType("IA5 String");
			return ByteToDERObject(derBytes);
			
				
			default: eType.SetType("User Defined");
			    return new DEROctetString(derBytes);
		}
	}
	
	
	/**
	 * Parses the first ASN.1 object and casts it to a SEQUENCE, so any other object fails the
	 * cast. An Exception becomes PKIException 850411 with its cause; any other Throwable, such as
	 * an Error, is wrapped without the cause.
	 */
	private void initCert(byte[] certByte) throws PKIException {
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(certByte);
			ASN1InputStream aIn = new ASN1InputStream(bIn);
			ASN1Sequence obj = (ASN1Sequence) aIn.readObject();
			cert = new X509CertificateStructure(obj);
		} catch (Exception e) {
			throw new PKIException("850411", "解析证书时初始化证书失败", e);
		} catch (Throwable e) {
			throw new PKIException("850411", "解析证书时初始化证书失败");
		}
	}

	/**
	 * Loads two certificate files and prints whether the first one's signature verifies under the
	 * second one's public key, using a session opened on the named crypto library.
	 */
	public static void main(String[] args) {
		try {

			JCrypto jcrypto = JCrypto.getInstance();
			jcrypto.initialize("JHARD_LIB", null);
			Session session = jcrypto.openSession("JHARD_LIB");

			
			FileInputStream fis = new FileInputStream("c:/super.cer");
			X509Cert super_cert = new X509Cert(fis);

			

			FileInputStream fis2 = new FileInputStream("c:/33.cer");
			X509Cert ca_cert = new X509Cert(fis2);

			boolean verify = super_cert.verify(ca_cert.getPublicKey(), session);

			System.out.println(verify);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Turns the input into DER. Base64 text is tested first and decoded; otherwise bytes that
	 * start with the PEM header are stripped and decoded; anything else is returned unchanged as
	 * DER. Input shorter than the header makes the first arraycopy throw, which is reported as
	 * PKIException 850411.
	 */
	private byte[] parseCertData(byte[] certByte) throws PKIException {
		try {
			byte[] bHead = new byte[head.length()];
			System.arraycopy(certByte, 0, bHead, 0, bHead.length);
			if (Parser.isBase64Encode(certByte)) {
				certByte = Base64.decode(Parser.convertBase64(certByte));
			} else if (Arrays.equals(bHead, head.getBytes())) {
				// PEM: drop the leading header and the same number of trailing bytes
				byte[] tmp = new byte[certByte.length - head.length()];
				System.arraycopy(certByte, head.length(), tmp, 0, tmp.length);
				// For a 1000-byte PEM input, tmp holds bytes 27 to 999 (973 bytes) and body keeps
				// the first 946 of them, so 27 bytes are cut from the end; body then goes through
				// Parser.convertBase64 before decoding.
				byte[] body = new byte[tmp.length - head.length()];
				System.arraycopy(tmp, 0, body, 0, body.length);
				certByte = Base64.decode(Parser.convertBase64(body));
			}
		} catch (Exception e) {
			throw new PKIException("850411", "解析证书时初始化证书失败", e);
		} catch (Throwable e) {
			throw new PKIException("850411", "解析证书时初始化证书失败");
		}
		return certByte;
	}

	/**
	 * Works like the other typed extension getters: it returns null when the extension is absent,
	 * otherwise casts the decoded value to the ASN.1 type its wrapper needs and copies the
	 * critical flag. A value of another type, for example one that is not a SEQUENCE, throws
	 * ClassCastException, which is reported with this getter's own error code.
	 */
	public AuthorityInformationAccessExt getAuthorityInfoAccess() throws PKIException {
		AuthorityInformationAccessExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.AuthorityInfoAccess);
			if (derObj == null) {
				return null;
			} else {
				obj = new AuthorityInformationAccessExt((ASN1Sequence) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850528", "解析机构信息访问控制扩展域对象失败", e);
		}
		return obj;
	}

	public AuthorityKeyIdentifierExt getAuthorityKeyIdentifier() throws PKIException {
		AuthorityKeyIdentifierExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.AuthorityKeyIdentifier);
			if (derObj == null) {
				return null;
			} else {
				obj = new AuthorityKeyIdentifierExt((ASN1Sequence) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850527", "解析机构密钥标识符扩展域对象失败", e);
		}
		return obj;
	}

	public BasicConstraintsExt getBasicConstraints() throws PKIException {
		BasicConstraintsExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.BasicConstraints);
			if (derObj == null) {
				return null;
			} else {
				obj = new BasicConstraintsExt((ASN1Sequence) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850516", "构造基本限制扩展域对象失败", e);
		}
		return obj;
	}

	public CRLDistributionPointsExt getCRLDistributionPoints() throws PKIException {
		CRLDistributionPointsExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.CRLDistributionPoints);
			if (derObj == null) {
				return null;
			} else {
				obj = new CRLDistributionPointsExt((ASN1Sequence) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850521", "构造CRL分布点扩展域对象失败", e);
		}
		return obj;
	}

	/**
	 * Returns the live structure rather than a copy, so changes made through it show in every
	 * accessor.
	 */
	public X509CertificateStructure getCertStructure() {
		return cert;
	}

	public CertificatePoliciesExt getCertificatePolicies() throws PKIException {

		
		try {
			DERObject objCertP = this.getExtensionData(X509Extensions.CertificatePolicies);
			if (objCertP == null) {
				return null;
			} else {
				CertificatePoliciesExt obj = new CertificatePoliciesExt((ASN1Sequence) objCertP);
				this.getExtensionCritical(obj);
				return obj;
			}
		} catch (Exception e) {
			throw new PKIException("850515", "构造证书策略扩展域对象失败", e);
		}
	}

	/**
	 * Re-encodes the whole certificate through Parser; a failure becomes PKIException 850412.
	 */
	public byte[] getEncoded() throws PKIException {
		try {
			return Parser.writeDERObj2Bytes(cert);
		} catch (Exception e) {
			throw new PKIException("850412", "获得证书编码失败", e);
		}
	}

	public ExtendedKeyUsageExt getExtendedKeyUsage() throws PKIException {
		ExtendedKeyUsageExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.ExtendedKeyUsage);
			if (derObj == null) {
				return null;
			} else {
				obj = new ExtendedKeyUsageExt((ASN1Sequence) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850519", "构造增强密钥用法扩展域对象失败", e);
		}
		return obj;
	}

	/**
	 * Expects the value to decode as a PrintableString, as do getInsuranceNumber,
	 * getOrganizationCode and getTaxationNumber.
	 */
	public ICRegistrationNumberExt getICRegistrationNumber() throws PKIException {
		
		
		try {
			DERObject ob = this.getExtensionData(X509Extensions.ICRegistrationNumber);
			if (ob == null) {
				return null;
			} else {			
				ICRegistrationNumberExt obj = new ICRegistrationNumberExt((DERPrintableString) ob);
				this.getExtensionCritical(obj);
				return obj;
			}
		} catch (Exception e) {
			throw new PKIException("850509", "构造企业工商注册号扩展域对象失败", e);
		}
	}

	/**
	 * Expects the value to decode as an ASN.1 SET rather than a SEQUENCE.
	 */
	public IdentifyCodeExt getIdentifyCode() throws PKIException {
		try {
			DERObject ob = this.getExtensionData(X509Extensions.IdentifyCode);
			if (ob == null) {
				return null;
			} else {
				IdentifyCodeExt obj = new IdentifyCodeExt((ASN1Set) ob);
				return obj;
			}
		} catch (Exception e) {
			throw new PKIException("850512", "构造个人身份标识码扩展域对象失败", e);
		}
	}

	public InsuranceNumberExt getInsuranceNumber() throws PKIException {

		try {
			DERObject ob = this.getExtensionData(X509Extensions.InsuranceNumber);
			if (ob == null) {
				return null;
			} else {
				InsuranceNumberExt obj = new InsuranceNumberExt((DERPrintableString) ob);
				this.getExtensionCritical(obj);
				return obj;
			}
		} catch (Exception e) {
			throw new PKIException("850508", "构造个人社会保险号扩展域对象失败", e);
		}
	}

	public String getIssuer() {
		return cert.getIssuer().toString();
	}

	public IssuerAlternativeNamesExt getIssuerAlternativeNames() throws PKIException {
		IssuerAlternativeNamesExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.IssuerAlternativeName);
			if (derObj == null) {
				return null;
			} else {
				obj = new IssuerAlternativeNamesExt((ASN1Sequence) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850523", "构造颁发者备用名扩展域对象失败", e);
		}
		return obj;
	}

	/**
	 * Returns the bytes of the optional issuerUniqueID bit string, or null when the TBS part lacks
	 * it.
	 */
	public byte[] getIssuerUniqueId() {
		DERBitString bits = cert.getTBSCertificate().getIssuerUniqueId();
		if (bits != null) {
			return bits.getBytes();
		} else {
			return null;
		}
	}

	/**
	 * The key usage value decodes directly as a BIT STRING, so its cast differs from the
	 * SEQUENCE-based getters.
	 */
	public KeyUsageExt getKeyUsage() throws PKIException {
		KeyUsageExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.KeyUsage);
			if (derObj == null) {
				return null;
			} else {
				obj = new KeyUsageExt((DERBitString) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850507", "构造密钥用法扩展域对象失败", e);
		}
		return obj;
	}

	public NameConstraintsExt getNameConstraints() throws PKIException {
		NameConstraintsExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.NameConstraints);
			if (derObj == null) {
				return null;
			} else {
				obj = new NameConstraintsExt((ASN1Sequence) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850520", "构造名称限制扩展域对象失败", e);
		}
		return obj;
	}

	public java.util.Date getNotAfter() {
		return cert.getEndDate().getDate();
	}

	public java.util.Date getNotBefore() {
		return cert.getStartDate().getDate();
	}

	public OrganizationCodeExt getOrganizationCode() throws PKIException {
		OrganizationCodeExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.OrganizationCode);
			if (derObj == null) {
				return null;
			} else {
				obj = new OrganizationCodeExt((DERPrintableString) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850510", "构造企业组织机构代码扩展域对象失败", e);
		}
		return obj;
	}

	public PolicyConstraintsExt getPolicyConstraints() throws PKIException {

		
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.PolicyConstraints);
			if (derObj == null) {
				return null;
			} else {
				PolicyConstraintsExt obj = new PolicyConstraintsExt((ASN1Sequence) derObj);
				this.getExtensionCritical(obj);
				return obj;
			}
		} catch (Exception e) {
			throw new PKIException("850517", "构造策略限制扩展域对象失败", e);
		}
	}

	public PolicyMappingsExt getPolicyMappings() throws PKIException {
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.PolicyMappings);
			if (derObj == null) {
				return null;
			} else {
				PolicyMappingsExt obj =new PolicyMappingsExt((ASN1Sequence) derObj);
				this.getExtensionCritical(obj);
				return obj;
			}
		} catch (Exception e) {
			throw new PKIException("850518", "构造策略映射扩展域对象失败", e);
		}
	}

	/**
	 * Converts SubjectPublicKeyInfo into a JKey through Parser; a conversion error becomes
	 * PKIException 850305.
	 */
	public JKey getPublicKey() throws PKIException {
		SubjectPublicKeyInfo pkinfo = cert.getSubjectPublicKeyInfo();
		JKey pub = null;
		try {
			pub = Parser.SPKI2Key(pkinfo);
		} catch (Exception e) {
			throw new PKIException("850305", "主题公钥信息转换为公钥失败", e);
		}
		return pub;
	}

	/**
	 * Returns the raw subjectPublicKey bit-string content, without the algorithm identifier that
	 * getPublicKey uses.
	 */
	public byte[] getPublicKeyData() {
		return cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
	}

	/**
	 * Looks up any extension by its dotted OID string and returns null when it is absent.
	 * getSelfDefExtensionData fills in the type label before SelfDefExtension is built. setOID
	 * must run before getExtensionCritical, which keys its lookup on the wrapper's OID. Errors
	 * from building the identifier or reading the value are reported as 850526.
	 */
	public SelfDefExtension getSelfDefExtension(String OID) throws PKIException {
		SelfDefExtension obj = null;
		DERObjectType eType = new DERObjectType(this);
		DERObject derObj;
		try {
			derObj = this.getSelfDefExtensionData(new DERObjectIdentifier(OID),eType);
		} catch (Exception e) {
			throw new PKIException("850526", "8505构造自定义扩展域失败", e);
		}
		if (derObj != null) {
			obj= new SelfDefExtension(derObj,eType.GetType());
			obj.setOID(OID);
			this.getExtensionCritical(obj);
		}
		return obj;
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber().getValue();
	}

	public byte[] getSignature() {
		return cert.getSignature().getBytes();
	}

	/**
	 * Maps the signature algorithm OID to a display name through PKIConstant.oid2SigAlgName,
	 * falling back to the dotted OID string when the map has no entry.
	 */
	public String getSignatureAlgName() {
		DERObjectIdentifier oid = cert.getSignatureAlgorithm().getObjectId();
		if (!(PKIConstant.oid2SigAlgName.containsKey(oid))) {
			return this.getSignatureAlgOID();
		} else {
			return (String) PKIConstant.oid2SigAlgName.get(oid);
		}
	}

	public String getSignatureAlgOID() {
		return cert.getSignatureAlgorithm().getObjectId().getId();
	}

	/**
	 * Gives the serial as upper-case hex without leading zeros; for example, 255 gives FF and 4096
	 * gives 1000.
	 */
	public String getStringSerialNumber() {
		return cert.getSerialNumber().getValue().toString(16).toUpperCase();
	}

	public String getSubject() {
		return cert.getSubject().toString();
	}

	public SubjectAltNameExt getSubjectAltName() throws PKIException {
		SubjectAltNameExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.SubjectAlternativeName);
			if (derObj == null) {
				return null;
			} else {
				obj =  new SubjectAltNameExt((ASN1Sequence) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850522", "构造主题替换名扩展域对象失败", e);
		}
		return obj;
	}

	/**
	 * The key identifier value decodes as an OCTET STRING.
	 */
	public SubjectKeyIdentifierExt getSubjectKeyIdentifier() throws PKIException {
		SubjectKeyIdentifierExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.SubjectKeyIdentifier);
			if (derObj == null) {
				return null;
			} else {
				obj = new SubjectKeyIdentifierExt((DEROctetString) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850514", "构造主题密钥标识符扩展域对象失败", e);
		}
		return obj;
	}

	/**
	 * Same as getIssuerUniqueId, but for the optional subjectUniqueID.
	 */
	public byte[] getSubjectUniqueId() {
		DERBitString bits = cert.getTBSCertificate().getSubjectUniqueId();
		if (bits != null) {
			return bits.getBytes();
		} else {
			return null;
		}
	}

	/**
	 * Returns the subject as an X509Name object instead of the string form that getSubject gives.
	 */
	public X509Name getSubjectX509Name() {
		return (cert.getSubject());
	}

	/**
	 * Returns the DER encoding of the to-be-signed part, the exact bytes the signature covers,
	 * which verify passes to the session.
	 */
	public byte[] getTBSCertificate() throws PKIException {
		TBSCertificateStructure tbs = cert.getTBSCertificate();
		try {
			return Parser.writeDERObj2Bytes(tbs.getDERObject());
		} catch (Exception e) {
			throw new PKIException("850409", "TBS证书转byte[]数组失败", e);
		}
	}

	public TaxationNumberExt getTaxationNumber() throws PKIException {
		TaxationNumberExt obj = null;
		try {
			DERObject derObj = this.getExtensionData(X509Extensions.TaxationNumber);
			if (derObj == null) {
				return null;
			} else {
				obj = new TaxationNumberExt((DERPrintableString) derObj);
				this.getExtensionCritical(obj);
			}
		} catch (Exception e) {
			throw new PKIException("850511", "构造企业税号扩展域对象失败", e);
		}
		return obj;
	}

	public int getVersion() {
		return cert.getVersion();
	}


	/**
	 * Selects the Mechanism from the certificate's signature algorithm OID: RSA with MD2, MD5,
	 * SHA-1 or SHA-256, ECDSA with SHA-1 or SHA-256, DSA with SHA-1, or the sm3_with_SM2 OID,
	 * which is passed as SCHwithECDSA. Any other OID throws 850400 before the session is used. The
	 * session then checks getSignature against the TBS encoding with the given key; false means
	 * the signature does not match, while a session error becomes PKIException 06.
	 */
	public boolean verify(JKey pubkey, Session session) throws PKIException {
		DERObjectIdentifier algOID = cert
				.getSignatureAlgorithm().getObjectId();

		Mechanism mechanism = null;
		if (algOID.equals(PKCSObjectIdentifiers.md2WithRSAEncryption)) {
			mechanism = new Mechanism("MD2withRSAEncryption");
		} else if (algOID
				.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)) {
			mechanism = new Mechanism("MD5withRSAEncryption");
		} else if (algOID
				.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)) {
			mechanism = new Mechanism("SHA1withRSAEncryption");
		} else if (algOID
				.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
			mechanism = new Mechanism("SHA256withRSAEncryption");
		} else if (algOID.equals(X9ObjectIdentifiers.ecdsa_with_SHA1)) {
			mechanism = new Mechanism("SHA1withECDSA");
		} else if (algOID.equals(X9ObjectIdentifiers.ecdsa_with_SHA256)) {
			mechanism = new Mechanism("SHA256withECDSA");
		} else if (algOID.equals(PKCSObjectIdentifiers.sha1WithDSA)) {
			mechanism = new Mechanism("SHA1withDSA");
		} else if (algOID.equals(X9ObjectIdentifiers.sm3_with_SM2)) {
			mechanism = new Mechanism("SCHwithECDSA");
		} else {
			throw new PKIException("850400", "不支持的签名算法:" + algOID.getId());
		}

		byte[] indata = this.getTBSCertificate();

		try {
			return session.verifySign(mechanism, pubkey, indata, this.getSignature());
		} catch (Exception e) {
			throw new PKIException("06", "验证签名操作失败", e);
		}
	}

}
