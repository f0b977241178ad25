/*
 * Builds and opens PKCS#7 EnvelopedData messages. A fresh symmetric session key encrypts the
 * content, and each recipient certificate's public key encrypts that session key into a
 * RecipientInfo. The Session passed to the constructor does all key generation, encryption and
 * decryption. The static MECH_OID and OID_MECH tables translate between mechanism names and
 * content-encryption OIDs in both directions. A load method sets the envelopedData field that the
 * getContent methods read, so a load must come before any getContent call. The CryptoAPI variants
 * first wrap the content in a CMS SignedData through the BC provider and envelope that; when
 * reading, they decrypt and then verify the first signer.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.EnvelopedData;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;

/**
 * PKCS#7 EnvelopedData Class<br>
 * PKCS#7 EnvelopedData结构操作类<br>
 */
public class PKCS7EnvelopedData {
	/**
	 * MECH_OID构造<br>
	 */
	public static Hashtable MECH_OID = new Hashtable();

	/**
	 * OID_MECH构造<br>
	 */
	public static Hashtable OID_MECH = new Hashtable();

	/**
	 * 算法名称与OID的对应关系<br>
	 */
	static {
		// Keys are the exact mechanism type strings callers put into a Mechanism. The generate
		// methods look the type up here to get the content-encryption OID. A type must therefore
		// match a key character for character, case included; for example "AES/CBC/PKCS7Padding"
		// maps to PKCSObjectIdentifiers.AES_CBC.
		MECH_OID.put("DES/CBC/PKCS7Padding",
				PKCSObjectIdentifiers.desCBCEncryption);
		MECH_OID.put("DES/ECB/PKCS7Padding",
				PKCSObjectIdentifiers.desEncryption);
		MECH_OID.put("DESede/CBC/PKCS7Padding",
				PKCSObjectIdentifiers.des3CBCEncryption);
		MECH_OID.put("DESede/ECB/PKCS7Padding",
				PKCSObjectIdentifiers.des3Encryption);
		MECH_OID.put("RSA/ECB/PKCS1PADDING",
				PKCSObjectIdentifiers.rsaEncryption);
		MECH_OID.put("EC_DSA", X9ObjectIdentifiers.id_ecPublicKey);
		MECH_OID.put("RC2/CBC/PKCS7Padding",
				PKCSObjectIdentifiers.rc2CBCEncryption);
		MECH_OID.put("RC2/ECB/PKCS7Padding",
				PKCSObjectIdentifiers.rc2Encryption);
		MECH_OID.put("AES/ECB/PKCS7Padding", PKCSObjectIdentifiers.AES_ECB);
		MECH_OID.put("AES/CBC/PKCS7Padding", PKCSObjectIdentifiers.AES_CBC);
		MECH_OID.put("RC4",
				PKCSObjectIdentifiers.rc4Encryption);
		MECH_OID.put("PBEWithMD5AndDES",
				PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC);
		MECH_OID.put("PBEWithSHA1AndDES",
				PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC);
		MECH_OID.put("PBEWITHSHAAND2-KEYTRIPLEDES-CBC",
				PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC);
		MECH_OID.put("PBEWITHSHAAND3-KEYTRIPLEDES-CBC",
				PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC);

	}

