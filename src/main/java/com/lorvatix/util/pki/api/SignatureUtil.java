/*
 * Signs data and checks signatures in the PKCS#1 form (RSA over a DigestInfo) and the PKCS#7/CMS
 * form, for byte arrays, Base64 messages and files, and can add a new signer to existing signed
 * data. Byte-array work goes through PKCS7SignedData and the Session, while file work streams
 * bytes through CMSSignedDataStreamGenerator or Bouncy Castle's CMSSignedDataParser, using buffers
 * of the caller's bufferSize. Each method that takes an algorithm string checks it against the
 * class constants first, then maps it to a digest OID or Mechanism. Verify methods store their
 * results in instance fields: signer certificates, content, the MAC attribute and two mode flags.
 * The getters read those fields, so call them after a verification on the same instance; each
 * later verification overwrites them.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import com.lorvatix.util.pki.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;
import com.lorvatix.util.pki.pkcs.PKCS7SignedData;

import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Title: 数字签名类
 * </p>
 */
public class SignatureUtil {

	/**
	 * Signature algorithm names that callers must pass exactly. The checks use String.equals,
	 * which is case-sensitive, so "sha1withrsa" is rejected with 850911, and a null algorithm
	 * throws NullPointerException before any check.
	 */
	public final static String MD5_RSA = "MD5withRSAEncryption";

	public final static String SHA1_RSA = "SHA1withRSAEncryption";

	/**
	 * Digest names accepted by the two hash methods. They are also passed unchanged to Mechanism
	 * for the digest used in PKCS#7 signing.
	 */
	public final static String MD5 = "MD5";

	public final static String SHA1 = "SHA1";

	/**
	 * Accepted by the PKCS#1 methods and most PKCS#7 methods. p7ReSignByHash and p7SignByHash test
	 * only MD5_RSA and SHA1_RSA, so this value makes them throw 850911.
	 */
	public final static String SHA256_RSA = "SHA256withRSAEncryption";

	/**
	 * MAC attribute read from the last signer that verified, or from the message. It is set by the
	 * message verifications and the three file verifications, but not by verifyTimeStamp.
	 */
	private String signedMAC = null;

	/**
	 * Content recovered by p7VerifySignMessage only. Other verifications leave whatever value it
	 * held before.
	 */
	private byte[] signedContent = null;

	/**
	 * Every certificate found in the parsed store, not just the signers'. It is filled by the file
	 * and timestamp verifications and turned into X509Cert objects by getSigerCert.
	 */
	private List signerCertsList = null;

	/**
	 * Signer certificates returned in message mode. In file mode getSigerCert rebuilds and
	 * overwrites it on each call.
	 */
	private X509Cert[] sigerX509Cert = null;

	/**
	 * Set by the file and timestamp verifications. It is consulted only when verifyMsgOpt is
	 * false.
	 */
	private boolean verifyFileOpt = false;

	/**
	 * Set by every message and PKCS#1 verification and cleared by the file ones. Because
	 * getSigerCert tests it first, the most recent kind of verification decides which source of
	 * certificates is used.
	 */
	private boolean verifyMsgOpt = false;

	/**
	 * Prefix placed in front of the local MAC address string to build the signed MAC attribute
	 * value.
	 */
	final static String CFCA_MAC_ID = "CFCASECLD";

	/**
	 * 文件签名验签名的签名者证书，验消息签名的签名者证书
	 * 
	 * @return 签名者证书
	 * @exception PKIException
	 *                未执行验签名操作或证书编码失败
	 */
	public X509Cert[] getSigerCert() throws PKIException {

		int sigerNumber = 0;
		// Message mode wins over file mode. After a PKCS#1 verification this returns whatever
		// sigerX509Cert already held, since those methods never assign it.
		if (verifyMsgOpt) {
			return this.sigerX509Cert;
		} else if (verifyFileOpt) {
			sigerNumber = signerCertsList.size();
			// A store with no certificates yields null, not an empty array.
			if (sigerNumber == 0) {
				return null;
			}

			// The array is rebuilt from signerCertsList on every call. For example, a verified
			// file whose store holds a signer and its issuer gives two entries, in the store's
			// iteration order.
			sigerX509Cert = new X509Cert[sigerNumber];
			for (int i = 0; i < sigerNumber; i++) {
				try {
					// 获得签名者证书的X509Certificate编码
					sigerX509Cert[i] = new X509Cert(((X509Certificate) signerCertsList.get(i)).getEncoded());
				} catch (CertificateEncodingException e) {
					// getEncoded can fail for a malformed certificate. That failure stops the
					// whole conversion, so no partial array is returned.
					throw new PKIException("850915", "获得签名者证书的X509Certificate编码失败 " + e.getMessage(), e);
				}
			}
			return sigerX509Cert;
		} else {
			// Reached when no verification has run on this instance, because both flags start
			// false.
			throw new PKIException("850913", "没有执行验签名操作");
		}
	}

	/**
	 * 消息签名时签名原文
	 * 
	 * @return 签名原文
	 * @exception PKIException
	 *                未执行验签名操作
	 */
	public byte[] getSignedContent() throws PKIException {
		// Only the message mode flag is checked. After p7VerifySignMessageDetached or a PKCS#1
		// verification this returns a value from an earlier call, or null.
		if (verifyMsgOpt) {
			return this.signedContent;
		} else {
			throw new PKIException("850913", "没有执行验签名操作");
		}
	}

	/**
	 * 获得签名MAC地址
	 * 
	 * @return 签名MAC地址
	 */
	public String getSignedMAC() {
		// Null until a verification that reads the MAC attribute has run.
		return this.signedMAC;
	}

	/**
	 * 获得时间戳的签名时间
	 * 
	 * @param timeStamp
	 *            时间戳
	 * @return 时间戳中的签名时间
	 * @exception PKIException
	 *                解析时间戳失败
	 */
	public String getTimeFromTimeStamp(byte[] timeStamp) throws PKIException {
		try {
			// The token bytes pass through Parser.convertBase64 and the result is Base64-decoded
			// into the DER that the parser reads.
			byte[] base64TSA = Parser.convertBase64(timeStamp);
			InputStream is = new ByteArrayInputStream(Base64.decode(base64TSA));

			CMSSignedDataParser sp = new CMSSignedDataParser(is);
			// 流式解析须先读完封装的内容，才能取签名者信息
			sp.getSignedContent().drain();
			// Available only after the drain above has consumed the encapsulated content.
			SignerInformationStore signers = sp.getSignerInfos();
			Iterator it = signers.getSigners().iterator();

			String signTime = null;
			// Each signer overwrites signTime, so the last signer's time is returned. If the token
			// has no signers, the result is null.
			while (it.hasNext()) {
				SignerInformation information = (SignerInformation) it.next();
				AttributeTable attTable = information.getSignedAttributes();

				// Takes the first value of the signingTime signed attribute. A signer without
				// signed attributes or without this attribute causes a NullPointerException, which
				// the catch below turns into 850914.
				Time t = Time.getInstance(attTable.get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)
						.getDERObject());
				Date date = t.getDate();

				// Formats in the JVM's default time zone with a 24-hour clock and no zone suffix,
				// so the same token can print differently on differently configured hosts.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				signTime = sdf.format(date);
			}

			sp.close();
			return signTime;
		} catch (Exception e) {
			// Parsing, missing attributes and closing errors all arrive here as one 850914 error
			// that keeps the cause.
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
	}
	
