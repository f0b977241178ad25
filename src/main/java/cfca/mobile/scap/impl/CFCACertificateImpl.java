/*
 * Wraps one DER certificate read from a key device. getInstance parses it, fills the DN, validity,
 * serial number and Base64 fields, and keeps the device it came from. signMessage checks its
 * arguments, has that device's driver make a SHA1-RSA signature with the device's real PIN, and
 * wraps the result as PKCS7 for PKCS7 types. Two static helpers unescape backslash sequences and
 * log a string re-decoded in another charset.
 */
package cfca.mobile.scap.impl;

import android.content.Context;
import android.util.Log;

import cfca.mobile.constant.CFCAPublicConstant.HashAlgorithm;
import cfca.mobile.constant.CFCAPublicConstant.SignatureType;
import cfca.mobile.constant.PKCSUtil;
import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.CFCACertificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 *
 * CFCA数字证书实现
 *
 */

public class CFCACertificateImpl implements CFCACertificate, Serializable {
	private static final long serialVersionUID = 6309889756842190700L;
	/**
	 * 持有者DN
	 */
	private String subjectDN;

	/**
	 * 颁发者DN
	 */
	private String issuerDN;

	/**
	 * 生效时间
	 */
	private Date notBefore;

	/**
	 * 过期时间
	 */
	private Date notAfter;

	/**
	 * 序列号
	 */
	private BigInteger serialNumber;

	/**
	 * Base64格式的证书数据
	 */
	private String certEncode;

	/**
	 * DER格式的证书数据
	 */
	private byte[] derCode;

	/**
	 * 当前证书为哪个设备中的证书
	 */
	private CFCAKeyDeviceImpl device;

	/**
	 * Private, so instances come only from getInstance, which fills every field.
	 */
	private CFCACertificateImpl() {
	}

	public static CFCACertificateImpl getInstance(byte[] cert,
			CFCAKeyDeviceImpl device) throws CodeException {
		CFCACertificateImpl certObj = null;
		// Any failure, including null or truncated input, becomes S_INVALID_CERTIFICATE. The
		// exception text is appended to the message, but no cause is attached.
		try {
			InputStream inStream = new ByteArrayInputStream(cert);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate x509 = (X509Certificate) cf
					.generateCertificate(inStream);
			certObj = new CFCACertificateImpl();
			certObj.setDevice(device);
			certObj.setDerCode(cert);
			certObj.setNotAfter(x509.getNotAfter());
			certObj.setNotBefore(x509.getNotBefore());
			// The subject string comes from BouncyCastle and the issuer string from the platform
			// factory, so the two DNs are formatted by different libraries.
			String subject = getSubjectDNFromCert(cert);
			certObj.setSubjectDN(subject);
			certObj.setIssuerDN(x509.getIssuerDN().getName());
			certObj.setSerialNumber(x509.getSerialNumber());
			// Base64 of the exact bytes given.
			certObj.setCertEncode(new String(Base64.encode(cert)));
		} catch (Exception e) {
			throw new CodeException(CodeException.S_INVALID_CERTIFICATE,
					"证书解析失败" + e);
		}
		return certObj;
	}

