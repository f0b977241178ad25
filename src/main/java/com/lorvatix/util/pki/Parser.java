/*
 * Converts keys, certificates and signatures between four forms: JKey objects (a type string such
 * as "RSA_Private" plus encoded bytes), JCA Key and certificate objects, BouncyCastle ASN.1
 * structures, and fixed byte layouts used by a hardware device or a little-endian CryptoAPI-style
 * blob. The type string picks the path: convertKey dispatches to the private, public or secret
 * converters. SPKI2Key and key2SPKI move between SubjectPublicKeyInfo and JKey, and
 * softKey2HardKey and hardKey2SoftKey move between PKCS#8 or SPKI DER and the device layouts. Most
 * paths encode and parse through writeDERObj2Bytes and writeBytes2DERObj, and failures surface as
 * PKIException with a numeric code. The only shared state is the constant b64Code table, and the
 * JCA key factories need the "BC" provider registered.
 */
package com.lorvatix.util.pki;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.SneakyThrows;

/**
 * 解析器类
 */
public class Parser {
	
	/**
	 * Base64编码字符表（含回车换行）
	 */
	private static final byte[] b64Code = { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
			'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
			'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g',
			'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
			'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', '+', '/', '=', '\r', '\n' };
	
	/**
	 * 反向DN
	 * @param a_dn 原始DN
	 * @return
	 */
	public static String ReverseDN(String a_dn) {
		// Every comma separates two parts, each part is trimmed, and the parts are joined in
		// reverse order with a bare ",". For example, "CN=a, O=b, C=c" splits into [CN=a, O=b,
		// C=c]. The loop then builds "CN=a", then "O=b,CN=a", then "C=c,O=b,CN=a". Input with no
		// comma comes back trimmed, and "" returns "".
		Vector a = new Vector();
		String temp = a_dn;
		while (temp.indexOf(",") != -1) {
			a.add(temp.substring(0, temp.indexOf(",")).trim());
			temp = temp.substring(temp.indexOf(",") + 1, temp.length()).trim();
		}
		a.add(temp);
		int count = a.size();
		String res = "";
		for (int i = 0; i < count; i++) {
			if (i == 0) {
				res = a.get(i).toString().trim() + res;
			} else {
				res = a.get(i).toString().trim() + "," + res;
			}
		}
		return res;
	}
	
	/**
	 * 主题公钥信息类型转换为密钥
	 * @param spki
	 * @return
	 * @throws PKIException
	 */
	public static JKey SPKI2Key(SubjectPublicKeyInfo spki) throws PKIException {
		
		// The whole SPKI is DER-encoded and stored as the JKey bytes, so convertPublicKey can
		// later read them back with X509EncodedKeySpec. The key type comes from the algorithm OID,
		// and only rsaEncryption and id_ecPublicKey are mapped.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DEROutputStream dOut = new DEROutputStream(bOut);
		try {
			dOut.writeObject(spki.getDERObject());
			byte[] spkiBytes = bOut.toByteArray();
			JKey jKey;
			if ((spki.getAlgorithmId().getObjectId()).equals(PKCSObjectIdentifiers.rsaEncryption)) {
				jKey = new JKey("RSA_Public", spkiBytes);
			} else if ((spki.getAlgorithmId().getObjectId()).equals(X9ObjectIdentifiers.id_ecPublicKey)) {
				jKey = new JKey("ECDES_Public", spkiBytes);
			} else {
				
				// This throw sits inside the try, so the catch below wraps it again with the same
				// code and a generic message, keeping this exception as the cause.
				throw new PKIException("850305", "主题公钥信息转换为公钥失败 密钥类型不合法");
			}
			return jKey;
		} catch (Exception e) {
			throw new PKIException("850305", "主题公钥信息转换为公钥失败", e);
		}
	}
	
	public static byte[] convertBase64(byte[] derCert) {
		// Copies the input and drops every byte 10 (LF) and 13 (CR), so "QUJD\r\nRA==" becomes
		// "QUJDRA==". Nothing is decoded. The loop ends when the value read, cast to byte, equals
		// -1.
		ByteArrayInputStream bIn = new ByteArrayInputStream(derCert);
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		while (true) {
			byte b = (byte) bIn.read();
			if (b == -1) {
				break;
			} else if (b != 10 && b != 13) {
				bOut.write(b);
			}
		}
		return bOut.toByteArray();
	}
	
	/**
	 * 证书撤销列表转换
	 * @param structure
	 * @return
	 * @throws PKIException
	 */
	public static CertificateList convertCFCACertList2BCCertList(CertificateList structure) throws PKIException {
		CertificateList cList;
		// The structure is DER-encoded and the bytes parsed again, so the returned CertificateList
		// is built only from the encoding. Only IOException is caught here. A top-level object
		// that is not a SEQUENCE raises an uncaught ClassCastException, and encoding failures
		// arrive as 850306 from writeDERObj2Bytes.
		byte[] bts = writeDERObj2Bytes(structure.getDERObject());
		ByteArrayInputStream byteIn = new ByteArrayInputStream(bts);
		ASN1InputStream derIn = new ASN1InputStream(byteIn);
		try {
			ASN1Sequence sec = (ASN1Sequence) derIn.readObject();
			cList = new CertificateList(sec);
		} catch (IOException e) {
			throw new PKIException("", "convert CFCAX509CertStructure to BCX509CertStructure failture.", e);
		}
		return cList;
	}
	