	/**
	 * 文件摘要
	 * 
	 * @param algorithm
	 *            摘要算法，支持md5（不推荐使用）和sha1
	 * @param jtfSourcepath
	 *            源文件路径
	 * @param bufferSize
	 *            文件读写缓冲区大小，建议这个值大于文件大小
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 *             PKI异常
	 * @return Base64编码的摘要值
	 */
	public byte[] hash(String jtfSourcepath, int bufferSize, String algorithm, Session session) throws PKIException {
		// The empty branch means only "MD5" and "SHA1", matched exactly, get past this check.
		if (algorithm.equals(MD5) || algorithm.equals(SHA1)) {

		} else {
			throw new PKIException("850923", "不支持的文摘算法类型");
		}
		FileInputStream fis = null;
		try {
			// The stream is handed to the session, which reads the file in chunks of bufferSize.
			fis = new FileInputStream(jtfSourcepath);
		} catch (FileNotFoundException e) {
			throw new PKIException("850924", "对文件做HASH失败 " + e.getMessage(), e);
		}

		Mechanism mech = new Mechanism(algorithm);

		// Returns raw digest bytes; the Base64 encoding below is what callers receive and what
		// p1SignByHash and p7SignByHash expect as input.
		byte[] digest = session.digest(mech, fis, bufferSize);
		return Base64.encode(digest);
	}

	/**
	 * 消息摘要
	 * 
	 * @param data
	 *            原文
	 * @param algorithm
	 *            摘要算法，支持md5（不推荐使用）和sha1
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 *             PKI异常
	 * @return Base64编码的摘要值
	 */
	public byte[] hash(byte[] data, String algorithm, Session session) throws PKIException {
		// Same algorithm rule as the file variant: only the exact strings "MD5" or "SHA1".
		if (algorithm.equals(MD5) || algorithm.equals(SHA1)) {

		} else {
			throw new PKIException("850923", "不支持的文摘算法类型");
		}

		Mechanism mech = new Mechanism(algorithm);
		// The whole array is digested in one call.
		byte[] tmpOut = session.digest(mech, data);
		return Base64.encode(tmpOut);
	}

	/**
	 * 产生P1摘要值的签名。适合于原文过大，签名方和验签名方通过其他方式传递，而需要对原文HASH值做签名的情况
	 * 
	 * @param algorithm
	 *            签名/摘要算法，md5withrsa（不推荐使用）、sha1withrsa或sha256withrsa
	 * @param digestValue
	 *            Base64编码的原文摘要值
	 * @param jKey
	 *            签名密钥
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 *             PKI异常
	 * @return Base64编码的签名数据
	 */
	public byte[] p1SignByHash(byte[] digestValue, String algorithm, JKey jKey, Session session) throws PKIException {
		DERObjectIdentifier digestOID = null;
		// Chooses the digest OID that goes inside the DigestInfo. It must match the digest that
		// produced digestValue, because the verifier rebuilds the same structure from its own
		// algorithm argument.
		if (algorithm.equals(MD5_RSA)) {
			digestOID = PKCSObjectIdentifiers.md5;
		} else if (algorithm.equals(SHA1_RSA)) {
			digestOID = PKCSObjectIdentifiers.sha1;
		} else if (algorithm.equals(SHA256_RSA)) {
			digestOID = PKCSObjectIdentifiers.sha256;
		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}

		// DigestInfo is SEQUENCE { AlgorithmIdentifier(OID, NULL), OCTET STRING digest }. The
		// explicit NULL parameter is part of the bytes that p1VerifySignByHash compares exactly.
		AlgorithmIdentifier algId = new AlgorithmIdentifier(digestOID, new DERNull());
		DigestInfo dinfo = new DigestInfo(algId, Base64.decode(digestValue));
		byte[] enData = Parser.writeDERObj2Bytes(dinfo);

		// Instead of a sign call, the DER DigestInfo is passed to session.encrypt with the signing
		// key under PKCS1 padding. This signs a precomputed hash without hashing the data again.
		Mechanism mech = new Mechanism("RSA/ECB/PKCS1PADDING");
		byte[] signMsg = session.encrypt(mech, jKey, enData);
		return Base64.encode(signMsg);
	}

	/**
	 * P1消息签名
	 * 
	 * @param data
	 *            原文
	 * @param algorithm
	 *            签名算法，md5withrsa（不推荐使用）、sha1withrsa或sha256withrsa
	 * @param key
	 *            签名密钥
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 *             PKI异常
	 * @return Base64编码的签名数据
	 */
	public byte[] p1SignMessage(byte[] data, String algorithm, JKey key, Session session) throws PKIException {
		// 分析算法参数
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {
		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}
		// The algorithm string itself becomes the mechanism, so the session hashes data and signs
		// it in one step.
		Mechanism mech = new Mechanism(algorithm);
		// 签名
		byte[] sigData = session.sign(mech, key, data);

		// The raw signature bytes are Base64-encoded, which is the form p1VerifySignMessage
		// decodes.
		return Base64.encode(sigData);
	}

	/**
	 * P1消息签名时原文摘要值验签名
	 * 
	 * @param algorithm
	 *            签名算法，目前支持md5withrsa（不推荐使用）、sha1withrsa和sha256withrsa
	 * @param digestValue
	 *            Base64编码的原文摘要值
	 * @param signature
	 *            Base64编码的签名值数据
	 * @param x509Cert
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 *             pki异常
	 * @return true 验签通过，false 验签未通过
	 */
	public boolean p1VerifySignByHash(byte[] digestValue, byte[] signature, String algorithm, X509Cert x509Cert,
			Session session) throws PKIException {

		// Same mapping as p1SignByHash. A different algorithm than the one used for signing gives
		// a different OID inside the DigestInfo, so the comparison returns false rather than
		// throwing.
		DERObjectIdentifier digestOID = null;
		if (algorithm.equals(MD5_RSA)) {
			digestOID = PKCSObjectIdentifiers.md5;
		} else if (algorithm.equals(SHA1_RSA)) {
			digestOID = PKCSObjectIdentifiers.sha1;
		} else if (algorithm.equals(SHA256_RSA)) {
			digestOID = PKCSObjectIdentifiers.sha256;
		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}

		AlgorithmIdentifier algId = new AlgorithmIdentifier(digestOID, new DERNull());

		DigestInfo dinfo = new DigestInfo(algId, Base64.decode(digestValue));
		// Rebuilds the exact DER bytes that signing encrypted, so they can be compared without
		// parsing the recovered block.
		byte[] verifyData = Parser.writeDERObj2Bytes(dinfo);

		Mechanism mech = new Mechanism("RSA/ECB/PKCS1PADDING");
		// Recovers the padded-out DigestInfo by applying the certificate's public key to the
		// Base64-decoded signature.
		byte[] tmpOut = session.decrypt(mech, x509Cert.getPublicKey(), Base64.decode(signature));
		// A byte-for-byte comparison: any difference in digest, OID or encoding gives false.
		boolean b = Arrays.equals(tmpOut, verifyData);

		// The message mode flag is set, but sigerX509Cert and signedContent are left unchanged.
		verifyMsgOpt = true;
		return b;
	}

	/**
	 * P1消息签名验签名
	 * 
	 * @param data
	 *            原文
	 * @param signature
	 *            Base64编码的签名值数据
	 * @param algorithm
	 *            签名算法，目前支持md5withrsa（不推荐使用）、sha1withrsa和sha256withrsa
	 * @param x509Cert
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 *             PKI异常
	 * @return true 验签通过，false 验签未通过
	 */
	public boolean p1VerifySignMessage(byte[] data, byte[] signature, String algorithm, X509Cert x509Cert,
			Session session) throws PKIException {
		// 分析算法参数
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {
		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}

		Mechanism mech = new Mechanism(algorithm);
		// Data and the decoded signature go to the session, which hashes data with the named
		// algorithm and checks the result against the certificate's public key.
		boolean b = session.verifySign(mech, x509Cert.getPublicKey(), data, Base64.decode(signature));
		// Set whether or not the signature matched.
		verifyMsgOpt = true;
		return b;
	}