	/**
	 * 解析证书主题DN
	 */
	private static String getSubjectDNFromCert(byte[] derEncoding)
			throws CodeException {
		// Only IOException is wrapped here, as S_UNKOWN_ERROR. A failed cast escapes unwrapped.
		// From getInstance, either one is caught and rethrown as S_INVALID_CERTIFICATE.
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(derEncoding);
			ASN1Sequence asn1 = (ASN1Sequence) new ASN1InputStream(bais)
					.readObject();
			X509CertificateStructure x509 = new X509CertificateStructure(asn1);
			return x509.getTBSCertificate().getSubject().toString();
		} catch (IOException e) {
			throw new CodeException(CodeException.S_UNKOWN_ERROR,
					"解析证书DN错误：" + e.getMessage(), e);
		}
	}

	/**
	 * 获取持有人DN
	 */
	public String getSubjectDN() {
		return this.subjectDN;
	}

	/**
	 * 获取颁发者DN
	 */
	public String getIssuerDN() {
		return this.issuerDN;
	}

	/**
	 * 获取生效时间
	 */
	public Date getNotBefore() {
		return this.notBefore;
	}

	/**
	 * 获取过期时间
	 */
	public Date getNotAfter() {
		return this.notAfter;
	}

	/**
	 * 获取证书序列号
	 */
	public BigInteger getSerialNumber() {
		return this.serialNumber;
	}

	/**
	 * 获取base64格式的证书数据
	 */
	public String getCertEncode() {
		return this.certEncode;
	}

	/**
	 * Returns the stored array itself, so a caller's changes alter the bytes that are later
	 * signed.
	 */
	public byte[] getDerCode() {
		return derCode;
	}

	public CFCAKeyDeviceImpl getDevice() {
		return device;
	}

	public void setCertEncode(String certEncode) {
		this.certEncode = certEncode;
	}

	public void setDerCode(byte[] derCode) {
		this.derCode = derCode;
	}

	public void setDevice(CFCAKeyDeviceImpl device) {
		this.device = device;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	/**
	 * 签名
	 */
	public byte[] signMessage(String devPwd, Context objContext, byte[] strData)
			throws CodeException {
		// A null or empty password, a null context or null data gives S_INVALID_PARAMETER. An
		// empty data array is accepted.
		if (devPwd == null || devPwd.length() == 0 || objContext == null
				|| strData == null || strData.length < 0) {
			throw new CodeException(CodeException.S_INVALID_PARAMETER,
					"签名方法传参数不合法");
		}
		// This public path always uses SHA1-RSA with SIGN_PKCS1, so the driver's raw signature is
		// returned and neither PKCS7 branch runs.
		return this.signMessage(devPwd, objContext, strData,
				HashAlgorithm.SHA1_RSA,
				SignatureType.SIGN_PKCS1);
	}

	/**
	 * 签名
	 * 
	 * @param devPwd
	 *            设备密码
	 * @param objContext
	 *            Android上下文
	 * @param strData
	 *            要签名的数据
	 * @param alg
	 *            摘要算法
	 * @param type
	 *            签名类型
	 * @return 签名数据
	 */
	private byte[] signMessage(String devPwd, Context objContext,
			byte[] strData, HashAlgorithm alg,
			SignatureType type) throws CodeException {
		try {
			byte[] signMessage = getDevice().getDriver().signMessage(derCode,
					getDevice().getRealPinCode(devPwd), objContext, strData,
					PKCSUtil.getStringFromAlgorithm(alg), "");

			// Both PKCS7 types pass this certificate. The flag is true for SIGN_PKCS7 and false
			// for SIGN_PKCS7_DETACH. Any other type returns the driver's bytes unchanged.
			if (type.equals(SignatureType.SIGN_PKCS7)) {
				signMessage = PKCSUtil.getPKCS7ByPKCS1(signMessage, alg, true,
						strData, derCode);
			} else if (type.equals(SignatureType.SIGN_PKCS7_DETACH)) {
				signMessage = PKCSUtil.getPKCS7ByPKCS1(signMessage, alg, false,
						strData, derCode);
			}
			return signMessage;
		} catch (CodeException e) {
			throw e;
		} catch (Exception e) {
			throw new CodeException(CodeException.S_UNKOWN_ERROR,
					"封装签名类型错误签名失败！", e);
		}
	}

	/**
	 * Unescapes Java-style text. A backslash, u and four hex digits become that char. Backslash t,
	 * r, n and f become the control chars, and a backslash before any other char keeps just that
	 * char.
	 */
	public static String unicodeToUtf8(String theString) {
		char aChar;
		int len = theString.length();
		StringBuffer outBuffer = new StringBuffer(len);
		for (int x = 0; x < len;) {
			aChar = theString.charAt(x++);
			// A trailing lone backslash, or fewer than four chars after u, makes charAt throw
			// StringIndexOutOfBoundsException.
			if (aChar == '\\') {
				aChar = theString.charAt(x++);
				if (aChar == 'u') {
					int value = 0;
					// Builds the value four bits per digit. For the digits 0, 0, 4, 1 it goes 0,
					// 0, 4, then 4*16+1 = 65, which is the char A.
					for (int i = 0; i < 4; i++) {
						aChar = theString.charAt(x++);
						switch (aChar) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							value = (value << 4) + aChar - '0';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = (value << 4) + 10 + aChar - 'a';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = (value << 4) + 10 + aChar - 'A';
							break;
						default:
							throw new IllegalArgumentException(
									"Malformed   \\uxxxx   encoding.");
						}

					}
					outBuffer.append((char) value);
				} else {
					if (aChar == 't')
						aChar = '\t';
					else if (aChar == 'r')
						aChar = '\r';
					else if (aChar == 'n')
						aChar = '\n';
					else if (aChar == 'f')
						aChar = '\f';
					outBuffer.append(aChar);
				}
			} else
				outBuffer.append(aChar);
		}
		return outBuffer.toString();
	}

	/**
	 * 打印字符串，调试手机乱码时可用
	 * 
	 * @param tag
	 *            打印时使用的标签
	 * @param name
	 *            字符串
	 * @param source
	 *            原编码
	 * @param oper
	 *            目标编码
	 */
	public static void printString(String tag, String name, String source,
			String oper) {
		try {
			// Encodes name with charset source and decodes those bytes as charset oper, logging
			// the result at error level. An unknown charset or a null name logs the exception
			// message instead.
			Log.e("**++**!!" + tag, new String(name.getBytes(source), oper));
		} catch (Exception e) {
			Log.e("**++**!!" + tag, e.getMessage());
		}
	}

}