	/**
	 * OID与算法名称的对应关系<br>
	 */
	static {
		// Reverse table that getContent and getContentExtendCryptoAPI use to turn the
		// content-encryption OID of a parsed message back into a mechanism name. It also holds the
		// two PBE-with-RC2 entries that MECH_OID lacks, so the two tables are not exact inverses.
		OID_MECH.put(PKCSObjectIdentifiers.desCBCEncryption,
				"DES/CBC/PKCS7Padding");
		OID_MECH.put(PKCSObjectIdentifiers.desEncryption,
				"DES/ECB/PKCS7Padding");
		OID_MECH.put(PKCSObjectIdentifiers.des3CBCEncryption,
				"DESede/CBC/PKCS7Padding");
		OID_MECH.put(PKCSObjectIdentifiers.des3Encryption,
				"DESede/ECB/PKCS7Padding");
		OID_MECH.put(PKCSObjectIdentifiers.rsaEncryption,
				"RSA/ECB/PKCS1PADDING");
		OID_MECH.put(X9ObjectIdentifiers.id_ecPublicKey, "EC_DSA");
		OID_MECH.put(PKCSObjectIdentifiers.rc2CBCEncryption,
				"RC2/CBC/PKCS7Padding");
		OID_MECH.put(PKCSObjectIdentifiers.rc2Encryption,
				"RC2/ECB/PKCS7Padding");
		OID_MECH.put(PKCSObjectIdentifiers.AES_ECB, "AES/ECB/PKCS7Padding");
		OID_MECH.put(PKCSObjectIdentifiers.AES_CBC, "AES/CBC/PKCS7Padding");
		OID_MECH.put(PKCSObjectIdentifiers.rc4Encryption,
				"RC4");
		OID_MECH.put(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC,
				"PBEWithMD5AndDES");
		OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC,
				"PBEWithSHA1AndDES");
		OID_MECH.put(PKCSObjectIdentifiers.pbeWithMD5AndRC2_CBC,
				"PBEWithMD5AndRC2");
		OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHA1AndRC2_CBC,
				"PBEWithSHA1AndRC2");
		OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC,
				"PBEWITHSHAAND2-KEYTRIPLEDES-CBC");
		OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC,
				"PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
	}

	/**
	 * 会话<br>
	 */
	private Session session = null;

	/**
	 * 数字信封数据构造<br>
	 */
	private EnvelopedData envelopedData = null;

	/**
	 * 接收者证书<br>
	 */
	private List recipientCerts = new ArrayList();

	/**
	 * PKCS#7EnvelopedData构造<br>
	 * 
	 * @param session
	 *            会话<br>
	 */
	public PKCS7EnvelopedData(Session session) {
		// The session is kept for the object's lifetime and serves every key generation,
		// encryption and decryption performed by the methods below.
		this.session = session;
	}

	/**
	 * 设置算法<br>
	 * 
	 * @param mechanism
	 *            算法<br>
	 * @param algId
	 *            算法OID<br>
	 * @return 算法标识<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	private AlgorithmIdentifier getAlgorithmIdentifier(Mechanism mechanism,
			DERObjectIdentifier algId) throws PKIException {
		// The default parameters are an ASN.1 NULL. They stay that way for ECB modes and RC4,
		// which take no IV.
		AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(algId,
				new DERNull());
		try {
			// Any type containing "CBC" in any letter case must carry a CBCParam. Its IV becomes
			// the algorithm parameters as an OCTET STRING, which getContent later casts back to
			// DEROctetString to rebuild the IV.
			if (mechanism.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
				if (mechanism.getParam() == null) {
					throw new PKIException("850622", "产生数字信封数据，CBC参数为空");
				}
				CBCParam cbcParam = (CBCParam) mechanism.getParam();
				DEROctetString seq = new DEROctetString(cbcParam.getIv());
				algorithmIdentifier = new AlgorithmIdentifier(algId, seq);
			}
		} catch (Exception e) {
			// The catch wraps every failure under code 850623. That includes the 850622 exception
			// thrown just above and a ClassCastException when the param is not a CBCParam.
			throw new PKIException("850623", "产生数字信封数据失败", e);
		}
		return algorithmIdentifier;
	}

	/**
	 * 获取会话密钥<br>
	 * 
	 * @param mechanism
	 *            算法<br>
	 * @return 会话密钥<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	private JKey getSessionKey(Mechanism mechanism) throws PKIException {
		// The key size comes from the exact mechanism string: DES 64 bits, DESede 192, and RC2,
		// IDEA, AES and RC4 128. A type that contains CBC or ECB but matches none of the listed
		// strings returns null, and the generate methods report that as 850620.
		JKey key = null;
		try {
			if (mechanism.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
				CBCParam param = (CBCParam) mechanism.getParam();
				if (param == null) {
					// This 850622 is caught below and rethrown as 850620, so callers of this
					// method never see 850622 itself.
					throw new PKIException("850622", "产生数字信封数据，CBC参数为空");
				}

				new IvParameterSpec(param.getIv());

				if (mechanism.getMechanismType().equals("DES/CBC/PKCS7Padding")) {
					key = session.generateKey(new Mechanism("DES"), 64);

				} else if (mechanism.getMechanismType().equals(
						"DESede/CBC/PKCS7Padding")) {
					key = session.generateKey(new Mechanism("DESede"), 192);

				} else if (mechanism.getMechanismType().equals(
						"RC2/CBC/PKCS7Padding")) {
					key = session.generateKey(new Mechanism("RC2"), 128);
				} else if (mechanism.getMechanismType().equals(
						"IDEA/CBC/PKCS7Padding")) {
					key = session.generateKey(new Mechanism("IDEA"), 128);
				} else if (mechanism.getMechanismType().equals(
						"AES/CBC/PKCS7Padding")) {
					key = session.generateKey(new Mechanism("AES"), 128);
				}
			} else if (mechanism.getMechanismType().toUpperCase()
					.indexOf("ECB") != -1) {
				if (mechanism.getMechanismType().equals("DES/ECB/PKCS7Padding")) {
					key = session.generateKey(new Mechanism("DES"), 64);
				} else if (mechanism.getMechanismType().equals(
						"DESede/ECB/PKCS7Padding")) {
					key = session.generateKey(new Mechanism("DESede"), 192);
				} else if (mechanism.getMechanismType().equals(
						"RC2/ECB/PKCS7Padding")) {
					key = session.generateKey(new Mechanism("RC2"), 128);
				} else if (mechanism.getMechanismType().equals(
						"IDEA/ECB/PKCS7Padding")) {
					key = session.generateKey(new Mechanism("IDEA"), 128);
				} else if (mechanism.getMechanismType().equals(
						"AES/ECB/PKCS7Padding")) {
					key = session.generateKey(new Mechanism("AES"), 128);
				}
			} else if (mechanism.getMechanismType().toUpperCase().equals("RC4")) {
				key = session.generateKey(new Mechanism("RC4"), 128);
			}
		} catch (Exception e) {
			throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败", e);
		}
		return key;
	}

	/**
	 * 从输入流中载入PKCS#7 EnvelopedData消息数据<br>
	 * 
	 * @param in
	 *            输入流<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	private void load(InputStream in) throws PKIException {
		EnvelopedData ed = null;
		// Reads exactly one ASN.1 object and expects a ContentInfo SEQUENCE whose content is the
		// EnvelopedData. Any other top-level object fails the cast or getInstance, and that is
		// reported as 850624.
		ASN1InputStream inputStream = new ASN1InputStream(in);
		try {
			ContentInfo ci = ContentInfo.getInstance((ASN1Sequence) inputStream
					.readObject());
			ed = EnvelopedData.getInstance(ci.getContent());
			// Closes the stream handed in as well as the ASN.1 wrapper, so the caller must not
			// reuse it.
			in.close();
			inputStream.close();
		} catch (Exception e) {
			throw new PKIException("850624", "解析数字信封数据失败", e);
		}

		// The field is replaced only after a successful parse, so a failed load leaves any
		// previously loaded message in place.
		this.envelopedData = ed;
	}

	/**
	 * 添加用户证书<br>
	 * 
	 * @param cert
	 *            用户证书<br>
	 */
	public void addRecipient(X509Cert cert) {
		// Certificates accumulate across calls and are read only by the three-argument
		// generateEnvelopedData. This class never clears the list, so adding the same certificate
		// twice yields two RecipientInfos for it.
		recipientCerts.add(cert);
	}

	/**
	 * 产生CryptoAPI格式的签名数字信封数据结构<br>
	 * 
	 * @param content
	 *            签名与加密后的数据<br>
	 * @return 签名与加密数据结构<br>
	 */
	public byte[] generateCryptoAPISignAndEnvContent(byte[] content)
			throws PKIException {
		// Expects the DER bytes of a bare EnvelopedData, as returned by the generate methods, and
		// wraps them in a ContentInfo tagged envelopedData. That wrapped form is what load(byte[])
		// parses.
		EnvelopedData envelopedData = EnvelopedData.getInstance(Parser
				.writeBytes2DERObj(content));
		ContentInfo contentInfo = new ContentInfo(
				PKCSObjectIdentifiers.envelopedData, envelopedData);
		return Parser.writeDERObj2Bytes(contentInfo);
	}

	/**
	 * 产生数字信封数据<br>
	 * 
	 * @param contentType
	 *            类型<br>
	 * @param content
	 *            明文信息<br>
	 * @param mechanism
	 *            密码算法<br>
	 * @return 数字信封数据<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public byte[] generateEnvelopedData(String contentType, byte[] content,
			Mechanism mechanism) throws PKIException {
		if (contentType == null) {
			// A null content type defaults to PKCS7SignedData.DATA. getContent then treats the
			// ciphertext as plain octets.
			contentType = PKCS7SignedData.DATA;
		}

		if (recipientCerts.size() == 0) {
			// At least one certificate must have been added through addRecipient before this
			// overload is called.
			throw new PKIException("850619", "产生数字信封数据，接收者证书为空");
		}

		// The algorithm identifier is built before the key is generated, so a CBC mechanism
		// without an IV fails with 850623 before any key work is done.
		AlgorithmIdentifier algId = getAlgorithmIdentifier(mechanism,
				(DERObjectIdentifier) MECH_OID.get(mechanism
						.getMechanismType()));

		// One session key serves all recipients. Each recipient gets its own copy encrypted under
		// its certificate's public key in the loop below.
		JKey key = getSessionKey(mechanism);

		if (key == null) {
			throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败");
		}

		ASN1EncodableVector infoVector = new ASN1EncodableVector();
		for (int i = 0; i < recipientCerts.size(); i++) {
			X509Cert cert = (X509Cert) recipientCerts.get(i);

			BigInteger serialNumber = cert.getSerialNumber();

			String issuerName = cert.getIssuer();

			// Recipients are identified by issuer name plus serial number. The issuer string is
			// reparsed through X509Name, and getContent later rebuilds and compares the same
			// structure.
			IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
					new X509Name(issuerName), serialNumber);

			AlgorithmIdentifier keyAlgId = null;
			Mechanism mechPubEncryption = null;
			JKey pubKey = null;

			// A key type containing "RSA" selects RSA PKCS#1 key transport under the rsaEncryption
			// OID; otherwise a type containing "EC" selects the EC_DSA mechanism. Any other type
			// aborts with 850621, and since this is checked per recipient, one unsupported
			// certificate fails the whole call.
			if (cert.getPublicKey().getKeyType().indexOf("RSA") != -1) {
				keyAlgId = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.rsaEncryption, new DERNull());
				mechPubEncryption = new Mechanism("RSA/ECB/PKCS1PADDING");

			} else if (cert.getPublicKey().getKeyType().indexOf("EC") != -1) {
				keyAlgId = new AlgorithmIdentifier(
						X9ObjectIdentifiers.id_ecPublicKey, new DERNull());
				mechPubEncryption = new Mechanism("EC_DSA");

			} else {
				throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
			}

			pubKey = cert.getPublicKey();

			byte[] encryptedKey = session.encrypt(mechPubEncryption, pubKey,
					key.getKey());

			// Version 0 RecipientInfo. getContent reads the encrypted key back by casting this
			// field to DEROctetString.
			RecipientInfo reci = new RecipientInfo(new DERInteger(0),
					issuerAndSerialNumber, keyAlgId, new DEROctetString(
							encryptedKey));

			infoVector.add(reci);
		}

		BERSet reciInfos = new BERSet(infoVector);

		// The content is encrypted exactly once, with the session key and the caller's mechanism,
		// which carries any CBC IV.
		byte[] encryptedContent = session.encrypt(mechanism, key, content);

		EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
				new DERObjectIdentifier(contentType), algId, new DEROctetString(
						encryptedContent));

		// The result is a bare EnvelopedData, not a ContentInfo. To use it with load(byte[]), pass
		// it through generateEnvelopedDataContent first, or hand the parsed structure to
		// load(EnvelopedData).
		EnvelopedData envelopedData = new EnvelopedData(new DERInteger(0),
				reciInfos, encryptedContentInfo);

		byte[] envelopedDataBytes = Parser.writeDERObj2Bytes(envelopedData);

		return envelopedDataBytes;
	}

	/**
	 * 产生数字信封数据<br>
	 * 
	 * @param contentType
	 *            类型<br>
	 * @param content
	 *            明文信息<br>
	 * @param mechanism
	 *            密码算法<br>
	 * @param certificate
	 *            接收者证书<br>
	 * @return 数字信封数据<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public byte[] generateEnvelopedData(String contentType, byte[] content,
			Mechanism mechanism, X509Cert certificate) throws PKIException {
		// Single-recipient form: it uses only the given certificate and ignores anything added
		// through addRecipient.
		if (contentType == null) {
			contentType = PKCS7SignedData.DATA;
		}

		if (certificate == null) {
			throw new PKIException("850619", "产生数字信封数据，接收者证书为空");
		}

		BigInteger serialNumber = certificate.getSerialNumber();

		String issuerName = certificate.getIssuer();

		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
				new X509Name(issuerName), serialNumber);

		AlgorithmIdentifier algId = getAlgorithmIdentifier(mechanism,
				(DERObjectIdentifier) MECH_OID.get(mechanism
						.getMechanismType()));

		JKey key = getSessionKey(mechanism);

		if (key == null) {
			throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败");
		}

		AlgorithmIdentifier keyAlgId = null;
		Mechanism mechPubEncryption = null;
		JKey pubKey = null;
		// The same RSA-or-EC key-type choice as the multi-recipient overload; unsupported key
		// types stop with 850621 before any content is encrypted.
		if (certificate.getPublicKey().getKeyType().indexOf("RSA") != -1) {
			keyAlgId = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption, new DERNull());
			mechPubEncryption = new Mechanism("RSA/ECB/PKCS1PADDING");

		} else if (certificate.getPublicKey().getKeyType().indexOf("EC") != -1) {
			keyAlgId = new AlgorithmIdentifier(
					X9ObjectIdentifiers.id_ecPublicKey, new DERNull());
			mechPubEncryption = new Mechanism("EC_DSA");

		} else {
			throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
		}

		pubKey = certificate.getPublicKey();

		byte[] encryptedKey = session.encrypt(mechPubEncryption, pubKey, key
				.getKey());

		RecipientInfo reci = new RecipientInfo(new DERInteger(0),
				issuerAndSerialNumber, keyAlgId, new DEROctetString(
						encryptedKey));

		ASN1EncodableVector infoVector = new ASN1EncodableVector();

		infoVector.add(reci);

		BERSet reciInfos = new BERSet(infoVector);

		// The steps after key wrapping match the multi-recipient overload; the only difference is
		// that the recipient set holds a single RecipientInfo.
		byte[] encryptedContent = session.encrypt(mechanism, key, content);

		EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
				new DERObjectIdentifier(contentType), algId, new DEROctetString(
						encryptedContent));

		EnvelopedData envelopedData = new EnvelopedData(new DERInteger(0),
				reciInfos, encryptedContentInfo);

		byte[] envelopedDataBytes = Parser.writeDERObj2Bytes(envelopedData);

		return envelopedDataBytes;
	}

	/**
	 * 产生数字信封数据结构<br>
	 * 
	 * @param content
	 *            数字信封数据<br>
	 * @return 数字信封数据结构<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public byte[] generateEnvelopedDataContent(byte[] content)
			throws PKIException {
		// Identical wrapping to generateCryptoAPISignAndEnvContent: DER EnvelopedData in, DER
		// ContentInfo of type envelopedData out.
		EnvelopedData envelopedData = EnvelopedData.getInstance(Parser
				.writeBytes2DERObj(content));
		ContentInfo contentInfo = new ContentInfo(
				PKCSObjectIdentifiers.envelopedData, envelopedData);
		return Parser.writeDERObj2Bytes(contentInfo);
	}

	/**
	 * 生成Crypto API格式的签名数字信封数据<br>
	 * 
	 * @param contentType
	 *            类型<br>
	 * @param content
	 *            明文信息<br>
	 * @param hashAlgName
	 *            签名算法<br>
	 * @param mech
	 *            密码算法<br>
	 * @param signKey
	 *            签名私钥<br>
	 * @param signCert
	 *            签名证书<br>
	 * @param certificate
	 *            接受者证书<br>
	 * @return 数字信封数据<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public byte[] generateSignAndEnvDataExtendCryptAPI(String contentType,
			byte[] content, String hashAlgName, Mechanism mech, JKey signKey,
			X509Cert signCert, X509Cert certificate) throws PKIException {

		// The content is first signed into a CMS SignedData and then that encoding is enveloped
		// for one recipient. Unlike generateEnvelopedData, a null contentType is not replaced with
		// a default here.
		if (certificate == null) {
			throw new PKIException("850643", "产生Crypto API形式的签名数字信封数据，接收者证书为空");
		}

		// 转换签名私钥
		PrivateKey privateKey = Parser.convertPrivateKey(signKey);

		// 转换发送方签名证书
		X509Certificate senderCert = null;
		try {
			// The signer certificate is re-parsed from its encoding into a JCA X509Certificate
			// because the BouncyCastle CMS generator takes JCA types.
			CertificateFactory factory = CertificateFactory
					.getInstance("X.509");
			senderCert = (X509Certificate) factory
					.generateCertificate(new ByteArrayInputStream(signCert
							.getEncoded()));
		} catch (Exception e) {
			throw new PKIException("850642",
					"产生Crypto API形式的签名数字信封数据失败", e);
		}

		List certList = new ArrayList();
		certList.add(senderCert);
		// The store holds only the signer certificate, so the SignedData embeds it.
		// getContentExtendCryptoAPI finds the signer's certificate among those embedded ones.
		CollectionCertStoreParameters store = new CollectionCertStoreParameters(
				certList);
		CertStore certStore = null;
		try {
			certStore = CertStore.getInstance("Collection", store, "BC");
		} catch (NoSuchProviderException e) {
			throw new PKIException("850642",
					"产生Crypto API形式的签名数字信封数据失败", e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850642",
					"产生Crypto API形式的签名数字信封数据失败", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException("850642",
					"产生Crypto API形式的签名数字信封数据失败", e);
		}

		// 签名过程
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// BouncyCastle's CMSSignedDataGenerator takes this string as the digest algorithm OID.
		gen.addSigner(privateKey, senderCert, hashAlgName);
		try {
			gen.addCertificatesAndCRLs(certStore);
		} catch (CMSException e) {
			throw new PKIException("850642",
					"产生Crypto API形式的签名数字信封数据失败", e);
		} catch (CertStoreException e) {
			throw new PKIException("850642",
					"产生Crypto API形式的签名数字信封数据失败", e);
		}

		CMSProcessableByteArray msg = new CMSProcessableByteArray(content);

		// 签名
		CMSSignedData sd = null;
		try {
			// Passing true encapsulates the plaintext inside the SignedData.
			// getContentExtendCryptoAPI relies on this when it reads the plaintext back through
			// getSignedContent.
			sd = gen.generate(msg, true, "BC");
		} catch (CMSException e) {
			throw new PKIException("850642",
					"产生Crypto API形式的签名数字信封数据失败", e);
		} catch (NoSuchProviderException e) {
			throw new PKIException("850642",
					"产生Crypto API形式的签名数字信封数据失败", e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850642",
					"产生Crypto API形式的签名数字信封数据失败", e);
		}
		try {
			// From here on, content holds the encoded SignedData rather than the caller's
			// plaintext, and that encoding is what gets encrypted.
			content = sd.getEncoded();
		} catch (IOException e) {
			throw new PKIException("850642",
					"产生Crypto API形式的签名数字信封数据失败", e);
		}

		// 加密过程
		// 加密数字信封的证书

		BigInteger serialNumber = certificate.getSerialNumber();

		String issuerName = certificate.getIssuer();

		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
				new X509Name(issuerName), serialNumber);

		AlgorithmIdentifier algId = getAlgorithmIdentifier(mech,
				(DERObjectIdentifier) MECH_OID.get(mech.getMechanismType()));

		// 会话密钥
		JKey key = getSessionKey(mech);

		if (key == null) {
			throw new PKIException("850620", "产生数字信封数据，产生会话密钥失败");
		}

		AlgorithmIdentifier keyAlgId = null;
		Mechanism mechPubEncryption = null;
		JKey pubKey = null;
		// Only RSA recipient keys are accepted here; EC keys fail with 850621. This matches
		// getContentExtendCryptoAPI, which always uses RSA to unwrap the key.
		if (certificate.getPublicKey().getKeyType().indexOf("RSA") != -1) {
			keyAlgId = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption, new DERNull());
			mechPubEncryption = new Mechanism("RSA/ECB/PKCS1PADDING");

		} else {
			throw new PKIException("850621", "产生数字信封数据,加密算法不支持");
		}

		pubKey = certificate.getPublicKey();

		byte[] encryptedKey = session.encrypt(mechPubEncryption, pubKey, key
				.getKey());

		RecipientInfo reci = new RecipientInfo(new DERInteger(0),
				issuerAndSerialNumber, keyAlgId, new DEROctetString(
						encryptedKey));

		ASN1EncodableVector infoVector = new ASN1EncodableVector();
		infoVector.add(reci);

		BERSet reciInfos = new BERSet(infoVector);

		// Encrypts the signed bytes, not the original content, with the session key.
		byte[] encryptedContent = session.encrypt(mech, key, content);

		EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
				new DERObjectIdentifier(contentType), algId, new DEROctetString(
						encryptedContent));

		EnvelopedData envelopedData = new EnvelopedData(new DERInteger(0),
				reciInfos, encryptedContentInfo);

		byte[] envelopedDataBytes = Parser.writeDERObj2Bytes(envelopedData);

		return envelopedDataBytes;
	}

	/**
	 * 获取数字信封数据<br>
	 * 
	 * @param certificate
	 *            加密数字信封的证书<br>
	 * @param decryptKey
	 *            加密数字信封证书对应的私钥<br>
	 * @return 内容<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public byte[] getContent(X509Cert certificate, JKey decryptKey)
			throws PKIException {

		try {
			boolean isEncrypted = false;
			byte[] result = null;
			// A load must have run first so that envelopedData is set.
			EncryptedContentInfo ecInfo = envelopedData
					.getEncryptedContentInfo();
			if (ecInfo == null) {
				throw new PKIException("850625", "待解析数字信封数据为空");
			}
			byte[] content = null;
			// For the data content type the ciphertext is the octets of the encrypted-content
			// field. For any other type, the DER encoding of that field, tag and length included,
			// is used as the ciphertext.
			if (ecInfo.getContentType().equals(PKCSObjectIdentifiers.data))
				if (ecInfo.getEncryptedContent() == null) {
					throw new PKIException("850624", "解析数字信封数据失败", new Exception(
							"no sourceData to be verify."));
				} else {
					content = ecInfo.getEncryptedContent().getOctets();
				}
			else {
				content = Parser.writeDERObj2Bytes(ecInfo
						.getEncryptedContent().getDERObject());
			}
			ASN1Set sREs = envelopedData.getRecipientInfos();

			// Every RecipientInfo is compared with an issuer-and-serial value built from the
			// supplied certificate, so this overload can open messages with any number of
			// recipients.
			for (int i = 0; i < sREs.size(); i++) {
				RecipientInfo sSRE = RecipientInfo
						.getInstance(envelopedData.getRecipientInfos()
								.getObjectAt(i));

				String issuerName = certificate.getIssuer();

				BigInteger serialNumber = certificate.getSerialNumber();

				// 待解析证书
				IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
						new X509Name(issuerName), serialNumber);

				// The match is by ASN.1 structure. It succeeds only when the certificate's issuer
				// string parses to the same X509Name that was used when the message was generated.
				if (issuerAndSerialNumber.equals(sSRE
						.getIssuerAndSerialNumber())) {

					byte[] encryptedKey = ((DEROctetString) sSRE
							.getEncryptedKey()).getOctets();

					AlgorithmIdentifier algId = ecInfo
							.getContentEncryptionAlgorithm();

					isEncrypted = true;

					DERObjectIdentifier oid = algId.getObjectId();

					// The key-encryption OID decides how to unwrap the key: rsaEncryption selects
					// RSA PKCS#1, and any other OID falls through to EC_DSA.
					DERObjectIdentifier algoId = sSRE
							.getKeyEncryptionAlgorithm().getObjectId();
					Mechanism mechPubDecription = null;
					if (algoId.getId().equals(
							(PKCSObjectIdentifiers.rsaEncryption).getId())) {
						// 设置RSA的公钥算法
						mechPubDecription = new Mechanism("RSA/ECB/PKCS1PADDING");
					} else {
						// 设置椭圆曲线的公钥算法
						mechPubDecription = new Mechanism("EC_DSA");
					}
					byte[] key = session.decrypt(mechPubDecription, decryptKey,
							encryptedKey);
					JKey sessionKey = null;

					String mechType = (String) OID_MECH.get(oid);
					Mechanism mech = null;

					if (mechType.indexOf("CBC") != -1) {
						// The IV is read from the algorithm parameters that getAlgorithmIdentifier
						// stored as an OCTET STRING.
						DEROctetString iv = (DEROctetString) algId
								.getParameters();

						CBCParam param = new CBCParam();
						param.setIv(iv.getOctets());

						if (mechType.equals("DES/CBC/PKCS7Padding")) {
							mech = new Mechanism("DES/CBC/PKCS7Padding", param);
							sessionKey = new JKey("DES", key);
						} else if (mechType.equals("DESede/CBC/PKCS7Padding")) {
							mech = new Mechanism("DESede/CBC/PKCS7Padding",
									param);
							sessionKey = new JKey("DESede", key);
						} else if (mechType.equals("RC2/CBC/PKCS7Padding")) {
							mech = new Mechanism("RC2/CBC/PKCS7Padding", param);
							sessionKey = new JKey("RC2", key);
						} else if (mechType.equals("AES/CBC/PKCS7Padding")) {
							mech = new Mechanism("AES/CBC/PKCS7Padding", param);
							sessionKey = new JKey("AES", key);
						}

					} else if (mechType.indexOf("ECB") != -1) {
						if (mechType.equals("DES/ECB/PKCS7Padding")) {
							mech = new Mechanism("DES/ECB/PKCS7Padding");
							sessionKey = new JKey("DES", key);
						} else if (mechType.equals("DESede/ECB/PKCS7Padding")) {
							mech = new Mechanism("DESede/ECB/PKCS7Padding");
							sessionKey = new JKey("DESede", key);
						} else if (mechType.equals("RC2/ECB/PKCS7Padding")) {
							mech = new Mechanism("RC2/ECB/PKCS7Padding");
							sessionKey = new JKey("RC2", key);
						} else if (mechType.equals("AES/ECB/PKCS7Padding")) {
							mech = new Mechanism("AES/ECB/PKCS7Padding");
							sessionKey = new JKey("AES", key);
						}
					} else if (mechType.equals("RC4")) {
						mech = new Mechanism("RC4");
						// The RC4 key's algorithm name depends on the session implementation: a
						// JSoftLib session gets "RC4" and any other session gets "RC4_KEY".
						if (session instanceof JSoftLib) {
							sessionKey = new JKey("RC4", key);
						} else {
							sessionKey = new JKey("RC4_KEY", key);
						}
					} else {
						// PBE names found in OID_MECH reach this branch. The 850629 raised here is
						// rewrapped as 850624 by the outer catch.
						throw new PKIException("850629",
								"产生签名数字信封数据,算法不支持Algorithm is:" + mechType);
					}
					// The loop does not stop after a match. If several RecipientInfos match, each
					// one is decrypted and the result from the last one is returned.
					result = session.decrypt(mech, sessionKey, content);
				}
			}
			if (!isEncrypted) {
				// Raised when no RecipientInfo matched the certificate. The outer catch wraps it,
				// so callers see 850624 with 850634 as the cause.
				throw new PKIException("850634", "使用的私钥证书和封装数字信封的公钥证书不匹配");
			}
			return result;
		} catch (Exception e) {
			// Every exception, including the PKIExceptions thrown above, leaves this method as
			// 850624 with the original exception as its cause.
			throw new PKIException("850624", "解析数字信封数据失败", e);
		}
	}

	/**
	 * 获取数字信封数据<br>
	 * 
	 * @param certificate
	 *            加密数字信封的证书<br>
	 * @param decryptKey
	 *            加密数字信封证书对应的私钥<br>
	 * @return 内容<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public byte[] getContentExtendCryptoAPI(X509Cert certificate,
			JKey decryptKey) throws PKIException {

		try {
			// Expects a loaded message produced by generateSignAndEnvDataExtendCryptAPI, so that
			// the decrypted content is an encoded CMS SignedData.
			EncryptedContentInfo ecInfo = envelopedData
					.getEncryptedContentInfo();
			if (ecInfo == null) {
				throw new PKIException("850638", "待解析的Crypto API签名数字信封数据中,加密信息为空");
			}

			byte[] content = null;
			if (ecInfo.getContentType().equals(PKCSObjectIdentifiers.data))
				if (ecInfo.getEncryptedContent() == null) {
					throw new PKIException("850637", "解析Crypto API的签名数字信封数据失败",
							new Exception("no sourceData to be verify."));
				} else {
					content = ecInfo.getEncryptedContent().getOctets();
				}
			else {
				content = Parser.writeDERObj2Bytes(ecInfo
						.getEncryptedContent().getDERObject());
			}

			// Only the first RecipientInfo is read, which matches the single recipient written by
			// generateSignAndEnvDataExtendCryptAPI.
			RecipientInfo sRE = RecipientInfo
					.getInstance(envelopedData.getRecipientInfos()
							.getObjectAt(0));

			byte[] encryptedKey = ((DEROctetString) sRE.getEncryptedKey())
					.getOctets();

			// A null certificate skips the recipient check; the one-argument overload uses this
			// path. The key is then unwrapped with whatever private key is supplied.
			if (certificate != null) {

				String issuerName = certificate.getIssuer();

				BigInteger serialNumber = certificate.getSerialNumber();

				// 待解析证书
				IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
						new X509Name(issuerName), serialNumber);

				// 判断获取的用户证书和签名信息中接受者证书是否相同

				if (!issuerAndSerialNumber
						.equals(sRE.getIssuerAndSerialNumber())) {
					throw new PKIException("850639",
							"待解析的Crypto API签名数字信封数据中,接收者证书不匹配");
				}

			}

			AlgorithmIdentifier algId = ecInfo
					.getContentEncryptionAlgorithm();

			DERObjectIdentifier oid = algId.getObjectId();

			Mechanism mechPubDecription = null;

			// 设置RSA的公钥算法
			mechPubDecription = new Mechanism("RSA/ECB/PKCS1PADDING");

			// The session key is always unwrapped with RSA PKCS#1, whatever key-encryption OID the
			// RecipientInfo carries.
			byte[] key = session.decrypt(mechPubDecription, decryptKey,
					encryptedKey);
			JKey sessionKey = null;

			String mechType = (String) OID_MECH.get(oid);
			Mechanism mech = null;

			if (mechType.indexOf("CBC") != -1) {
				DEROctetString iv = (DEROctetString) algId.getParameters();

				CBCParam param = new CBCParam();
				param.setIv(iv.getOctets());
				if (mechType.equals("DES/CBC/PKCS7Padding")) {
					mech = new Mechanism("DES/CBC/PKCS7Padding", param);
					sessionKey = new JKey("DES", key);
				} else if (mechType.equals("DESede/CBC/PKCS7Padding")) {
					mech = new Mechanism("DESede/CBC/PKCS7Padding", param);
					sessionKey = new JKey("DESede", key);
				} else if (mechType.equals("RC2/CBC/PKCS7Padding")) {
					mech = new Mechanism("RC2/CBC/PKCS7Padding", param);
					sessionKey = new JKey("RC2", key);
				} else if (mechType.equals("AES/CBC/PKCS7Padding")) {
					mech = new Mechanism("AES/CBC/PKCS7Padding", param);
					sessionKey = new JKey("AES", key);
				}

			} else if (mechType.indexOf("ECB") != -1) {
				if (mechType.equals("DES/ECB/PKCS7Padding")) {
					mech = new Mechanism("DES/ECB/PKCS7Padding");
					sessionKey = new JKey("DES", key);
				} else if (mechType.equals("DESede/ECB/PKCS7Padding")) {
					mech = new Mechanism("DESede/ECB/PKCS7Padding");
					sessionKey = new JKey("DESede", key);
				} else if (mechType.equals("RC2/ECB/PKCS7Padding")) {
					mech = new Mechanism("RC2/ECB/PKCS7Padding");
					sessionKey = new JKey("RC2", key);
				} else if (mechType.equals("AES/ECB/PKCS7Padding")) {
					mech = new Mechanism("AES/ECB/PKCS7Padding");
					sessionKey = new JKey("AES", key);
				}

			} else if (mechType.equals("RC4")) {
				mech = new Mechanism("RC4");
				if (session instanceof JSoftLib) {
					sessionKey = new JKey("RC4", key);
				} else {
					sessionKey = new JKey("RC4_KEY", key);
				}
			} else {
				throw new PKIException("850640",
						"解析的Crypto API签名数字信封数据,加密算法不支持Algorithm is:" + mechType);
			}
			// After this step, content holds the encoded CMS SignedData and not yet the plaintext.
			content = session.decrypt(mech, sessionKey, content);

			// 签名解析过程
			CMSSignedData sp = new CMSSignedData(content);

			// These are the certificates embedded by the generator, which stored only the signer's
			// own certificate.
			CertStore mCertStore = sp.getCertificatesAndCRLs("Collection",
					"BC");

			Collection c = sp.getSignerInfos().getSigners();
			Iterator it = c.iterator();
			// 只验证第一个签名者, 没有签名者时返回解密后的数据
			if (it.hasNext()) {
				// Only the first signer is checked. Its certificate is looked up by signer ID
				// among the embedded certificates, and the first match is used.
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = mCertStore
						.getCertificates(signer.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();

				if (!signer.verify(cert, "BC")) {
					// A failed verification is rewrapped by the outer catch, so callers see 850637
					// with this exception as the cause.
					throw new PKIException("850641", "850641");
				}

				// The encapsulated plaintext is extracted. When the SignedData has no signers,
				// this block is skipped and the decrypted SignedData encoding is returned as it
				// is.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				sp.getSignedContent().write(out);
				content = out.toByteArray();
			}

			return content;
		} catch (Exception e) {
			throw new PKIException("850637", "解析Crypto API的签名数字信封数据失败", e);
		}
	}

	/**
	 * 获取数字信封数据<br>
	 * 
	 * @param decryptKey
	 *            加密数字信封证书对应的私钥<br>
	 * @return 内容<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public byte[] getContentExtendCryptoAPI(JKey decryptKey)
			throws PKIException {
		// Passing null skips the issuer-and-serial comparison, so only the private key decides
		// whether decryption succeeds.
		return getContentExtendCryptoAPI(null, decryptKey);
	}

	/**
	 * 获取数字信封的数据结构<br>
	 * 
	 * @param envelopedDataBytes
	 *            数字信封数据<br>
	 * @return 数字信封数据结构<br>
	 */
	public byte[] getEnvelopedDataFromContentInfo(byte[] envelopedDataBytes)
			throws PKIException {

		// The inverse of generateEnvelopedDataContent: it unwraps a DER ContentInfo and returns
		// the bare EnvelopedData DER. Any other content type is rejected with 850632.
		ContentInfo cinfo = ContentInfo.getInstance(Parser
				.writeBytes2DERObj(envelopedDataBytes));
		if (!cinfo.getContentType().equals(PKCSObjectIdentifiers.envelopedData)) {
			throw new PKIException("850632", "数据类型不是数字信封");
		}
		EnvelopedData envelopedData = EnvelopedData.getInstance(cinfo
				.getContent());
		return Parser.writeDERObj2Bytes(envelopedData);
	}

	/**
	 * 从数字信封数据结构载入到数字信封<br>
	 * 
	 * @param envelopedData
	 *            数字信封数据结构<br>
	 */
	public void load(EnvelopedData envelopedData) {
		// Sets the structure directly with no parsing or checks, so a structure built in memory
		// can be read by getContent.
		this.envelopedData = envelopedData;
	}

	/**
	 * 从文件中载入PKCS#7 EnvelopedData消息数据<br>
	 * 
	 * @param fname
	 *            数据文件<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public void load(String fname) throws PKIException {
		byte[] bytes;
		try {
			// The whole file is read with one read call into a buffer sized by available(). The
			// bytes then go to load(byte[]), so Base64 detection applies to the file contents.
			FileInputStream in = new FileInputStream(fname);
			bytes = new byte[in.available()];
			in.read(bytes);
			in.close();
		} catch (Exception e) {
			throw new PKIException("850624", "解析数字信封数据失败", e);
		}
		load(bytes);
	}

	/**
	 * 从字节数组中载入PKCS#7 EnvelopedData消息数据<br>
	 * 
	 * @param bytes
	 *            字节数组<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public void load(byte[] bytes) throws PKIException {
		// Parser.isBase64Encode decides the format. Text it recognises is normalised and decoded;
		// anything else is parsed as DER directly.
		if (Parser.isBase64Encode(bytes)) {
			bytes = Base64.decode(Parser.convertBase64(bytes));
		}
		load(new ByteArrayInputStream(bytes));
	}

	/**
	 * 从文件中载入Base64编码的PKCS#7 EnvelopedData消息数据<br>
	 * 
	 * @param fname
	 *            数据文件<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public void loadBase64(String fname) throws PKIException {
		byte[] bytes;
		try {
			// Same file reading as load(String), but the contents are always treated as Base64.
			FileInputStream in = new FileInputStream(fname);
			bytes = new byte[in.available()];
			in.read(bytes);
			in.close();
		} catch (Exception e) {
			throw new PKIException("850624", "解析数字信封数据失败", e);
		}
		loadBase64(bytes);
	}

	/**
	 * 从字节数组中载入Base64编码的PKCS#7 EnvelopedData消息数据<br>
	 * 
	 * @param bytes
	 *            字节数组<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public void loadBase64(byte[] bytes) throws PKIException {
		// Decodes without checking the format first, so raw DER input passed here is fed to the
		// Base64 decoder.
		bytes = Base64.decode(Parser.convertBase64(bytes));
		load(new ByteArrayInputStream(bytes));
	}

	/**
	 * 从文件中载入DER编码的PKCS#7 EnvelopedData消息数据<br>
	 * 
	 * @param fname
	 *            数据文件<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public void loadDer(String fname) throws PKIException {
		byte[] bytes;
		try {
			// Same file reading as load(String), but Base64 detection is skipped.
			FileInputStream in = new FileInputStream(fname);
			bytes = new byte[in.available()];
			in.read(bytes);
			in.close();
		} catch (Exception e) {
			throw new PKIException("850624", "解析数字信封数据失败", e);
		}
		loadDer(bytes);
	}

	/**
	 * 从字节数组中载入DER编码的PKCS#7 EnvelopedData消息数据<br>
	 * 
	 * @param bytes
	 *            字节数组<br>
	 * @throws PKIException
	 *             规则错误<br>
	 */
	public void loadDer(byte[] bytes) throws PKIException {
		// Bytes must already be a DER or BER ContentInfo, because no Base64 detection is done on
		// this path.
		load(new ByteArrayInputStream(bytes));
	}
}