	/**
	 * 基于原有数字签名数据，使用另一密钥对原文摘要值签名，重新产生数字签名数据
	 * 
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）或SHA1withRSA
	 * @param digestValue
	 *            Base64编码的原文摘要值
	 * @param signature
	 *            Base64编码的原签名值
	 * @param x509Certs
	 *            签名证书
	 * @param jKey
	 *            签名密钥
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 *             PKI异常
	 * @return Base64编码的符合pkcs#7标准的签名数据
	 */
	public byte[] p7ReSignByHash(byte[] digestValue, byte[] signature, String algorithm, JKey jKey,
			X509Cert[] x509Certs, Session session) throws PKIException {
		PKCS7SignedData p7SignedData = null;
		// Only MD5_RSA and SHA1_RSA pass here; the mapping below sends everything other than
		// MD5_RSA to SHA1.
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA)) {

		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}
		p7SignedData = new PKCS7SignedData(session);
		// Loads the existing Base64 PKCS#7 data so that its signers and certificates are kept when
		// the new signer is added.
		p7SignedData.loadBase64(signature);

		Mechanism digestAlg = null;
		if (algorithm.equals(MD5_RSA)) {
			digestAlg = new Mechanism(MD5);
		} else {
			digestAlg = new Mechanism(SHA1);
		}

		// Adds a signer over the supplied digest without needing the content. The digest must have
		// been computed with digestAlg for the new signature to verify.
		byte[] tempBytes = p7SignedData.reSignSignedDataByHash(Base64.decode(digestValue), digestAlg, jKey, x509Certs,
				null);
		// Wraps the re-signed structure into the full ContentInfo form before it is
		// Base64-encoded.
		byte[] signedDataContent = p7SignedData.generateSignedDataContent(tempBytes);
		return Base64.encode(signedDataContent);
	}

	/**
	 * 基于原有文件数字签名数据，使用另一密钥签名，重新产生数字签名文件
	 * 
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）、SHA1withRSA或SHA256withRSA
	 * @param jtfSourcePath
	 *            原签名数据文件路径（封装原文）
	 * @param signedFilePath
	 *            新签名数据文件路径
	 * @param bufferSize
	 *            文件读写缓冲区大小，建议这个值大于文件大小
	 * @param jKey
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @exception PKIException
	 *                pki异常
	 */
	public void p7ReSignFile(String jtfSourcePath, String signedFilePath, int bufferSize, String algorithm, JKey jKey,
			X509Cert x509Certs, Session session) throws PKIException {
		// 分析算法参数
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {
		} else {
			// Same three-way check as the other file signers; the digest OID is chosen after the
			// input has been parsed.
			throw new PKIException("850911", "不支持的签名算法");
		}

		try {
			FileInputStream signedDataFis = new FileInputStream(jtfSourcePath);
			BufferedInputStream bufferedIs = new BufferedInputStream(signedDataFis, bufferSize);
			// Streams the existing encapsulated signature file through a buffer of bufferSize.
			CMSSignedDataParser p = new CMSSignedDataParser(bufferedIs);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// 读出封装的原文
			Streams.pipeAll(p.getSignedContent().getContentStream(), bos);
			// The streaming parser exposes certificates and signer infos only after the content
			// has been read, which is why the content is piped out above first.
			CertStore certstoreCERT = p.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signerers = p.getSignerInfos();

			// A null selector returns every certificate in the store, so all certificates from the
			// old file are carried into the new one.
			Collection certCollection = certstoreCERT.getCertificates(null);

			// 检查签名和摘要算法
			String digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
			// The sha1 default above is always replaced here, because the earlier check lets only
			// these three values through.
			if (algorithm.equals(MD5_RSA)) {
				digestAlgorithm = PKCSObjectIdentifiers.md5.getId();
			} else if (algorithm.equals(SHA1_RSA)) {
				digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
			} else if (algorithm.equals(SHA256_RSA)) {
				digestAlgorithm = PKCSObjectIdentifiers.sha256.getId();
			}

			FileOutputStream fos = new FileOutputStream(signedFilePath);
			// 实例化生成器类对象
			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

			// The new signer is added before the old ones are copied in.
			gen.addSigner(jKey, x509Certs, digestAlgorithm);

			// Existing signer infos are copied across, so the earlier signatures, which cover the
			// same content, stay valid in the new file.
			gen.addSigners(signerers);

			List certList = new ArrayList();
			X509Certificate x509Certificate = Parser.convertX509Cert(x509Certs);
			certList.add(x509Certificate);
			// The new certificate comes first, followed by all the old ones. A certificate already
			// in the old file is added again.
			certList.addAll(certCollection);
			gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList),
					"BC"));

			// true encapsulates the content, so the new file again carries the content.
			OutputStream os = gen.open(fos, true);

			BufferedOutputStream bOut = new BufferedOutputStream(os, bufferSize);
			// The whole content is held in memory in bos before it is written out, so memory use
			// grows with the size of the content.
			bos.writeTo(bOut);
			// Closing bOut flushes its buffer into the generator stream before the file stream is
			// closed below.
			bOut.close();
			bos.close();
			p.close();
			fos.close();
		} catch (Exception e) {
			// Any failure, including the parser, the certificate store or I/O, becomes 850912. The
			// output file may already exist partly written.
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * 基于原有游离态文件数字签名数据，使用另一密钥签名，重新产生数字签名文件
	 * 
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）、SHA1withRSA或SHA256withRSA
	 * @param jtfSourcePath
	 *            用于签名的原文文件路径
	 * @param signedFilePath
	 *            原签名数据文件路径
	 * @param msgOutFilePath
	 *            签名结果文件路径
	 * @param bufferSize
	 *            文件读写缓冲区大小，建议这个值大于文件大小
	 * @param jKey
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @exception PKIException
	 *                pki异常
	 */
	@SneakyThrows
	public void p7ReSignFileDetached(String jtfSourcePath, String signedFilePath, String msgOutFilePath,
			int bufferSize, String algorithm, JKey jKey, X509Cert x509Certs, Session session) {
		// 分析算法参数
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {
		} else {
			// With @SneakyThrows the checked PKIException is thrown even though the signature
			// declares no exception.
			throw new PKIException("850911", "不支持的签名算法");
		}

		try {
			FileInputStream signedDataFis = new FileInputStream(signedFilePath);
			BufferedInputStream bufferedIs = new BufferedInputStream(signedDataFis, bufferSize);

			// Unlike the streaming parser, CMSSignedData reads the whole existing detached
			// signature into memory. Its certificates and signers are available at once, with no
			// content to drain.
			CMSSignedData p = new CMSSignedData(bufferedIs);
			CertStore certstoreCERT = p.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signerers = p.getSignerInfos();

			Collection certCollection = certstoreCERT.getCertificates(null);

			// 检查签名和摘要算法
			String digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
			if (algorithm.equals(MD5_RSA)) {
				digestAlgorithm = PKCSObjectIdentifiers.md5.getId();
			} else if (algorithm.equals(SHA1_RSA)) {
				digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
			} else if (algorithm.equals(SHA256_RSA)) {
				digestAlgorithm = PKCSObjectIdentifiers.sha256.getId();
			}

			// 写签名数据文件
			FileOutputStream fos = new FileOutputStream(msgOutFilePath);
			// 实例化生成器类对象
			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

			// The new signer comes first, then the old signer infos are copied in. The old ones
			// only stay valid if jtfSourcePath holds the same bytes they were made over.
			gen.addSigner(jKey, x509Certs, digestAlgorithm);

			gen.addSigners(signerers);

			List certList = new ArrayList();
			X509Certificate x509Certificate = Parser.convertX509Cert(x509Certs);
			certList.add(x509Certificate);
			certList.addAll(certCollection);
			gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList),
					"BC"));

			// The one-argument open is used here. The content is read separately from
			// jtfSourcePath into the generator rather than taken from the old signature.
			OutputStream os = gen.open(fos);

			BufferedOutputStream bufferedOs = new BufferedOutputStream(os, bufferSize);

			FileInputStream fis = new FileInputStream(jtfSourcePath);
			BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
			// The loop length comes from available() on the raw stream. An empty file gives 0, so
			// the loop body never runs and an empty content is signed.
			int srcFileLength = fis.available();
			int len = 0;

			byte[] inBuffer = new byte[bufferSize];

			// Copies until len reaches that count. For example, with bufferSize 4096 and a
			// 10000-byte file read in full chunks, reads of 4096, 4096 and 1808 bring len to 10000
			// and the loop ends.
			while (srcFileLength > len) {
				int inLen = bis.read(inBuffer);
				if (inLen != -1) {
					bufferedOs.write(inBuffer, 0, inLen);
					len += inLen;
				} else if (srcFileLength != len) {
					// End of stream before the expected count means the file shrank while being
					// read. The exception is wrapped as 850912 below.
					throw new Exception("读取数据错误");
				} else {
					break;
				}
			}
			// bufferedOs is closed before fos, so buffered bytes pass through the generator stream
			// before the file stream closes.
			bis.close();
			bufferedOs.close();
			bufferedIs.close();
			fos.close();
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * 基于原有游离态文件数字签名数据，使用另一密钥签名，重新产生数字签名数据
	 * 
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）、SHA1withRSA或SHA256withRSA
	 * @param jtfSourcePath
	 *            用于签名的原文文件路径
	 * @param signMsg
	 *            Base64编码的原签名数据
	 * @param bufferSize
	 *            文件读写缓冲区大小，建议这个值大于文件大小
	 * @param jKey
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @return Base64编码的P7格式签名数据
	 * @exception PKIException
	 *                pki异常
	 */
	@SneakyThrows
	public byte[] p7ReSignFileDetachedOutMsg(String jtfSourcePath, byte[] signMsg, int bufferSize, String algorithm,
			JKey jKey, X509Cert x509Certs, Session session) {
		// 分析算法参数
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {
		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}

		try {
			// Same steps as p7ReSignFileDetached, except the old signature comes from Base64 bytes
			// and the result is returned instead of written to a file.
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(signMsg));
			BufferedInputStream bufferedIs = new BufferedInputStream(bais, bufferSize);

			// The whole decoded structure is parsed in memory, so bufferSize only affects the copy
			// buffer here.
			CMSSignedData p = new CMSSignedData(bufferedIs);
			CertStore certstoreCERT = p.getCertificatesAndCRLs("Collection", "BC");
			SignerInformationStore signerers = p.getSignerInfos();

			Collection certCollection = certstoreCERT.getCertificates(null);

			// 检查签名和摘要算法
			String digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
			if (algorithm.equals(MD5_RSA)) {
				digestAlgorithm = PKCSObjectIdentifiers.md5.getId();
			} else if (algorithm.equals(SHA1_RSA)) {
				digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
			} else if (algorithm.equals(SHA256_RSA)) {
				digestAlgorithm = PKCSObjectIdentifiers.sha256.getId();
			}

			// 写签名数据
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 实例化生成器类对象
			CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

			gen.addSigner(jKey, x509Certs, digestAlgorithm);

			gen.addSigners(signerers);

			List certList = new ArrayList();
			X509Certificate x509Certificate = Parser.convertX509Cert(x509Certs);
			certList.add(x509Certificate);
			certList.addAll(certCollection);
			gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList),
					"BC"));

			// The output is collected in memory, so the returned Base64 array is about four thirds
			// the size of the DER.
			OutputStream os = gen.open(baos);

			BufferedOutputStream bufferedOs = new BufferedOutputStream(os, bufferSize);

			FileInputStream fis = new FileInputStream(jtfSourcePath);
			BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
			int srcFileLength = fis.available();
			int len = 0;

			byte[] inBuffer = new byte[bufferSize];

			while (srcFileLength > len) {
				int inLen = bis.read(inBuffer);
				if (inLen != -1) {
					bufferedOs.write(inBuffer, 0, inLen);
					len += inLen;
				} else if (srcFileLength != len) {
					throw new Exception("读取数据错误");
				} else {
					break;
				}
			}
			bis.close();
			bufferedOs.close();
			bufferedIs.close();
			baos.close();
			// baos can be read after close, because closing a ByteArrayOutputStream does not
			// discard its bytes.
			return Base64.encode(baos.toByteArray());
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * 基于原有数字签名数据，使用另一密钥签名，重新产生数字签名数据
	 * 
	 * @param data
	 *            Base64编码的原签名数据
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）、SHA1withRSA或SHA256withRSA
	 * @param key
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 *             pki异常
	 * @return Base64编码的符合pkcs#7标准的签名数据
	 */
	public byte[] p7ReSignMessage(byte[] data, String algorithm, JKey key, X509Cert[] x509Certs, Session session)
			throws PKIException {
		// 分析算法参数
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {
		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}

		// Loads the existing Base64 signed data so that reSignSignedData can add a signer over the
		// content it already encapsulates.
		PKCS7SignedData p7SignedData = new PKCS7SignedData(session);
		p7SignedData.loadBase64(data);

		Mechanism digestAlg = null;
		// SHA256_RSA maps to the literal "SHA256" mechanism, because there is no constant for it;
		// anything else past the check becomes SHA1.
		if (algorithm.equals(MD5_RSA)) {
			digestAlg = new Mechanism(MD5);
		} else if (algorithm.equals(SHA256_RSA)) {
			digestAlg = new Mechanism("SHA256");
		} else {
			digestAlg = new Mechanism(SHA1);
		}

		// No content is passed, so the content is taken from the loaded data. For detached data
		// the variant with a content argument is needed.
		byte[] tempBytes = p7SignedData.reSignSignedData(digestAlg, key, x509Certs, null);
		// Produces the ContentInfo encoding that p7VerifySignMessage later loads with loadBase64.
		byte[] signedDataContent = p7SignedData.generateSignedDataContent(tempBytes);
		return Base64.encode(signedDataContent);
	}

	/**
	 * 基于原有数字签名数据，使用另一密钥游离态签名，重新产生数字签名数据
	 * 
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）、SHA1withRSA或SHA256withRSA
	 * @param digestValue
	 *            原文
	 * @param p7SignedData
	 *            Base64编码的原签名数据
	 * @param key
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 *             pki异常
	 * @return Base64编码的符合pkcs#7标准的签名数据
	 */
	public byte[] p7ReSignMessageDetached(byte[] digestValue, byte[] p7SignedData, String algorithm, JKey key,
			X509Cert[] x509Certs, Session session) throws PKIException {
		// 分析算法参数
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {
		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}

		// The parameter named digestValue is passed as the content for the new signer, in the same
		// way as the raw data in the detached message verify.
		PKCS7SignedData pCS7SignedData = new PKCS7SignedData(session);
		pCS7SignedData.loadBase64(p7SignedData);

		Mechanism digestAlg = null;
		if (algorithm.equals(MD5_RSA)) {
			digestAlg = new Mechanism(MD5);
		} else if (algorithm.equals(SHA256_RSA)) {
			digestAlg = new Mechanism("SHA256");
		} else {
			digestAlg = new Mechanism(SHA1);
		}
		// The extra first argument supplies the data that the loaded detached signature does not
		// carry.
		byte[] tempBytes = pCS7SignedData.reSignSignedData(digestValue, digestAlg, key, x509Certs, null);
		byte[] signedDataContent = pCS7SignedData.generateSignedDataContent(tempBytes);
		return Base64.encode(signedDataContent);
	}

	/**
	 * 摘要签名
	 * 
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）或SHA1withRSA
	 * @param digestValue
	 *            Base64编码的原文摘要值
	 * @param jKey
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 *             PKI异常
	 * @return Base64编码的符合pkcs#7标准的签名数据
	 */
	public byte[] p7SignByHash(byte[] digestValue, String algorithm, JKey jKey, X509Cert[] x509Certs, Session session)
			throws PKIException {

		// Only MD5_RSA and SHA1_RSA are accepted, so a SHA-256 digest cannot be signed through
		// this method.
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA)) {

		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}

		// A fresh PKCS7SignedData is created with no content loaded, because the signature is
		// built from the digest alone.
		PKCS7SignedData p7SignedData = new PKCS7SignedData(session);

		Mechanism digestAlg = null;
		if (algorithm.equals(MD5_RSA)) {
			digestAlg = new Mechanism(MD5);
		} else {
			digestAlg = new Mechanism(SHA1);
		}
		// The digest is Base64-decoded first, which matches the output format of the hash methods.
		// The DATA content type is recorded even though no content is attached.
		byte[] tempBytes = p7SignedData.generateSignedDataByHash(PKCS7SignedData.DATA, Base64.decode(digestValue),
				digestAlg, jKey, x509Certs, null);
		byte[] signedDataContent = p7SignedData.generateSignedDataContent(tempBytes);
		return Base64.encode(signedDataContent);
	}

	/**
	 * 产生P7格式文件数字签名
	 * 
	 * @param encapsulate
	 *            true 封装原文，false 原文需要从外部传递
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）、SHA1withRSA或SHA256withRSA
	 * @param jtfSourcePath
	 *            用于签名的原文文件路径
	 * @param signedFilePath
	 *            签名数据文件路径，路径父目录必须存在
	 * @param bufferSize
	 *            文件读写缓冲区大小，建议这个值大于文件大小
	 * @param jKey
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @exception PKIException
	 *                pki异常
	 */
	@SneakyThrows
	public void p7SignFile(boolean encapsulate, String jtfSourcePath, String signedFilePath, int bufferSize,
			String algorithm, JKey jKey, X509Cert x509Certs, Session session) {
		
		// 分析算法参数
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {
		} else {
			// Unlike the other file signers, each step after this check catches its own checked
			// exceptions. All of them map to 850912, so the caller gets the same code.
			throw new PKIException("850911", "不支持的签名算法");
		}

		// 实例化生成器类对象
		CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

		// 检查签名和摘要算法
		String digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
		// The digest OID string passed to addSigner. Because the check above has filtered the
		// input, the sha1 default is always overwritten.
		if (algorithm.equals(MD5_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.md5.getId();
		} else if (algorithm.equals(SHA1_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
		} else if (algorithm.equals(SHA256_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.sha256.getId();
		}

		try {
			// Registers the signing key and certificate. This must happen before open, since the
			// generator signs what is written through the stream it returns.
			gen.addSigner(jKey, x509Certs, digestAlgorithm);
		} catch (InvalidKeyException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		// Only the signer's own certificate is embedded; no chain certificates are added.
		List certList = new ArrayList();

		X509Certificate x509Certificate = Parser.convertX509Cert(x509Certs);
		certList.add(x509Certificate);

		CertStore certStore = null;

		try {
			// A "Collection" CertStore from the "BC" provider needs that provider registered,
			// otherwise NoSuchProviderException becomes 850912.
			certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		// 添加证书
		try {
			gen.addCertificatesAndCRLs(certStore);
		} catch (CMSException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (CertStoreException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		// The parent directory must already exist, or opening the file fails with
		// FileNotFoundException, wrapped as 850912.
		File file = new File(signedFilePath);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		try {
			// encapsulate decides whether the content is written inside the signed data or must be
			// handed to the verifier separately.
			OutputStream os = gen.open(fos, encapsulate);
			BufferedOutputStream bufferedOs = new BufferedOutputStream(os, bufferSize);

			FileInputStream fis = new FileInputStream(jtfSourcePath);
			BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
			// As in the other file signers, the expected length is the byte count that available()
			// reports when the file is opened.
			int srcFileLength = fis.available();
			int len = 0;

			byte[] inBuffer = new byte[bufferSize];

			// Reads of up to bufferSize bytes are written to the generator stream until len
			// reaches that count.
			while (srcFileLength > len) {
				int inLen = bis.read(inBuffer);
				if (inLen != -1) {
					bufferedOs.write(inBuffer, 0, inLen);
					len += inLen;
				} else if (srcFileLength != len) {
					throw new Exception("读取原文数据错误");
				} else {
					break;
				}
			}
			// The buffered stream is closed before fos, so all content passes through the
			// generator stream before the file stream is closed.
			bis.close();
			bufferedOs.close();
			fos.close();
		} catch (Exception e) {
			// Both I/O errors and the short-read exception from the loop end here as 850912.
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * 产生P7格式文件数字游离态签名
	 * 
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）、SHA1withRSA或SHA256withRSA
	 * @param jtfSourcePath
	 *            用于签名的原文文件路径
	 * @param bufferSize
	 *            文件读写缓冲区大小，建议这个值大于文件大小
	 * @param jKey
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @return Base64编码的P7格式签名数据
	 * @exception PKIException
	 *                pki异常
	 */
	@SneakyThrows
	public byte[] p7SignFileDetachedOutMsg(String jtfSourcePath, int bufferSize, String algorithm, JKey jKey,
			X509Cert x509Certs, Session session) {
		// 分析算法参数
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {
		} else {
			// Same steps as p7SignFile with encapsulate fixed to false, but the output goes to
			// memory and is returned as Base64.
			throw new PKIException("850911", "不支持的签名算法");
		}

		// 实例化生成器类对象
		CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

		// 检查签名和摘要算法
		String digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
		// The digest OID is chosen the same way as in p7SignFile.
		if (algorithm.equals(MD5_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.md5.getId();
		} else if (algorithm.equals(SHA1_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
		} else if (algorithm.equals(SHA256_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.sha256.getId();
		}

		try {
			gen.addSigner(jKey, x509Certs, digestAlgorithm);
		} catch (InvalidKeyException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		List certList = new ArrayList();

		X509Certificate x509Certificate = Parser.convertX509Cert(x509Certs);
		certList.add(x509Certificate);

		CertStore certStore = null;

		try {
			certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		// 添加证书
		try {
			gen.addCertificatesAndCRLs(certStore);
		} catch (CMSException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (CertStoreException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		// The detached signature is built in memory. Its size depends on the certificate and
		// signature, not on the file, since the content is not embedded.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// false keeps the content out of the output. A verifier must supply the same file, for
			// example through p7VerifySignFileDetachedOutMsg.
			OutputStream os = gen.open(baos, false);
			BufferedOutputStream bufferedOs = new BufferedOutputStream(os, bufferSize);

			FileInputStream fis = new FileInputStream(jtfSourcePath);
			BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
			int srcFileLength = fis.available();
			int len = 0;

			byte[] inBuffer = new byte[bufferSize];

			while (srcFileLength > len) {
				int inLen = bis.read(inBuffer);
				if (inLen != -1) {
					bufferedOs.write(inBuffer, 0, inLen);
					len += inLen;
				} else if (srcFileLength != len) {
					throw new Exception("读取原文数据错误");
				} else {
					break;
				}
			}
			bis.close();
			bufferedOs.close();
			baos.close();
			// Reading baos after close is fine, because a ByteArrayOutputStream keeps its bytes.
			return Base64.encode(baos.toByteArray());
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * 产生带签名MAC地址属性的P7格式文件数字游离态签名
	 * 
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）、SHA1withRSA或SHA256withRSA
	 * @param jtfSourcePath
	 *            用于签名的原文文件路径
	 * @param bufferSize
	 *            文件读写缓冲区大小，建议这个值大于文件大小
	 * @param jKey
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @return Base64编码的P7格式签名数据
	 * @exception PKIException
	 *                pki异常
	 */
	@SneakyThrows
	public byte[] p7SignFileDetachedOutMsgWithMAC(String jtfSourcePath, int bufferSize, String algorithm, JKey jKey,
			X509Cert x509Certs, Session session) {
		// 分析算法参数
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {
		} else {
			// Like p7SignFileDetachedOutMsg, but the signer also gets a signed attribute holding
			// the local MAC address.
			throw new PKIException("850911", "不支持的签名算法");
		}

		// 实例化生成器类对象
		CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

		// 检查签名和摘要算法
		String digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
		if (algorithm.equals(MD5_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.md5.getId();
		} else if (algorithm.equals(SHA1_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
		} else if (algorithm.equals(SHA256_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.sha256.getId();
		}
		try {
			// 将本机MAC地址作为签名属性
			DERObjectIdentifier oid = PKCSObjectIdentifiers.id_ct_MACAddress;
			// The attribute value is the fixed prefix followed by what MACAddressUtil reports for
			// this host. p7VerifySignFile* later reads it back into signedMAC.
			String value = CFCA_MAC_ID + MACAddressUtil.getMacAddress();
			// getBytes uses the platform default charset, so a verifier on a host with a different
			// default may decode the value differently.
			DEROctetString strValue = new DEROctetString(value.getBytes());
			DERSet dSet = new DERSet(strValue);
			ASN1EncodableVector vector = new ASN1EncodableVector();
			vector.add(oid);
			vector.add(dSet);
			// Builds the ASN.1 shape of a CMS Attribute: SEQUENCE { attrType OID, attrValues SET {
			// OCTET STRING } }.
			DERSequence de = new DERSequence(vector);
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(de);
			// An AttributeTable is built from a vector of such attribute sequences; here it holds
			// one entry.
			AttributeTable attributeTable = new AttributeTable(v);
			// DefaultSignedAttributeTableGenerator starts from this table and adds the standard
			// content type, signing time and message digest attributes, so the MAC attribute is
			// covered by the signature.
			gen.addSigner(jKey, x509Certs, digestAlgorithm, new DefaultSignedAttributeTableGenerator(attributeTable),
					null);
		} catch (InvalidKeyException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (IOException e) {
			// An IOException during this step is reported under its own code, 850614, not 850912.
			throw new PKIException("850614", "产生签名数据包失败", e);
		}

		List certList = new ArrayList();

		X509Certificate x509Certificate = Parser.convertX509Cert(x509Certs);
		certList.add(x509Certificate);

		CertStore certStore = null;

		try {
			certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		// 添加证书
		try {
			gen.addCertificatesAndCRLs(certStore);
		} catch (CMSException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (CertStoreException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// The content is detached, so only the signature structure with its attributes ends up
			// in baos.
			OutputStream os = gen.open(baos, false);
			BufferedOutputStream bufferedOs = new BufferedOutputStream(os, bufferSize);

			FileInputStream fis = new FileInputStream(jtfSourcePath);
			BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
			int srcFileLength = fis.available();
			int len = 0;

			byte[] inBuffer = new byte[bufferSize];

			while (srcFileLength > len) {
				int inLen = bis.read(inBuffer);
				if (inLen != -1) {
					bufferedOs.write(inBuffer, 0, inLen);
					len += inLen;
				} else if (srcFileLength != len) {
					throw new Exception("读取原文数据错误");
				} else {
					break;
				}
			}
			bis.close();
			bufferedOs.close();
			baos.close();
			return Base64.encode(baos.toByteArray());
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * 产生带签名MAC地址属性的P7格式文件数字签名
	 * 
	 * @param encapsulate
	 *            true 封装原文，false 原文需要从外部传递
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）、SHA1withRSA或SHA256withRSA
	 * @param jtfSourcePath
	 *            用于签名的原文文件路径
	 * @param signedFilePath
	 *            签名数据文件路径，路径父目录必须存在
	 * @param bufferSize
	 *            文件读写缓冲区大小，建议这个值大于文件大小
	 * @param jKey
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @exception PKIException
	 *                pki异常
	 */
	@SneakyThrows
	public void p7SignFileWithMAC(boolean encapsulate, String jtfSourcePath, String signedFilePath, int bufferSize,
			String algorithm, JKey jKey, X509Cert x509Certs, Session session) {
		
		// 分析算法参数
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {
		} else {
			// Same steps as p7SignFile, plus the MAC signed attribute built as in
			// p7SignFileDetachedOutMsgWithMAC.
			throw new PKIException("850911", "不支持的签名算法");
		}

		// 实例化生成器类对象
		CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator(session);

		// 检查签名和摘要算法
		String digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
		if (algorithm.equals(MD5_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.md5.getId();
		} else if (algorithm.equals(SHA1_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.sha1.getId();
		} else if (algorithm.equals(SHA256_RSA)) {
			digestAlgorithm = PKCSObjectIdentifiers.sha256.getId();
		}

		try {
			// 将本机MAC地址作为签名属性
			DERObjectIdentifier oid = PKCSObjectIdentifiers.id_ct_MACAddress;
			// The same prefix-plus-MAC value as the detached variant, so both kinds of output
			// carry an identical attribute from the same host.
			String value = CFCA_MAC_ID + MACAddressUtil.getMacAddress();
			DEROctetString strValue = new DEROctetString(value.getBytes());
			DERSet dSet = new DERSet(strValue);
			ASN1EncodableVector vector = new ASN1EncodableVector();
			vector.add(oid);
			vector.add(dSet);
			DERSequence de = new DERSequence(vector);
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(de);
			AttributeTable attributeTable = new AttributeTable(v);
			gen.addSigner(jKey, x509Certs, digestAlgorithm, new DefaultSignedAttributeTableGenerator(attributeTable),
					null);
		} catch (InvalidKeyException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (IOException e) {
			throw new PKIException("850614", "产生签名数据包失败", e);
		}

		List certList = new ArrayList();

		X509Certificate x509Certificate = Parser.convertX509Cert(x509Certs);
		certList.add(x509Certificate);

		CertStore certStore = null;

		try {
			certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
		} catch (NoSuchProviderException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		// 添加证书
		try {
			gen.addCertificatesAndCRLs(certStore);
		} catch (CMSException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		} catch (CertStoreException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		File file = new File(signedFilePath);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}

		try {
			// encapsulate applies here just as in p7SignFile.
			OutputStream os = gen.open(fos, encapsulate);
			BufferedOutputStream bufferedOs = new BufferedOutputStream(os, bufferSize);

			FileInputStream fis = new FileInputStream(jtfSourcePath);
			BufferedInputStream bis = new BufferedInputStream(fis, bufferSize);
			int srcFileLength = fis.available();
			int len = 0;

			byte[] inBuffer = new byte[bufferSize];

			while (srcFileLength > len) {
				int inLen = bis.read(inBuffer);
				if (inLen != -1) {
					bufferedOs.write(inBuffer, 0, inLen);
					len += inLen;
				} else if (srcFileLength != len) {
					throw new Exception("读取原文数据错误");
				} else {
					break;
				}
			}
			bis.close();
			bufferedOs.close();
			fos.close();
		} catch (Exception e) {
			throw new PKIException("850912", "产生文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * 消息签名
	 * 
	 * @param encapsulate
	 *            true 封装原文，false 原文需要从外部传递
	 * @param data
	 *            原文
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）、SHA1withRSA或SHA256withRSA
	 * @param jKey
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @exception PKIException
	 *                pki异常
	 * @return Base64编码的符合pkcs#7标准的签名数据
	 */
	public byte[] p7SignMessage(boolean encapsulate, byte[] data, String algorithm, JKey jKey, X509Cert[] x509Certs,
			Session session) throws PKIException {
		// Unlike p7SignByHash, this method accepts all three algorithms.
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {

		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}

		PKCS7SignedData p7SignedData = new PKCS7SignedData(session);

		Mechanism digestAlg = null;
		if (algorithm.equals(MD5_RSA)) {
			// Maps the signature algorithm to the digest mechanism PKCS7SignedData uses. SHA256 is
			// a literal here because no constant exists for it.
			digestAlg = new Mechanism(MD5);
		} else if (algorithm.equals(SHA256_RSA)) {
			digestAlg = new Mechanism("SHA256");
		} else {
			digestAlg = new Mechanism(SHA1);
		}
		// With encapsulate false, the data is signed but left out of the output, and
		// p7VerifySignMessageDetached must be given the same bytes.
		byte[] tempBytes = p7SignedData.generateSignedData(encapsulate, PKCS7SignedData.DATA, data, digestAlg, jKey,
				x509Certs, null);
		// The signed-data structure is wrapped into ContentInfo and then Base64-encoded for the
		// caller.
		byte[] signedDataContent = p7SignedData.generateSignedDataContent(tempBytes);
		return Base64.encode(signedDataContent);
	}

	/**
	 * 带签名MAC地址属性的消息签名
	 * 
	 * @param encapsulate
	 *            true 封装原文，false 原文需要从外部传递
	 * @param data
	 *            原文
	 * @param algorithm
	 *            签名算法，MD5withRSA（不推荐使用）、SHA1withRSA或SHA256withRSA
	 * @param jKey
	 *            签名密钥
	 * @param x509Certs
	 *            签名证书
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @exception PKIException
	 *                pki异常
	 * @return Base64编码的符合pkcs#7标准的签名数据
	 */
	public byte[] p7SignMessageWithMAC(boolean encapsulate, byte[] data, String algorithm, JKey jKey,
			X509Cert[] x509Certs, Session session) throws PKIException {
		// Same flow as p7SignMessage, but generateSignedDataWithMAC adds the MAC attribute inside
		// PKCS7SignedData.
		if (algorithm.equals(MD5_RSA) || algorithm.equals(SHA1_RSA) || algorithm.equals(SHA256_RSA)) {

		} else {
			throw new PKIException("850911", "不支持的签名算法");
		}

		PKCS7SignedData p7SignedData = new PKCS7SignedData(session);

		Mechanism digestAlg = null;
		if (algorithm.equals(MD5_RSA)) {
			digestAlg = new Mechanism(MD5);
		} else if (algorithm.equals(SHA256_RSA)) {
			digestAlg = new Mechanism("SHA256");
		} else {
			digestAlg = new Mechanism(SHA1);
		}
		// The result can be checked with p7VerifySignMessage, which also fills signedMAC from this
		// attribute.
		byte[] tempBytes = p7SignedData.generateSignedDataWithMAC(encapsulate, PKCS7SignedData.DATA, data, digestAlg,
				jKey, x509Certs, null);
		byte[] signedDataContent = p7SignedData.generateSignedDataContent(tempBytes);
		return Base64.encode(signedDataContent);
	}

	/**
	 * 摘要验签名
	 * 
	 * @param digestValue
	 *            Base64编码的摘要值
	 * @param p7SignedData
	 *            Base64编码的签名数据
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 * @return true 验签通过，false 验签未通过
	 */
	public boolean p7VerifySignByHash(byte[] digestValue, byte[] p7SignedData, Session session) throws PKIException {

		// Verifies a signature made over a digest, such as p7SignByHash output, without the
		// content.
		PKCS7SignedData pKCS7 = new PKCS7SignedData(session);
		pKCS7.loadBase64(p7SignedData);
		// The digest is Base64-decoded, matching the form produced by the hash methods, and
		// compared inside PKCS7SignedData.
		boolean b = pKCS7.verifyP7SignedDataByHash(Base64.decode(digestValue));

		// Message mode is set and the signer certificates are stored, but signedContent and
		// signedMAC are not updated here.
		verifyMsgOpt = true;
		this.sigerX509Cert = pKCS7.getSignerCerts();
		return b;
	}

	/**
	 * 验证P7签名类型文件
	 * 
	 * @param jtfOUTpath
	 *            输出原文文件路径，路径父目录必须存在
	 * @param signedFilePath
	 *            签名数据文件路径
	 * @param bufferSize
	 *            文件读写缓冲区大小，建议这个值大于文件大小
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @exception PKIException
	 *                pki异常
	 * @return true 验签通过，false 验签未通过
	 */
	public boolean p7VerifySignFile(String jtfOUTpath, String signedFilePath, int bufferSize, Session session)
			throws PKIException {

		// Verifies an encapsulated signature file and, as a side effect, writes the recovered
		// content to jtfOUTpath.
		FileInputStream isp = null;
		try {
			isp = new FileInputStream((signedFilePath));
		} catch (FileNotFoundException e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		BufferedInputStream bis = new BufferedInputStream(isp, bufferSize);

		CMSSignedDataParser sp = null;
		try {
			sp = new CMSSignedDataParser(bis);

			// The content is written out before any signature is checked. The file is created even
			// when verification later returns false.
			FileOutputStream contentOut = new FileOutputStream(jtfOUTpath);
			Streams.pipeAll(sp.getSignedContent().getContentStream(), contentOut);
			contentOut.close();

			// Read after the content has been fully piped out, as the streaming parser requires.
			CertStore certs = sp.getCertificatesAndCRLs("Collection", "BC");

			boolean b = false;
			SignerInformationStore signers = sp.getSignerInfos();
			Iterator it = signers.getSigners().iterator();

			// 验证签名
			while (it.hasNext()) {
				SignerInformation information = (SignerInformation) it.next();
				// Looks up the certificate matching the signer identifier (issuer and serial, or
				// subject key identifier) among those embedded in the file.
				Collection certCollection = certs.getCertificates(information.getSID());
				Iterator certIt = certCollection.iterator();
				// If no embedded certificate matches, next() throws NoSuchElementException, which
				// becomes 850914 rather than false.
				X509Certificate certificate1 = (X509Certificate) certIt.next();

				// b holds the result for the last signer checked. With no signers it stays false,
				// and the first failure stops the loop.
				b = information.verify(certificate1, "BC");

				if (b == false) {
					break;
				} else {
					// Each verified signer overwrites signedMAC, so with several signers the last
					// verified one wins.
					this.signedMAC = PKCS7SignedData.getSignedMAC(information.toSignerInfo().getAuthenticatedAttributes());
				}

			}

			// 获得签名者证书
			Collection arr = certs.getCertificates(null);
			// Every certificate in the store is kept, including issuer certificates, so
			// getSigerCert may return more than the signers.
			Iterator iter = arr.iterator();
			this.signerCertsList = new ArrayList();

			while (iter.hasNext()) {
				this.signerCertsList.add(iter.next());
			}

			sp.close();
			// Switches to file mode. verifyMsgOpt is cleared so that getSigerCert reads
			// signerCertsList instead of a stale message result.
			verifyFileOpt = true;
			verifyMsgOpt = false;
			return b;
		} catch (Exception e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * 验证P7游离态签名类型文件
	 * 
	 * @param jtfOUTpath
	 *            原文文件路径
	 * @param signedFilePath
	 *            签名数据文件路径
	 * @param bufferSize
	 *            文件读写缓冲区大小，建议这个值大于文件大小
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @exception PKIException
	 *                pki异常
	 * @return true 验签通过，false 验签未通过
	 */
	public boolean p7VerifySignFileDetached(String jtfOUTpath, String signedFilePath, int bufferSize, Session session)
			throws PKIException {

		// Here jtfOUTpath is an input: the original file that the detached signature covers.
		FileInputStream isp = null;
		try {
			isp = new FileInputStream((signedFilePath));
		} catch (FileNotFoundException e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
		BufferedInputStream bis = new BufferedInputStream(isp, bufferSize);

		FileInputStream fis = null;
		try {
			// A missing original file is reported with the same 850914 code as a missing signature
			// file.
			fis = new FileInputStream((jtfOUTpath));
		} catch (FileNotFoundException e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}

		// Wraps the original file as id-data typed content, so the parser can digest it in chunks
		// of bufferSize.
		CMSTypedStream is = new CMSTypedStream(PKCSObjectIdentifiers.data.getId(), fis, bufferSize);

		CMSSignedDataParser sp = null;
		try {
			// The two-stream constructor treats the signature as detached and takes the content
			// from is.
			sp = new CMSSignedDataParser(is, bis);

			// Draining pushes the whole original file through the digest calculators. Signatures
			// cannot be checked before this.
			sp.getSignedContent().drain();

			CertStore certs = sp.getCertificatesAndCRLs("Collection", "BC");

			boolean b = false;
			SignerInformationStore signers = sp.getSignerInfos();
			Iterator it = signers.getSigners().iterator();

			// 验证签名
			while (it.hasNext()) {
				SignerInformation information = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(information.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate certificate1 = (X509Certificate) certIt.next();

				b = information.verify(certificate1, "BC");

				if (b == false) {
					break;
				} else {
					this.signedMAC = PKCS7SignedData.getSignedMAC(information.toSignerInfo().getAuthenticatedAttributes());
				}

			}

			// 获得签名者证书
			Collection arr = certs.getCertificates(null);
			Iterator iter = arr.iterator();
			this.signerCertsList = new ArrayList();

			while (iter.hasNext()) {
				this.signerCertsList.add(iter.next());
			}

			sp.close();
			// Same result recording as p7VerifySignFile, so getSigerCert returns every certificate
			// in this signature's store.
			verifyFileOpt = true;
			verifyMsgOpt = false;
			return b;
		} catch (Exception e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * 验证P7游离态签名类型文件
	 * 
	 * @param jtfOUTpath
	 *            原文文件路径
	 * @param p7SignedData
	 *            Base64编码的签名数据
	 * @param bufferSize
	 *            文件读写缓冲区大小，建议这个值大于文件大小
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @exception PKIException
	 *                pki异常
	 * @return true 验签通过，false 验签未通过
	 */
	public boolean p7VerifySignFileDetachedOutMsg(String jtfOUTpath, byte[] p7SignedData, int bufferSize,
			Session session) throws PKIException {

		// Same as p7VerifySignFileDetached, but the signature arrives as Base64 bytes and is
		// decoded in memory.
		ByteArrayInputStream isp = new ByteArrayInputStream(Base64.decode(p7SignedData));

		BufferedInputStream bis = new BufferedInputStream(isp, bufferSize);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream((jtfOUTpath));
		} catch (FileNotFoundException e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}

		// The original file is streamed and digested just as in the file-based detached
		// verification.
		CMSTypedStream is = new CMSTypedStream(PKCSObjectIdentifiers.data.getId(), fis, bufferSize);

		CMSSignedDataParser sp = null;
		try {
			// The content comes from is and the signature structure from the decoded bytes.
			sp = new CMSSignedDataParser(is, bis);

			sp.getSignedContent().drain();

			CertStore certs = sp.getCertificatesAndCRLs("Collection", "BC");

			boolean b = false;
			SignerInformationStore signers = sp.getSignerInfos();
			Iterator it = signers.getSigners().iterator();

			// 验证签名
			while (it.hasNext()) {
				SignerInformation information = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(information.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate certificate1 = (X509Certificate) certIt.next();

				b = information.verify(certificate1, "BC");

				if (b == false) {
					break;
				} else {
					this.signedMAC = PKCS7SignedData.getSignedMAC(information.toSignerInfo().getAuthenticatedAttributes());
				}

			}

			// 获得签名者证书
			Collection arr = certs.getCertificates(null);
			Iterator iter = arr.iterator();
			this.signerCertsList = new ArrayList();

			while (iter.hasNext()) {
				this.signerCertsList.add(iter.next());
			}

			sp.close();
			verifyFileOpt = true;
			verifyMsgOpt = false;
			return b;
		} catch (Exception e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
	}

	/**
	 * 验消息签名
	 * 
	 * @param p7SignedData
	 *            Base64编码的签名数据
	 * @param session
	 *            每个使用到CFCA API的用户都需要获取自己的对话
	 * @throws PKIException
	 *             PKI异常
	 * @return true 验签通过，false 验签未通过
	 */
	public boolean p7VerifySignMessage(byte[] p7SignedData, Session session) throws PKIException {

		// Verifies an encapsulated Base64 message and collects the MAC, content and signer
		// certificates for the getters.
		PKCS7SignedData pKCS7 = new PKCS7SignedData(session);
		pKCS7.loadBase64(p7SignedData);
		// The result is stored in b, and the fields below are filled whether the signature matched
		// or not.
		boolean b = pKCS7.verifyP7SignedData();
		// Reads the MAC attribute through PKCS7SignedData rather than the parser loop used by the
		// file methods.
		this.signedMAC = pKCS7.getSignedMAC();
		verifyMsgOpt = true;
		// Only this verification fills signedContent, which getSignedContent returns while message
		// mode is set.
		this.signedContent = pKCS7.getContent();
		this.sigerX509Cert = pKCS7.getSignerCerts();
		return b;
	}

	/**
	 * Verifies a detached Base64 signature against data supplied by the caller and records the MAC
	 * and signer certificates.
	 */
	public boolean p7VerifySignMessageDetached(byte[] data, byte[] p7SignedData, Session session) throws PKIException {
		PKCS7SignedData pKCS7 = new PKCS7SignedData(session);
		pKCS7.loadBase64(p7SignedData);
		// The caller's data takes the place of the missing encapsulated content when digests are
		// compared.
		boolean b = pKCS7.verifyP7SignedData(data);
		
		// signedContent is not updated here, since the content came from the caller.
		this.signedMAC = pKCS7.getSignedMAC();
		verifyMsgOpt = true;
		this.sigerX509Cert = pKCS7.getSignerCerts();
		return b;
	}

	/**
	 * Checks a timestamp token's signatures the same way the file verifications check signed
	 * files, and records the token's certificates in file mode.
	 */
	public boolean verifyTimeStamp(byte[] timeStamp, Session session) throws PKIException {
		// This conversion runs outside the try, so any exception it throws is not wrapped as
		// 850914.
		byte[] base64TSA = Parser.convertBase64(timeStamp);
		try {
			InputStream is = new ByteArrayInputStream(Base64.decode(base64TSA));

			CMSSignedDataParser sp = new CMSSignedDataParser(is);
			// The token's content must be drained before the streaming parser exposes the
			// certificates and signer infos.
			sp.getSignedContent().drain();

			CertStore certs = sp.getCertificatesAndCRLs("Collection", "BC");

			boolean b = false;
			SignerInformationStore signers = sp.getSignerInfos();
			Iterator it = signers.getSigners().iterator();

			// 验证签名
			while (it.hasNext()) {
				SignerInformation information = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(information.getSID());
				Iterator certIt = certCollection.iterator();
				X509Certificate certificate1 = (X509Certificate) certIt.next();

				b = information.verify(certificate1, "BC");

				// Stops at the first signer that fails. Unlike the file methods, nothing is read
				// from a verified signer, so signedMAC keeps its earlier value.
				if (b == false) {
					break;
				}

			}

			// 获得签名者证书
			Collection arr = certs.getCertificates(null);
			// The token's certificates replace signerCertsList, so a later getSigerCert returns
			// them rather than those of a file verified earlier.
			Iterator iter = arr.iterator();
			this.signerCertsList = new ArrayList();

			while (iter.hasNext()) {
				this.signerCertsList.add(iter.next());
			}

			sp.close();
			// Sets file mode the same way as the file verifications, so getSigerCert reads the
			// list above.
			verifyFileOpt = true;
			verifyMsgOpt = false;
			return b;
		} catch (Exception e) {
			throw new PKIException("850914", "解析文件签名失败 " + e.getMessage(), e);
		}
	}
}
