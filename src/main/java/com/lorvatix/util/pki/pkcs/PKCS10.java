/*
 * Builds and parses PKCS#10 certification requests. Generation looks up the signature OID for a
 * name in algs, DER-encodes a CertificationRequestInfo made from the subject, public key and
 * attributes, signs those bytes through the session with the Mechanism that oids holds for that
 * OID, and wraps the result into a CertificationRequest, which can be returned as an object, as
 * Base64 or as DER. Parsing turns PEM-style text, bare Base64 or raw DER into a
 * CertificationRequest. It then maps the signature OID back to a Mechanism, verifies the signature
 * if the configuration asks for it, and stores the subject, key and attributes for the getters.
 * The session passed to the constructor serves both signing and verifying.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class PKCS10 {
	public static final String MD2_RSA = "MD2withRSAEncryption";
	public static final String MD5_RSA = "MD5withRSAEncryption";
	public static final String SHA1_RSA = "SHA1withRSAEncryption";
	public static final String SHA256_RSA = "SHA256withRSAEncryption";
	public static final String SHA1_DSA = "SHA1withDSA";
	public static final String SHA1_EC_DES = "SHA1withECDSA";
	public static final String SHA256_EC_DES = "SHA256withECDSA";

	/**
	 * Signature algorithm names mapped to OIDs; generateCertificationRequest looks up names here.
	 */
	private static Hashtable algs = new Hashtable();

	/**
	 * OID to Mechanism, used both when signing and when verifying; every OID stored in algs is
	 * also a key here, so the lookup during generation finds a Mechanism for any name that algs
	 * accepts.
	 */
	private static Hashtable oids = new Hashtable();
	
	public static final DERObjectIdentifier OID_PKCS9_63 = new DERObjectIdentifier("1.2.840.113549.1.9.63"); 

	public static final DERObjectIdentifier OID_PKCS9_62 = new DERObjectIdentifier("1.2.840.113549.1.9.62");
	
	public static boolean LoadedConfigFile = false;

	/**
	 * 证书主题信息
	 */
	private String subject = null;
	/**
	 * 公钥信息
	 */
	private JKey pubKey = null;

	/**
	 * 属性列表
	 */
	private ASN1Set attributes = null;

	/**
	 * Set only by the constructor; used by sign during generation and by verifySign during
	 * loading.
	 */
	private Session session = null;

	/**
	 * Refreshed from PKIBaseConfig on every load of a CertificationRequest.
	 */
	private boolean needVerify = false;

	static {

		algs.put(SHA1_RSA, PKCSObjectIdentifiers.sha1WithRSAEncryption);
		algs.put(SHA256_RSA, PKCSObjectIdentifiers.sha256WithRSAEncryption);
		algs.put(MD5_RSA, PKCSObjectIdentifiers.md5WithRSAEncryption);
		algs.put(MD2_RSA, PKCSObjectIdentifiers.md2WithRSAEncryption);
		algs.put(SHA1_DSA, PKCSObjectIdentifiers.sha1WithDSA);
		algs.put(SHA1_EC_DES, X9ObjectIdentifiers.ecdsa_with_SHA1);
		algs.put(SHA256_EC_DES, X9ObjectIdentifiers.ecdsa_with_SHA256);
		// This name is written as a literal rather than a constant, and the same literal is used
		// again when oids is filled, so both must change together.
		algs.put("SCHwithECDSA", X9ObjectIdentifiers.sm3_with_SM2);

		oids.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, new Mechanism(
				SHA256_RSA));
		oids.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, new Mechanism(
				SHA1_RSA));
		oids.put(PKCSObjectIdentifiers.md5WithRSAEncryption, new Mechanism(
				MD5_RSA));
		oids.put(PKCSObjectIdentifiers.md2WithRSAEncryption, new Mechanism(
				MD2_RSA));
		oids.put(PKCSObjectIdentifiers.sha1WithDSA,new Mechanism(SHA1_DSA));
		oids.put(X9ObjectIdentifiers.ecdsa_with_SHA1, new Mechanism(
						SHA1_EC_DES));
		oids.put(X9ObjectIdentifiers.ecdsa_with_SHA256,new Mechanism(SHA256_EC_DES));
		oids.put(X9ObjectIdentifiers.sm3_with_SM2,new Mechanism("SCHwithECDSA"));
	}

	/**
	 * 使用指定会话的构造函数
	 */
	public PKCS10(Session session) {
		this.session = session;
	}

	/**
	 * Demo: initializes JCrypto, opens a session, makes a 256-bit EC key pair, builds a Base64
	 * request signed with SHA1withECDSA and no attributes, then prints OK or the exception text.
	 */
	public static void main(String[] args) {
		try {
			JCrypto jCrypto = JCrypto.getInstance();
			jCrypto.initialize("JHARD_LIB", null);
			Session session = jCrypto.openSession("JHARD_LIB");
			JKeyPair keyPair = session.generateKeyPair(new Mechanism( "EC"), 256);
			PKCS10 pKCS10 = new PKCS10(session);
			pKCS10.generateCertificationRequestData_B64(
							PKCS10.SHA1_EC_DES,
							"CN=041@112341234@" + "1243124@00000001,OU=Customers,O=ExampleOrg,C=CN",
							keyPair.getPublicKey(), null, 
							keyPair.getPrivateKey());
			System.out.println("OK");

		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public CertificationRequest generateCertificationRequest(String algStr,
			String subject, JKey pubKey, ASN1Set attributes, JKey privateKey)
			throws PKIException {

		// The fields are assigned before any check, so the getters report these inputs even when
		// the call then throws.
		this.subject = subject;
		this.pubKey = pubKey;
		this.attributes = attributes;

		X509Name subjectSN = new X509Name(subject);

		// The lookup is an exact, case-sensitive string match: "SHA1withECDSA" finds
		// ecdsa_with_SHA1, while "sha1withecdsa" is rejected as unsupported.
		DERObjectIdentifier alg = (DERObjectIdentifier) algs.get(algStr);
		if (alg == null) {
			throw new PKIException("850602", "产生P10申请书失败 不支持的签名算法 "
					+ algStr);
		}

		if (subject == null) {
			throw new PKIException("850602", "产生P10申请书失败 主题信息必须不为空");
		}

		if (pubKey == null) {
			throw new PKIException("850602", "产生P10申请书失败 公钥必须不为空");
		}
		if (privateKey == null) {
			throw new PKIException("850602", "产生P10申请书失败 签名私钥必须不为空");
		}

		AlgorithmIdentifier algID = new AlgorithmIdentifier(alg, null);

		SubjectPublicKeyInfo info = Parser.key2SPKI(pubKey);

		CertificationRequestInfo certInfo = new CertificationRequestInfo(
				subjectSN, info, attributes);

		// The signature covers exactly these DER bytes, and load re-encodes the same structure to
		// verify it, so both paths must encode it identically.
		byte[] sb = Parser.writeDERObj2Bytes(certInfo.getDERObject());

		// Never null here, because alg came from algs and every such OID has an entry in oids.
		byte[] res = session.sign((Mechanism) oids.get(alg), privateKey, sb);

		DERBitString sig = new DERBitString(res);

		CertificationRequest cr = new CertificationRequest(certInfo, algID, sig);
		return cr;
	}

	public byte[] generateCertificationRequestData_B64(String algStr, String subject,
			JKey pubKey, ASN1Set attributes, JKey privateKey)
			throws PKIException {
		CertificationRequest cr = generateCertificationRequest(algStr, subject,
				pubKey, attributes, privateKey);
		// Plain Base64 with no BEGIN/END lines; load(byte[]) takes this form through its
		// isBase64Encode branch.
		return Base64.encode(Parser.writeDERObj2Bytes(cr.getDERObject()));
	}

	public byte[] generateCertificationRequestData_DER(String algStr, String subject,
			JKey pubKey, ASN1Set attributes, JKey privateKey)
			throws PKIException {
		CertificationRequest cr = generateCertificationRequest(algStr, subject,
				pubKey, attributes, privateKey);
		return Parser.writeDERObj2Bytes(cr.getDERObject());
	}

	/**
	 * @return the attributes
	 */
	public ASN1Set getAttributes() {
		return attributes;
	}

	/**
	 * @return the pubKey
	 */
	public JKey getPubKey() {
		return pubKey;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}
	
	/**
	 * Looks only at the attribute at index 1 and returns null when the set has one element or
	 * none. If that attribute's OID is OID_PKCS9_63, its value is parsed as a sequence whose
	 * second element holds key bytes; any other OID throws.
	 */
	public String getTmpPupKeyFromAttributes(ASN1Set attributes) throws PKIException{
	
		String tmpPubKey = null;
		ASN1Sequence attributeSequence;
		if(attributes.size()>1)
		{
			attributeSequence = (ASN1Sequence) attributes.getObjectAt(1);
			DERObjectIdentifier attributid = DERObjectIdentifier.getInstance(attributeSequence.getObjectAt(0));
			if (attributid.equals(PKCS10.OID_PKCS9_63)) {
				
				ASN1OctetString temporaryCert = ASN1OctetString.getInstance(attributeSequence.getObjectAt(1));
				ASN1Sequence str = Parser.oct2Seq(temporaryCert);
				byte[] value = ((ASN1OctetString) str.getObjectAt(1)).getOctets();
				// Relies on pubKey having been set by an earlier load or generate call; for an RSA
				// key the bytes are parsed as an RSAPublicKeyStructure and re-encoded before
				// Base64, while other key types are Base64-encoded as they stand.
				if(this.getPubKey().getKeyType().equals("RSA_Public")){
					DERSequence derSequence = (DERSequence) Parser.writeBytes2DERObj(value);
					DERObject derObject = new RSAPublicKeyStructure(derSequence).getDERObject();
					byte[] stream = Parser.writeDERObj2Bytes(derObject);
					tmpPubKey = new String(Base64.encode(stream));
				}else{
					tmpPubKey = new String(Base64.encode(value));
				}
				
				
				
			}else{
				throw new PKIException("850603", "错误的属性类型",new Exception("Not support the Attributes[1] Type ID:"+ attributid.getId()));
			}
		}else{
			tmpPubKey = null;
		}
		return tmpPubKey;
	}
	
	public void load(CertificationRequest cr) throws PKIException {
		// An unknown signature OID is rejected before the key is decoded or anything is verified.
		DERObjectIdentifier algID = cr.getSignatureAlgorithm().getObjectId();
		Mechanism mechanism = (Mechanism) oids.get(algID);
		if (mechanism == null) {
			throw new PKIException("850602", "产生P10申请书失败 不支持的签名算法 "
					+ algID.toString());
		}
		byte[] reqSig = cr.getSignature().getBytes();

		CertificationRequestInfo certInfo = cr.getCertificationRequestInfo();

		byte[] sb = Parser.writeDERObj2Bytes(certInfo.getDERObject());

		this.pubKey = Parser.SPKI2Key(certInfo.getSubjectPublicKeyInfo());
		// The setting is read on each call, so a configuration change applies from the next load.
		this.needVerify = PKIBaseConfig.isVerifyP10Signature();
		// When verification is off, verifySign is never called and the request is accepted without
		// checking its signature.
		if (needVerify
				&& !session.verifySign(mechanism, pubKey, sb, reqSig)) {
			throw new PKIException("850603", "解析P10申请书失败 签名验证失败");
		}
		// Subject and attributes are stored only after verification passes, but pubKey has already
		// been replaced by then.
		this.subject = certInfo.getSubject().toString();
		this.attributes = certInfo.getAttributes();
	}

	/**
	 * Accepts three forms: a block whose first line contains BEGIN NEW CERTIFICATE REQUEST in any
	 * case, Base64 text, or raw DER. Every failure comes out through sneakyThrow, so checked
	 * PKIExceptions reach the caller even though this method declares none.
	 */
	public void load(byte[] csrData) {
		try {
			byte[] resultCSR;
			BufferedReader breader = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(csrData)));
			try {
				// Only the first line is checked for the header; empty input gives null here, and
				// the resulting NullPointerException is passed on by the outer catch.
				String str = breader.readLine();
				if (str.toUpperCase().indexOf("BEGIN NEW CERTIFICATE REQUEST") != -1) {
					StringBuffer ssb = new StringBuffer();
					// The lines between header and footer are joined with no separators; if no END
					// line appears, reading simply continues to the end of the input.
					while ((str = breader.readLine()) != null) {
						if (str.toUpperCase().indexOf(
								"END NEW CERTIFICATE REQUEST") != -1) {
							break;
						}
					    ssb.append(str);
					}
					resultCSR = Base64.decode(Parser.convertBase64(ssb.toString().getBytes()));
				} else {
					if (Parser.isBase64Encode(csrData)) {
						resultCSR = Base64.decode(Parser.convertBase64(csrData));
					} else {
						resultCSR = csrData;
					}
				}
			} catch (IOException e1) {
				throw new PKIException("850603", "解析P10申请书失败", e1);
			}
			CertificationRequest cr;
			try {

				// 0x30 is the DER SEQUENCE tag. A different first byte, an empty array (index 0
				// fails) or a parse failure all end in the same content-error PKIException.
				if (resultCSR[0] != 0x30) {
					throw new Exception();
				}
				ASN1Sequence reqSeq = (ASN1Sequence) Parser
						.writeBytes2DERObj(resultCSR);
				cr = new CertificationRequest(reqSeq);

			} catch (Exception e) {
				throw new PKIException("850603", "解析P10申请书失败", new Exception(
						"The PKCS10 CertificationRequest content error."));
			}

			load(cr);
		} catch (Throwable t) {
			// sneakyThrow never returns; the throw statement only satisfies the compiler.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased, so this cast is not checked at run time and the original throwable
		// propagates unchanged, whether checked or not.
		throw (T) thrown;
	}

}