	/**
	 * 证书结构转换
	 * @param structure
	 * @return
	 * @throws PKIException
	 */
	public static X509CertificateStructure convertCFCACertStruct2BCCertStruct(X509CertificateStructure structure)
			throws PKIException {
		X509CertificateStructure cStructure;
		// Same round trip as the CertificateList variant above: encode to DER, read one SEQUENCE
		// back, and build a new X509CertificateStructure from it.
		byte[] bts = writeDERObj2Bytes(structure.getDERObject());
		ByteArrayInputStream byteIn = new ByteArrayInputStream(bts);
		ASN1InputStream derIn = new ASN1InputStream(byteIn);
		try {
			ASN1Sequence sec = (ASN1Sequence) derIn.readObject();
			cStructure = new X509CertificateStructure(sec);
		} catch (IOException e) {
			throw new PKIException("", "convert CFCAX509CertStructure to BCX509CertStructure failture.", e);
		}
		return cStructure;
	}
	
	/**
	 * 公钥信息转换
	 * @param pubKey
	 * @return
	 */
	@SneakyThrows
	public static JKey convertCFCAPublicKey(java.security.PublicKey pubKey) {
		JKey jc_PubKey = null;
		// Any algorithm name that contains "RSA" is accepted, and the key's getEncoded bytes
		// (X.509 SubjectPublicKeyInfo for JCA public keys) are stored as "RSA_Public". Every other
		// algorithm throws 850303, which @SneakyThrows lets escape without a throws clause.
		if (pubKey.getAlgorithm().indexOf("RSA") >= 0) {
			jc_PubKey = new JKey("RSA_Public", pubKey.getEncoded());
		} else {
			
			throw new PKIException("850303", "公钥转换失败 密钥类型不合法 "
					+ pubKey.getAlgorithm());
		}
		return jc_PubKey;
	}
	
	/**
	 * 密钥信息转换
	 * @param priKey
	 * @return
	 * @throws PKIException
	 */
	public static Key convertKey(JKey priKey) throws PKIException {
		// Names are compared exactly and case-sensitively. Each list matches the set that the
		// chosen helper checks again, so a key that reaches a helper passes that helper's own
		// check.
		String Algorithm = priKey.getKeyType();
		java.security.Key key;
		
		if (Algorithm.equals("DES") || Algorithm.equals("DESede") || Algorithm.equals("RC2")
				|| Algorithm.equals("RC4") || Algorithm.equals("CAST5") || Algorithm.equals("IDEA")
				|| Algorithm.equals("AES") || Algorithm.equals("PBEWithMD5AndDES")
				|| Algorithm.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC")
				|| Algorithm.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")
				|| Algorithm.equals("PBEWITHSHAAND40BITRC4") || Algorithm.equals("PBEWITHSHAAND128BITRC4")
				|| Algorithm.equals("PBEWithMD5AndRC2") || Algorithm.equals("PBEWithSHA1AndRC2")
				|| Algorithm.equals("PBEWithSHA1AndDES")) {
			
			// 对称密钥
			key = convertSecretKey(priKey);
		} else if (Algorithm.equals("RSA_Private") || Algorithm.equals("RSA_PrivateID")
				|| Algorithm.equals("DSA_Private") || Algorithm.equals("ECDES_Private")) {
			// 私钥
			key = convertPrivateKey(priKey);
		} else if (Algorithm.equals("RSA_Public") || Algorithm.equals("RSA_PublicID")
				|| Algorithm.equals("DSA_Public") || Algorithm.equals("ECDES_Public")) {
			// 公钥
			key = convertPublicKey(priKey);
		} else {
			throw new PKIException("850300", "密钥转换操作失败 密钥类型不合法 " + Algorithm);
		}
		return key;
	}
	
	/**
	 * 转换私钥
	 * @param priKey
	 * @return
	 * @throws PKIException
	 */
	public static PrivateKey convertPrivateKey(JKey priKey) throws PKIException {
		Key result = null;
		String Algorithm = priKey.getKeyType();
		if (!(Algorithm.equals("RSA_Private") || Algorithm.equals("RSA_PrivateID")
				|| Algorithm.equals("DSA_Private") || Algorithm.equals("ECDES_Private"))) {
			
			throw new PKIException("850302", "私钥转换失败 密钥类型不合法 " + Algorithm);
		}
		try {
			// The text before "_" names the KeyFactory algorithm; for example, "RSA_Private" gives
			// "RSA", and "ECDES" stands for "EC". The "BC" provider must be registered, and the key
			// bytes must be PKCS#8.
			KeyFactory kf = KeyFactory.getInstance(Algorithm.substring(0, Algorithm.indexOf("_")).replace("ECDES", "EC"), "BC");
			result = kf.generatePrivate(new PKCS8EncodedKeySpec(priKey.getKey()));
		} catch (Exception e) {
			
			throw new PKIException("850302", "私钥转换失败", e);
		}
		return (PrivateKey) result;
	}
	
	/**
	 * 转换公钥
	 * @param pubKey
	 * @return
	 */
	@SneakyThrows
	public static PublicKey convertPublicKey(JKey pubKey) {
		Key result = null;
		// The key bytes must be X.509 SPKI DER, as stored by SPKI2Key or convertCFCAPublicKey. The
		// factory name comes from the type the same way as in convertPrivateKey: "ECDES_Public"
		// gives "EC" and "RSA_PublicID" gives "RSA". Both an unknown type and a factory failure
		// report 850303.
		String Algorithm = pubKey.getKeyType();
		if (Algorithm.equals("RSA_Public") || Algorithm.equals("RSA_PublicID")
				|| Algorithm.equals("DSA_Public") || Algorithm.equals("ECDES_Public")) {
			try {
				KeyFactory kf = KeyFactory.getInstance(Algorithm.substring(0, Algorithm.indexOf("_")).replace("ECDES", "EC"), "BC");
				result = kf.generatePublic(new X509EncodedKeySpec(pubKey.getKey()));
			} catch (Exception e) {
				
				throw new PKIException("850303", "公钥转换失败", e);
			}
		} else {
			throw new PKIException("850303", "公钥转换失败 密钥类型不合法 " + Algorithm);
		}
		return (PublicKey) result;
	}
	
	/**
	 * 转换密钥
	 * @param priKey
	 * @return
	 * @throws PKIException
	 */
	public static SecretKey convertSecretKey(JKey priKey) throws PKIException {
		SecretKey result = null;
		try {
			// For PBE algorithms the key bytes are the password. They are decoded with the
			// platform default charset into chars, and the PBEKeySpec holds only that password,
			// with no salt or iteration count.
			if (priKey.getKeyType().equals("PBEWithMD5AndDES")
					|| priKey.getKeyType().equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC")
					|| priKey.getKeyType().equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")
					|| priKey.getKeyType().equals("PBEWITHSHAAND40BITRC4")
					|| priKey.getKeyType().equals("PBEWITHSHAAND128BITRC4")
					|| priKey.getKeyType().equals("PBEWithMD5AndRC2")
					|| priKey.getKeyType().equals("PBEWithSHA1AndRC2")
					|| priKey.getKeyType().equals("PBEWithSHA1AndDES")) {
				
				String user_key = new String(priKey.getKey());
				char[] passKey = user_key.toCharArray();
				PBEKeySpec myKeySpec = new PBEKeySpec(passKey);
				SecretKeyFactory mySKeyFactory = SecretKeyFactory.getInstance(priKey.getKeyType(), "BC");
				result = mySKeyFactory.generateSecret(myKeySpec);
			} else {
				// Any other type uses the raw bytes as key material under the type name.
				// SecretKeySpec rejects an empty array with IllegalArgumentException, which is
				// reported as 850301.
				result = new javax.crypto.spec.SecretKeySpec(priKey.getKey(), priKey.getKeyType());
			}
		} catch (Exception e) {
			throw new PKIException("850301", "对称密钥转换失败", e);
		}
		return result;
	}
	
	/**
	 * 转换X509证书类型
	 * @param x509Cert
	 * @return
	 * @throws PKIException
	 */
	public static X509Certificate convertX509Cert(X509Cert x509Cert) throws PKIException {
		try {
			// The certificate's encoded form is parsed by the default X.509 CertificateFactory
			// rather than a named provider. On failure only e.toString() goes into the message,
			// and no cause is attached.
			java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bais = new ByteArrayInputStream(x509Cert.getEncoded());
			return (X509Certificate) cf.generateCertificate(bais);
		} catch (Exception e) {
			throw new PKIException ("850311", "转换证书到X509Certificate失败 " + e.toString());
		}
	}
	
	/**
	 * 自定义数据转软库私钥
	 * @param keyAlgorithm
	 * @param modulus
	 * @param privateExponent
	 * @param publicExponent
	 * @param prime1
	 * @param prime2
	 * @param exponent1
	 * @param exponent2
	 * @param coefficient
	 * @return
	 * @throws PKIException
	 */
	public static byte[] customData2SoftPrivateKey(String keyAlgorithm,
			byte[] modulus, byte[] privateExponent, byte[] publicExponent,
			byte[] prime1, byte[] prime2, byte[] exponent1, byte[] exponent2,
			byte[] coefficient) throws PKIException {
		// Only "RSA_Private" is accepted. All eight components are then read as unsigned
		// big-endian values and packed into PKCS#8.
		if (!keyAlgorithm.equals("RSA_Private"))
			throw new PKIException("850308", "加密机密钥转换软库密钥失败 密钥类型不合法");
		BigInteger modulusInt, privateExponentInt, publicExponentInt, prime1Int, prime2Int, exponent1Int, exponent2Int, coefficientInt;
		
		// A first byte with its top bit set is negative as a Java byte, so a 0x00 is put in front
		// to make BigInteger read the value as positive. For example, {0xC1,0x05} alone would be
		// -16123, and {0x00,0xC1,0x05} is 49413. An empty array throws
		// ArrayIndexOutOfBoundsException, which is not wrapped.
		if (modulus[0] < 0) {
			byte[] temp = new byte[modulus.length + 1];
			temp[0] = 0x00;
			System.arraycopy(modulus, 0, temp, 1, modulus.length);
			modulusInt = new BigInteger(temp);
		} else {
			modulusInt = new BigInteger(modulus);
		}
		
		if (privateExponent[0] < 0) {
			byte[] temp = new byte[privateExponent.length + 1];
			temp[0] = 0x00;
			System.arraycopy(privateExponent, 0, temp, 1, privateExponent.length);
			privateExponentInt = new BigInteger(temp);
		} else {
			privateExponentInt = new BigInteger(privateExponent);
		}
		
		if (publicExponent[0] < 0) {
			byte[] temp = new byte[publicExponent.length + 1];
			temp[0] = 0x00;
			System.arraycopy(publicExponent, 0, temp, 1, publicExponent.length);
			publicExponentInt = new BigInteger(temp);
		} else {
			publicExponentInt = new BigInteger(publicExponent);
		}
		
		if (prime1[0] < 0) {
			byte[] temp = new byte[prime1.length + 1];
			temp[0] = 0x00;
			System.arraycopy(prime1, 0, temp, 1, prime1.length);
			prime1Int = new BigInteger(temp);
		} else {
			prime1Int = new BigInteger(prime1);
		}
		
		if (prime2[0] < 0) {
			byte[] temp = new byte[prime2.length + 1];
			temp[0] = 0x00;
			System.arraycopy(prime2, 0, temp, 1, prime2.length);
			prime2Int = new BigInteger(temp);
		} else {
			prime2Int = new BigInteger(prime2);
		}
		
		if (exponent1[0] < 0) {
			byte[] temp = new byte[exponent1.length + 1];
			temp[0] = 0x00;
			System.arraycopy(exponent1, 0, temp, 1, exponent1.length);
			exponent1Int = new BigInteger(temp);
		} else {
			exponent1Int = new BigInteger(exponent1);
		}
		
		if (exponent2[0] < 0) {
			byte[] temp = new byte[exponent2.length + 1];
			temp[0] = 0x00;
			System.arraycopy(exponent2, 0, temp, 1, exponent2.length);
			exponent2Int = new BigInteger(temp);
		} else {
			exponent2Int = new BigInteger(exponent2);
		}
		
		if (coefficient[0] < 0) {
			byte[] temp = new byte[coefficient.length + 1];
			temp[0] = 0x00;
			System.arraycopy(coefficient, 0, temp, 1, coefficient.length);
			coefficientInt = new BigInteger(temp);
		} else {
			coefficientInt = new BigInteger(coefficient);
		}
		
		// RSAPrivateKeyStructure takes modulus, publicExponent, privateExponent, then the primes,
		// exponents and coefficient. This order differs from this method's own parameter order, so
		// the arguments are rearranged here.
		RSAPrivateKeyStructure rsaPriKey = new RSAPrivateKeyStructure(modulusInt, publicExponentInt, privateExponentInt,
				prime1Int, prime2Int, exponent1Int, exponent2Int, coefficientInt);
		
		// Uses the rsaEncryption OID with null parameters. The returned PrivateKeyInfo DER is
		// PKCS#8, which convertPrivateKey accepts under "RSA_Private".
		AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
		
		PrivateKeyInfo p8Key = new PrivateKeyInfo(algId, rsaPriKey.getDERObject());
		
		return writeDERObj2Bytes(p8Key.getDERObject());
	}
	
	/**
	 * 数据转软库EC私钥
	 * @param sigData
	 * @return
	 */
	public static byte[] customData2SoftPrivateKey(byte[] sigData) {
		// sigData is read as an unsigned big-endian scalar, so no sign byte is needed. The result
		// is a bare ECPrivateKey DER with no PKCS#8 wrapper.
		ECPrivateKeyStructure priKey = new ECPrivateKeyStructure(new BigInteger(1, sigData));
		return writeDERObj2Bytes(priKey.getDERObject());
	}
	
	/**
	 * 数据转软库签名数据
	 * @param sigData
	 * @return
	 */
	public static byte[] customData2SoftSignData(byte[] sigData) {
		// sigData is taken as r followed by s, each of equal length. For 64 bytes, r is bytes
		// 0..31 and s is bytes 32..63. For 65 bytes both halves are 32 long and the last byte is
		// not used.
		byte[] r = new byte[sigData.length / 2];
		byte[] s = new byte[sigData.length / 2];
		
		System.arraycopy(sigData, 0, r, 0, sigData.length / 2);
		System.arraycopy(sigData, sigData.length / 2, s, 0, sigData.length / 2);
		
		// r、s 按无符号整数解析
		BigInteger rInt = new BigInteger(1, r);
		BigInteger sInt = new BigInteger(1, s);
		// DER INTEGER encoding adds a 0x00 when the top bit is set, so the output of SEQUENCE { r,
		// s } varies in length with the values.
		DERInteger rDERInt = new DERInteger(rInt);
		DERInteger sDERInt = new DERInteger(sInt);
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(rDERInt);
		v.add(sDERInt);
		ASN1Sequence sigSequence = new DERSequence(v);
		byte[] result = sigSequence.getDEREncoded();
		return result;
	}
	
	/**
	 * 密钥转换
	 * @param keyData
	 * @param len
	 * @return
	 * @throws PKIException
	 */
	public static byte[] cvtCryptoAPIKeyToPKCS8PrvKey(byte[] keyData, int len) throws PKIException {
		// The whole blob is reversed, which turns little-endian data into big-endian. With len as
		// the key size in bits, k = len/8 bytes is used for the two full-size values and p =
		// len/16 bytes for the five half-size ones. For example, len 1024 reads 128 + 5*64 + 128 =
		// 576 bytes. The return value of read is ignored, so a short input leaves trailing zeros.
		byte[] inKeyData = new byte[keyData.length];
		for (int n = 0; n < keyData.length; n++) {
			inKeyData[n] = keyData[keyData.length - n - 1];
		}
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(inKeyData);
			
			int k, p;
			k = len / 8;
			p = len / 16;
			
			// 从逆序后的数据中依次读取各分量
			byte[] modulus = new byte[k];
			bais.read(modulus);
			
			// After the reversal each local holds the component at its read position, not always
			// the one its name gives. With a blob from cvtPKCS8PrvKeyToCryptoAPIKey, the first k
			// bytes are the private exponent and the last k bytes the modulus.
			DERInteger modulusNum = cvtDERInt(modulus);
			
			byte[] prime1 = new byte[p];
			bais.read(prime1);
			DERInteger prime1Num = cvtDERInt(prime1);
			
			byte[] prime2 = new byte[p];
			bais.read(prime2);
			DERInteger prime2Num = cvtDERInt(prime2);
			
			byte[] exponent1 = new byte[p];
			bais.read(exponent1);
			DERInteger exponent1Num = cvtDERInt(exponent1);
			
			byte[] exponent2 = new byte[p];
			bais.read(exponent2);
			DERInteger exponent2Num = cvtDERInt(exponent2);
			
			byte[] coefficient = new byte[p];
			bais.read(coefficient);
			DERInteger coefficientNum = cvtDERInt(coefficient);
			
			byte[] privateExponent = new byte[k];
			bais.read(privateExponent);
			DERInteger privateExponentNum = cvtDERInt(privateExponent);
			
			// 获取publicExponent
			byte[] publicExponent = new byte[3];
			// The public exponent is fixed at 0x010001 (65537) and is not read from the blob, so
			// the blob's key must use this exponent.
			publicExponent[0] = 0x01;
			publicExponent[1] = 0x00;
			publicExponent[2] = 0x01;
			DERInteger publicExponentNum = new DERInteger(publicExponent);
			
			// 生成RSA私钥的VERSION信息
			byte[] Version_b = new byte[1];
			// A single zero byte encodes INTEGER 0 as the version field.
			DERInteger Version = new DERInteger(Version_b);
			
			// 生成RSA私钥ASN1格式
			ASN1EncodableVector v = new ASN1EncodableVector();
			// Traced with the read positions above, this order yields version, modulus,
			// publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient.
			// That is the order RSAPrivateKeyStructure expects, so reordering these adds breaks
			// the result.
			v.add(Version);
			v.add(privateExponentNum);
			v.add(publicExponentNum);
			v.add(modulusNum);
			v.add(coefficientNum);
			v.add(exponent2Num);
			v.add(exponent1Num);
			v.add(prime2Num);
			v.add(prime1Num);
			ASN1Sequence privateKeySec = new DERSequence(v);
			// RSA私钥算法
			AlgorithmIdentifier aId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
			// RSA私钥结构
			RSAPrivateKeyStructure privateKey = new RSAPrivateKeyStructure(privateKeySec);
			// PKCS8格式私钥
			return writeDERObj2Bytes(new PrivateKeyInfo(aId, privateKey.getDERObject()));
		} catch (Exception e) {
			
			throw new PKIException("850300", "密钥转换操作失败 " + e.toString());
		}
	}
	
	/**
	 * DERInteger转换
	 * @param num
	 * @return
	 */
	private static DERInteger cvtDERInt(byte[] num) {
		DERInteger numNum;
		// Same sign rule as customData2SoftPrivateKey: {0x80} becomes {0x00,0x80}, which
		// DERInteger reads as 128 rather than -128. An empty array throws.
		if (num[0] < 0) {
			byte[] newNum = new byte[num.length + 1];
			newNum[0] = 0x00;
			System.arraycopy(num, 0, newNum, 1, num.length);
			numNum = new DERInteger(newNum);
		} else {
			numNum = new DERInteger(num);
		}
		return numNum;
	}
	
	/**
	 * CryptoAPI密钥转换
	 * @param prvKeyBytes
	 * @param len
	 * @return
	 * @throws PKIException
	 */
	public static byte[] cvtPKCS8PrvKeyToCryptoAPIKey(byte[] prvKeyBytes, int len) throws PKIException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(prvKeyBytes);
			// The PKCS#8 wrapper is removed to reach the RSAPrivateKey SEQUENCE. Its elements are
			// at PKCS#1 positions: 1 modulus, 3 privateExponent, 4 prime1, 5 prime2, 6 exponent1,
			// 7 exponent2, 8 coefficient.
			ASN1Sequence prvKey = (ASN1Sequence) new ASN1InputStream(bais).readObject();
			PrivateKeyInfo p8Prv = new PrivateKeyInfo(prvKey);
			prvKey = (ASN1Sequence) p8Prv.getPrivateKey();
			
			// count = 2k + 5p = 4p + 5p = 9p. For len 2048 this gives k = 256, p = 128 and count =
			// 1152.
			int count = len / 16 * 9;
			int k, p;
			k = len / 8;
			int flag = 0;
			p = len / 16;
			byte[] result = new byte[count];
			
			// The DER encoding includes tag, length and any sign byte. Copying only the last k (or
			// p) bytes keeps the low-order magnitude bytes, so each value must fit in that width.
			byte[] privateExponent = writeDERObj2Bytes((DERInteger) prvKey.getObjectAt(3));
			System.arraycopy(privateExponent, privateExponent.length - k, result, flag, k);
			flag += k;
			
			byte[] coefficient = writeDERObj2Bytes((DERInteger) prvKey.getObjectAt(8));
			System.arraycopy(coefficient, coefficient.length - p, result, flag, p);
			flag += p;
			
			byte[] exponent2 = writeDERObj2Bytes((DERInteger) prvKey.getObjectAt(7));
			System.arraycopy(exponent2, exponent2.length - p, result, flag, p);
			flag += p;
			
			byte[] exponent1 = writeDERObj2Bytes((DERInteger) prvKey.getObjectAt(6));
			System.arraycopy(exponent1, exponent1.length - p, result, flag, p);
			flag += p;
			
			byte[] prime2 = writeDERObj2Bytes((DERInteger) prvKey.getObjectAt(5));
			System.arraycopy(prime2, prime2.length - p, result, flag, p);
			flag += p;
			
			byte[] prime1 = writeDERObj2Bytes((DERInteger) prvKey.getObjectAt(4));
			System.arraycopy(prime1, prime1.length - p, result, flag, p);
			flag += p;
			
			byte[] modulus = writeDERObj2Bytes((DERInteger) prvKey.getObjectAt(1));
			System.arraycopy(modulus, modulus.length - k, result, flag, k);
			
			// Reversing the buffer gives a little-endian layout with the modulus first and the
			// private exponent last. cvtCryptoAPIKeyToPKCS8PrvKey undoes this by reversing its
			// input first.
			byte[] result_copy = new byte[result.length];
			for (int n = 0; n < result.length; n++) {
				result_copy[n] = result[result.length - n - 1];
			}
			
			return result_copy;
		} catch (Exception e) {
			
			throw new PKIException("850300", "密钥转换操作失败 " + e.toString());
		}
	}
	
	/**
	 * 硬件密钥转换软库密钥
	 * @param keyType
	 * @param keyDate
	 * @return
	 * @throws PKIException
	 */
	public static byte[] hardKey2SoftKey(String keyType, byte[] keyDate) throws PKIException {
		byte[] keyData;
		// For "RSA_Public", keyDate becomes the BIT STRING contents of a new SPKI under
		// rsaEncryption. This is the inverse of the "RSA_Public" branch of softKey2HardKey.
		if (keyType.equals("RSA_Public")) {
			try {
				AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
				SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(algId, keyDate);
				keyData = writeDERObj2Bytes(spki);
			} catch (Exception e) {
				throw new PKIException("850308", "加密机密钥转换软库密钥失败", e);
			}
		} else if (keyType.equals("RSA_Private")) {
			try {
				AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
				// keyDate must be a DER RSAPrivateKey SEQUENCE, which is wrapped into PKCS#8. This
				// is the inverse of the "RSA_Private" branch of softKey2HardKey.
				RSAPrivateKeyStructure rsaPrv = new RSAPrivateKeyStructure((ASN1Sequence) writeBytes2DERObj(keyDate));
				
				PrivateKeyInfo pki = new PrivateKeyInfo(algorithm, rsaPrv.getDERObject());
				keyData = writeDERObj2Bytes(pki);
			} catch (Exception e) {
				throw new PKIException("850308", "加密机密钥转换软库密钥失败", e);
			}
		} else {
			throw new PKIException("850308", "加密机密钥转换软库密钥失败 密钥类型不合法");
		}
		return keyData;
	}
	
	/**
	 * 硬件密钥转换PKCS8格式的密钥
	 * @param signMech
	 * @param priKey
	 * @return
	 * @throws PKIException
	 */
	public static PrivateKeyInfo hardPriKey2PKCS8(Mechanism signMech, byte[] priKey) throws PKIException {
		try {
			AlgorithmIdentifier algId;
			// Only the exact string "RSA" selects rsaEncryption. Every other mechanism gets
			// id_ecPublicKey with null parameters, so no curve is named in the algorithm
			// identifier.
			if (signMech.getMechanismType().equals("RSA")) {
				algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
			} else {algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, null);}
			// priKey (a DER RSAPrivateKey or ECPrivateKey) is wrapped into a PKCS#8 PrivateKeyInfo
			// under algId.
			return new PrivateKeyInfo(algId, writeBytes2DERObj(priKey));
		} catch (Exception e) {
			throw new PKIException("850308", "加密机密钥转换软库密钥失败", e);
		}
	}
	
	/**
	 * 是否为BASE64编码
	 * @param data
	 * @return
	 */
	public static boolean isBase64Encode(byte[] data) {
		// b64Code holds 67 bytes: the 64-symbol alphabet, '=', CR and LF. Each byte of data must
		// match one of them, and neither the position of '=' nor the length is checked. An empty
		// array returns true.
		boolean result = false;
		// 每个字节都必须是 b64Code 中的字符
		for (int i = 0; i < data.length; i++) {
			boolean flag = false;
			for (int j = 0; j < b64Code.length; j++) {
				if (data[i] == b64Code[j]) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				return result;
			}
		}
		return true;
	}
	
	/**
	 * 判断两个数组是否相等
	 * @param data1 第一个数组
	 * @param data2 第二个数组
	 * @return
	 */
	public static boolean isEqualArray(byte[] data1, byte[] data2) {
		// Arrays of different lengths return false at once. Otherwise the comparison stops at the
		// first differing byte. A null argument throws NullPointerException at .length.
		boolean result = false;
		if (data1.length == data2.length) {
			for (int i = 0; i < data1.length; i++) {
				if (data1[i] != data2[i]) {
					return result;
				}
			}
			return true;
		}
		return result;
	}
	
	/**
	 * 密钥转换为主题公钥信息
	 * @param key
	 * @return
	 */
	@SneakyThrows
	public static SubjectPublicKeyInfo key2SPKI(JKey key) {
		// Only "RSA_Public", "DSA_Public", "ECDES_Public" and "ECDES_PublicID" are accepted. The
		// key bytes must already be SPKI DER, the form SPKI2Key stores. A parse error or a
		// non-SEQUENCE top level is reported as 850304.
		String keyType = key.getKeyType();
		if (keyType.equals("RSA_Public") || keyType.equals("DSA_Public")
				|| keyType.equals("ECDES_Public") || keyType.equals("ECDES_PublicID")) {
			byte[] spkiBytes = key.getKey();
			ByteArrayInputStream bais = new ByteArrayInputStream(spkiBytes);
			ASN1InputStream ain = new ASN1InputStream(bais);
			try {
				return new SubjectPublicKeyInfo((ASN1Sequence) ain.readObject());
			} catch (Exception e) {
				
				throw new PKIException("850304", "公钥转换为主题公钥信息失败", e);
			}
		} else {
			throw new PKIException("850304", "公钥转换为主题公钥信息失败 密钥类型不合法 "
					+ keyType);
		}
		
	}
	
	/**
	 * 构造DER对象
	 * @param oct
	 * @return
	 * @throws PKIException
	 */
	public static ASN1Sequence oct2Seq(ASN1OctetString oct) throws PKIException {
		// The octet string's contents are parsed as one DER object and cast to SEQUENCE. Only the
		// first object is read, and a non-SEQUENCE raises ClassCastException, which is reported as
		// 850312.
		byte[] bytes = oct.getOctets();
		ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
		ASN1Sequence p7 = null;
		ASN1InputStream ain = new ASN1InputStream(bin);
		try {
			p7 = (ASN1Sequence) ain.readObject();
		} catch (Exception e) {
			throw new PKIException("850312", "使用OctetString构造DER对象失败", e);
		}
		return p7;
	}
	
	/**
	 * 单行数据转多行数据
	 * @param singleBytes
	 * @return
	 * @throws PKIException
	 */
	public static byte[] singleLine2MultiLine(byte[] singleBytes) throws PKIException {
		// A CRLF is written before every byte whose index is a nonzero multiple of 64, with none
		// at the end. For example, 130 bytes give 64, CRLF, 64, CRLF, 2. An empty array gives an
		// empty result.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		try {
			for (int n = 0; n < singleBytes.length; n++) {
				if (n != 0 && n % 64 == 0) {
					bOut.write("\r\n".getBytes());
				}
				bOut.write(singleBytes[n]);
			}
		} catch (Exception e) {
			throw new PKIException("850310", "单行数据转多行数据,添加回车换行失败", e);
		}
		return bOut.toByteArray();
	}
	/**
	 * 软库密钥转换加密机密钥
	 * @param keyType
	 * @param priOrPubKey
	 * @return
	 * @throws PKIException
	 */
	public static byte[] softKey2HardKey(String keyType, byte[] priOrPubKey) throws PKIException {
		byte[] bt_Key;
		// Returns the SPKI's BIT STRING contents, which for rsaEncryption is the DER RSAPublicKey
		// without the SPKI wrapper.
		if (keyType.equals("RSA_Public")) {
			try {
				ASN1Sequence pubKey = (ASN1Sequence) writeBytes2DERObj(priOrPubKey);
				SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(pubKey);
				bt_Key = spki.getPublicKeyData().getBytes();
			} catch (Exception e) {
				throw new PKIException("850309", "软库密钥转换加密机密钥失败", e);
			}
		} else if (keyType.equals("RSA_Private")) {
			try {
				// The PKCS#8 wrapper is removed, and the inner RSAPrivateKey is returned as DER.
				ASN1Sequence priKey = (ASN1Sequence) writeBytes2DERObj(priOrPubKey);
				PrivateKeyInfo pki = new PrivateKeyInfo(priKey);
				priKey = (ASN1Sequence) pki.getPrivateKey();
				
				RSAPrivateKeyStructure rsaPri = new RSAPrivateKeyStructure(priKey);
				
				bt_Key = writeDERObj2Bytes(rsaPri);
			} catch (Exception e) {
				throw new PKIException("850309", "软库密钥转换加密机密钥失败", e);
			}
		} else if (keyType.equals("ECDES_Private")) {
			try {
				ASN1Sequence priKey = (ASN1Sequence) writeBytes2DERObj(priOrPubKey);
				// As for RSA, the PKCS#8 wrapper is removed to reach the inner ECPrivateKey.
				priKey = (ASN1Sequence) new PrivateKeyInfo(priKey).getPrivateKey();
				ECPrivateKeyStructure ecPri = new ECPrivateKeyStructure(priKey);
				byte[] data = ecPri.getKey().toByteArray();
				// BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set; it is
				// stripped so that only the magnitude bytes remain.
				if (data[0] == 0x00) {
					byte[] temp = new byte[data.length - 1];
					System.arraycopy(data, 1, temp, 0, temp.length);
					data = temp;
				}
				
				// 8字节头部，后接32字节私钥
				byte[] a = Hex.decode("b4");
				// Header bytes 1 and 5 are set and the other six stay zero. The same header is
				// built in the ECDES_Public branch.
				byte[] fill_data = new byte[8];
				fill_data[1] = a[0];
				fill_data[5] = 0x01;
				
				// Layout is an 8-byte header followed by 32 key bytes. A shorter value is
				// left-padded with zeros; a longer one makes the copy throw (850309).
				bt_Key = new byte[40];
				System.arraycopy(fill_data, 0, bt_Key, 0, fill_data.length);
				// For example, a 32-byte scalar fills offsets 8..39, and a 31-byte scalar starts
				// at offset 9 and leaves byte 8 zero.
				System.arraycopy(data, 0, bt_Key, 40 - data.length, data.length);
			} catch (Exception e) {
				throw new PKIException("850309", "软库密钥转换加密机密钥失败", e);
			}
		} else if (keyType.equals("ECDES_Public")) {
			try {
				ASN1Sequence pubKey = (ASN1Sequence) writeBytes2DERObj(priOrPubKey);
				SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(pubKey);
				// puby must be at least 65 bytes (04 || X || Y with 32-byte coordinates). A
				// shorter BIT STRING makes the copies below throw, which is reported as 850309.
				byte[] puby = spki.getPublicKeyData().getBytes();
				// 8字节头部，后接各补32字节零的X、Y坐标
				byte[] a = Hex.decode("b4");
				byte[] fill_data = new byte[8];
				fill_data[1] = a[0];
				fill_data[5] = 0x01;
				byte[] x = puby;
				byte[] zero_data = new byte[32];
				// 136 = 8-byte header + 4 x 32. puby is the uncompressed point 04 || X || Y:
				// X (puby[1..32]) goes to offset 8, zeros to 40, Y (puby[33..64]) to 72, zeros to 104.
				bt_Key = new byte[136];
				System.arraycopy(fill_data, 0, bt_Key, 0, fill_data.length);
				System.arraycopy(x, 1, bt_Key, 8, 32);
				System.arraycopy(zero_data, 0, bt_Key, 40, 32);
				System.arraycopy(x, 33, bt_Key, 72, 32);
				System.arraycopy(zero_data, 0, bt_Key, 104, 32);
			} catch (Exception e) {
				throw new PKIException("850309", "软库密钥转换加密机密钥失败", e);
			}
		} else {
			throw new PKIException("850309", "软库密钥转换加密机密钥失败 密钥类型不合法");
		}
		return bt_Key;
	}
	
	/**
	 * DER对象
	 * @param bytes
	 * @return
	 * @throws PKIException
	 */
	public static DERObject writeBytes2DERObj(byte[] bytes) throws PKIException {
		// Reads one DER object from the start of bytes, and any trailing bytes are not examined.
		// Parse failures become 850307. hardKey2SoftKey, hardPriKey2PKCS8 and softKey2HardKey use
		// this to turn raw key bytes into ASN.1.
		DERObject ob = null;
		ByteArrayInputStream bIn = new ByteArrayInputStream(bytes);
		ASN1InputStream ain = new ASN1InputStream(bIn);
		try {
			ob = ain.readObject();
		} catch (Exception e) {
			throw new PKIException("850307", "使用byte构造DER对象失败", e);
		}
		return ob;
	}
	
	/**
	 * 获取DER对象byte编码
	 * @param ob
	 * @return
	 */
	@SneakyThrows
	public static byte[] writeDERObj2Bytes(DEREncodable ob) {
		// Returns the DER encoding of ob. @SneakyThrows lets the 850306 PKIException escape
		// although the signature declares nothing, so callers such as customData2SoftPrivateKey
		// receive it unchecked.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DEROutputStream dOut = new DEROutputStream(bOut);
		try {
			dOut.writeObject(ob);
			return bOut.toByteArray();
		} catch (Exception e) {
			
			throw new PKIException("850306", "获取DER对象byte编码失败", e);
		}
	}
	
}
