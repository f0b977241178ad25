package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import org.bouncycastle.util.encoders.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 本类用于应用程序的数据保护(机密性保护)操作。
 * 
 */
public class EncryptUtil {
	public static final String PBE_SHA1_3DES = "PBEWITHSHAAND3-KEYTRIPLEDES-CBC";

	public static final String PBE_SHA1_RC4 = "PBEWITHSHAAND128BITRC4";

	public static final String RC4 = "RC4";

	public static final String PBE_MD5_DES = "PBEWithMD5AndDES";

	public static final String PBE_SHA1_DES = "PBEWithSHA1AndDES";

	public static final String DES3_ECB = "DESede/ECB/PKCS7Padding";

	public static final String DES3_CBC = "DESede/CBC/PKCS7Padding";

	public static final String DES_ECB = "DES/ECB/PKCS7Padding";

	public static final String DES_CBC = "DES/CBC/PKCS7Padding";

	public static final byte[] IV_8 = { 50, 51, 52, 53, 54, 55, 56, 57 };

	public static final byte[] IV_16 = { 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4,
			5, 6, 7, 8 };

	/**
	 * 本方法利用密钥对象解密数据。
	 * 
	 * <p>
	 * 密钥对象所对应的密钥值，必须和加密时所用的密钥一致。
	 * </p>
	 * 
	 * <p>
	 * 支持如下算法:
	 * <ul>
	 * <li>RC4</li>
	 * <li>DES/ECB/PKCS7Padding( DES 算法 ECB 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DES/CBC/PKCS7Padding( DES 算法 CBC 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DESede/ECB/PKCS7Padding( 3DES 算法 ECB 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DESede/CBC/PKCS7Padding( 3DES 算法 CBC 模式时填充方式为 PKCS7Padding)</li>
	 * </ul>
	 * </p>
	 * 
	 * Example:
	 * <tt>EncryptUtil.decryptByKey("DESede/CBC/PKCS7Padding", keyEntry, encryptedData, session);
	 * </tt>
	 * 
	 * @param algorithm
	 *            字符 串参数，指明采用的算法类型，必须是上述算法之一
	 * @param keyEntry
	 *            密钥对象， 必须为对称密钥
	 * @param data
	 *            将要被解密的密文，须为 BASE64 编码
	 * @param session
	 *            产生密钥的会话
	 * @return 解密后的明文
	 * 
	 * @throws PKIException
	 *             执行失败时抛出
	 */
	public static byte[] decryptByKey(String algorithm, JKey keyEntry,
			byte[] data, Session session) throws PKIException {
		if (algorithm.equals("RC4") || algorithm.equals("DES/ECB/PKCS7Padding")
				|| algorithm.equals("DES/CBC/PKCS7Padding")
				|| algorithm.equals("DESede/ECB/PKCS7Padding")
				|| algorithm.equals("DESede/CBC/PKCS7Padding")) {
			Mechanism mechanism = null;
			if ((algorithm.indexOf("CBC") > 0) && (algorithm.indexOf("AES") > 0)) {
				CBCParam cbcParam = new CBCParam();
				cbcParam.setIv(IV_16);
				mechanism = new Mechanism(algorithm, cbcParam);
			} else if (algorithm.indexOf("CBC") > 0) {
				CBCParam cbcParam = new CBCParam();
				cbcParam.setIv(IV_8);
				mechanism = new Mechanism(algorithm, cbcParam);
			} else {
				mechanism = new Mechanism(algorithm);
			}

			return session.decrypt(mechanism, keyEntry, Base64.decode(data));
		}
		throw new PKIException("850916", "不支持的加密算法类型");
	}

	/**
	 * 本方法利用输入的口令解密数据。
	 * 
	 * <p>
	 * 支持的算法: <li>PBEWithMD5AndDES</li> <li>PBEWithSHA1AndDES</li>
	 * </p>
	 * 
	 * Example:
	 * <tt>EncryptUtil.decryptByPWD("PBEWithSHA1AndDES", "111111", encryptedData, session)
	 * </tt>
	 * 
	 * 
	 * @param algorithm
	 *            字符 串参数，指明采用的算法类型，必须是上述 PBE 算法之一
	 * @param password
	 *            口令
	 * @param data
	 *            将要被解密的密文，须为 BASE64 编码
	 * @param session
	 *            产生密钥的会话
	 * 
	 * @return 解密后的明文数据
	 * 
	 * @throws PKIException
	 *             执行失败时抛出
	 */
	public static byte[] decryptByPWD(String algorithm, String password,
			byte[] data, Session session) throws PKIException {
		return pbeCipherMessage(algorithm, password, false, Base64.decode(data));
	}

	/**
	 * 本方法利用密钥对象解密文件。
	 * 
	 * <p>
	 * 密钥对象所对应的密钥值，必须和加密时所用的密钥一致。
	 * </p>
	 * 
	 * <p>
	 * 支持如下算法:
	 * <ul>
	 * <li>RC4</li>
	 * <li>DES/ECB/PKCS7Padding( DES 算法 ECB 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DES/CBC/PKCS7Padding( DES 算法 CBC 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DESede/ECB/PKCS7Padding( 3DES 算法 ECB 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DESede/CBC/PKCS7Padding( 3DES 算法 CBC 模式时填充方式为 PKCS7Padding)</li>
	 * </ul>
	 * </p>
	 * 
	 * Example:
	 * <tt>EncryptUtil.decryptFileByKey("DESede/CBC/PKCS7Padding", keyEntry, "test.txt.enc", "test.txt", 256, session);
	 * </tt>
	 * 
	 * @param algorithm
	 *            字符 串参数，指明采用的算法类型，必须是上述算法之一
	 * @param keyEntry
	 *            密钥对象， 必须为对称密钥
	 * @param encFile
	 *            将要解密的文件密文
	 * @param decFile
	 *            解密后输出到文件的路径
	 * @param buffSize
	 *            执行算法的内存缓存区大小
	 * @param session
	 *            产生密钥的会话
	 * 
	 * @throws PKIException
	 *             执行失败时抛出
	 */
	public static void decryptFileByKey(String algorithm, JKey keyEntry,
			String encFile, String decFile, int buffSize, Session session)
			throws PKIException {
		if (algorithm.equals("RC4") || algorithm.equals("DES/ECB/PKCS7Padding")
				|| algorithm.equals("DES/CBC/PKCS7Padding")
				|| algorithm.equals("DESede/ECB/PKCS7Padding")
				|| algorithm.equals("DESede/CBC/PKCS7Padding")) {

			Mechanism mechanism = null;
			if ((algorithm.indexOf("CBC") > 0) && (algorithm.indexOf("AES") > 0)) {
				CBCParam cbcParam = new CBCParam();
				cbcParam.setIv(IV_16);
				mechanism = new Mechanism(algorithm, cbcParam);
			} else if (algorithm.indexOf("CBC") > 0) {
				CBCParam cbcParam = new CBCParam();
				cbcParam.setIv(IV_8);
				mechanism = new Mechanism(algorithm, cbcParam);
			} else {
				mechanism = new Mechanism(algorithm);
			}
			
			session.decrypt(mechanism, keyEntry, encFile, decFile, buffSize);
		} else {
			throw new PKIException("850916", "不支持的加密算法类型");
		}
	}

	/**
	 * 本方法利用输入的口令解密文件。
	 * 
	 * 支持如下 PBE 算法:
	 * <ul>
	 * <li>PBEWithMD5AndDES</li>
	 * <li>PBEWithSHA1AndDES</li>
	 * </ul>
	 * 
	 * Example:
	 * <tt>EncryptUtil.decryptFileByPWD("PBEWithSHA1AndDES", "111111", "test.txt.enc", "test.txt", 256, session)
	 * </tt>
	 * 
	 * 
	 * @param algorithm
	 *            字符 串参数，指明采用的算法类型，必须是上述 PBE 算法之一
	 * @param password
	 *            口令
	 * @param encFile
	 *            将要被解密的文件密文。
	 * @param decFile
	 *            解密后输出到文件的路径。
	 * @param buffSize
	 *            执行算法的内存缓存区大小。
	 * @param session
	 *            产生密钥的会话
	 * 
	 * @throws PKIException
	 *             执行失败时抛出
	 */
	public static void decryptFileByPWD(String algorithm, String password,
			String encFile, String decFile, int buffSize, Session session)
			throws PKIException {
		
		pbeCipherFile(algorithm, password, false, decFile, encFile, buffSize);
	}

	/**
	 * 本方法利用密钥对象加密数据。
	 * 
	 * <p>
	 * 支持如下算法:
	 * <ul>
	 * <li>RC4</li>
	 * <li>DES/ECB/PKCS7Padding( DES 算法 ECB 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DES/CBC/PKCS7Padding( DES 算法 CBC 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DESede/ECB/PKCS7Padding( 3DES 算法 ECB 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DESede/CBC/PKCS7Padding( 3DES 算法 CBC 模式时填充方式为 PKCS7Padding)</li>
	 * </ul>
	 * </p>
	 * 
	 * Example:
	 * <tt>EncryptUtil.encryptByKey("DESede/CBC/PKCS7Padding", keyEntry, "待加密的数据".getBytes(), session);
	 * </tt>
	 * 
	 * @param algorithm
	 *            字符 串参数，指明采用的算法类型，必须是上述算法之一
	 * @param keyEntry
	 *            密钥对象， 必须为对称密钥
	 * @param data
	 *            将要被加密的明文数据
	 * @param session
	 *            产生密钥的会话
	 * @return 加密后经过 BASE64 编码的密文数据。
	 * 
	 * @throws PKIException
	 *             执行失败时抛出
	 */
	public static byte[] encryptByKey(String algorithm, JKey keyEntry,
			byte[] data, Session session) throws PKIException {
		if (algorithm.equals("RC4") || algorithm.equals("DES/ECB/PKCS7Padding")
				|| algorithm.equals("DES/CBC/PKCS7Padding")
				|| algorithm.equals("DESede/ECB/PKCS7Padding")
				|| algorithm.equals("DESede/CBC/PKCS7Padding")) {
			Mechanism mechanism = null;
			if ((algorithm.indexOf("CBC") > 0) && (algorithm.indexOf("AES") > 0)) {
				CBCParam cbcParam = new CBCParam();
				cbcParam.setIv(IV_16);
				mechanism = new Mechanism(algorithm, cbcParam);
			} else if (algorithm.indexOf("CBC") > 0) {
				CBCParam cbcParam = new CBCParam();
				cbcParam.setIv(IV_8);
				mechanism = new Mechanism(algorithm, cbcParam);
			} else {
				mechanism = new Mechanism(algorithm);
			}
			
			return Base64.encode(session.encrypt(mechanism, keyEntry, data));
		}
		throw new PKIException("850916", "不支持的加密算法类型");
	}

	/**
	 * 本方法利用输入的口令加密数据。
	 * 
	 * <p>
	 * 支持的算法: <li>PBEWithMD5AndDES</li> <li>PBEWithSHA1AndDES</li>
	 * </p>
	 * 
	 * Example:
	 * <tt>EncryptUtil.encryptByPWD("PBEWithMD5AndDES", "111111", "待加密的数据".getBytes(), session)
	 * </tt>
	 * 
	 * @param algorithm
	 *            字符 串参数，指明采用的算法类型，必须是上述 PBE 算法之一
	 * @param password
	 *            口令
	 * @param data
	 *            将要被加密的明文数据
	 * @param session
	 *            产生密钥的会话
	 * 
	 * @return 加密后经过 BASE64 编码的密文数据。
	 * 
	 * @throws PKIException
	 *             执行失败时抛出
	 */
	public static byte[] encryptByPWD(String algorithm, String password,
			byte[] data, Session session) throws PKIException {
		return Base64.encode(pbeCipherMessage(algorithm, password, true, data));
	}

	/**
	 * 本方法利用密钥对象加密文件。
	 * 
	 * <p>
	 * 支持如下算法:
	 * <ul>
	 * <li>RC4</li>
	 * <li>DES/ECB/PKCS7Padding( DES 算法 ECB 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DES/CBC/PKCS7Padding( DES 算法 CBC 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DESede/ECB/PKCS7Padding( 3DES 算法 ECB 模式时填充方式为 PKCS7Padding)</li>
	 * <li>DESede/CBC/PKCS7Padding( 3DES 算法 CBC 模式时填充方式为 PKCS7Padding)</li>
	 * </ul>
	 * </p>
	 * 
	 * Example:
	 * <TT>EncryptUtil.encryptFileByKey("DESede/CBC/PKCS7Padding", keyEntry,
	 * "test.txt", "test.txt.enc", 256, session)</TT>
	 * 
	 * @param algorithm
	 *            字符 串参数，指明采用的算法类型，必须是上述算法之一
	 * @param keyEntry
	 *            密钥对象， 必须为对称密钥
	 * @param decFile
	 *            将要被加密的文件
	 * @param encFile
	 *            加密后输出到文件的路径。
	 * @param buffSize
	 *            执行算法的内存缓存区大小
	 * @param session
	 *            产生密钥的会话
	 * 
	 * @throws PKIException
	 *             执行失败时抛出
	 */
	public static void encryptFileByKey(String algorithm, JKey keyEntry,
			String decFile, String encFile, int buffSize, Session session)
			throws PKIException {
		if (algorithm.equals("RC4") || algorithm.equals("DES/ECB/PKCS7Padding")
				|| algorithm.equals("DES/CBC/PKCS7Padding")
				|| algorithm.equals("DESede/ECB/PKCS7Padding")
				|| algorithm.equals("DESede/CBC/PKCS7Padding")) {
			
			Mechanism mechanism = null;
			if ((algorithm.indexOf("CBC") > 0) && (algorithm.indexOf("AES") > 0)) {
				CBCParam cbcParam = new CBCParam();
				cbcParam.setIv(IV_16);
				mechanism = new Mechanism(algorithm, cbcParam);
			} else if (algorithm.indexOf("CBC") > 0) {
				CBCParam cbcParam = new CBCParam();
				cbcParam.setIv(IV_8);
				mechanism = new Mechanism(algorithm, cbcParam);
			} else {
				mechanism = new Mechanism(algorithm);
			}
			
			session.encrypt(mechanism, keyEntry, decFile, encFile, buffSize);
		} else {
			throw new PKIException("850916", "不支持的加密算法类型");
		}
	}

	/**
	 * 本方法利用输入的口令加密文件。
	 * 
	 * <p>
	 * 支持的算法: <li>PBEWithMD5AndDES</li> <li>PBEWithSHA1AndDES</li>
	 * </p>
	 * 
	 * Example
	 * <TT>EncryptUtil.encryptFileByPWD("PBEWithMD5AndDES",
	 * "111111","test.txt","testEnc.txt",1024, session)</TT>
	 * 
	 * @param algorithm
	 *            字符 串参数，指明采用的算法类型，必须是上述 PBE 算法之一
	 * @param password
	 *            口令
	 * @param decFile
	 *            需要加密的明文数据文件
	 * @param encFile
	 *            加密后输出的密文数据文件
	 * @param buffSize
	 *            执行算法的内存缓存区大小
	 * @param session
	 *            产生密钥的会话
	 * 
	 * @throws PKIException
	 *             执行失败时抛出
	 */
	public static void encryptFileByPWD(String algorithm, String password,
			String decFile, String encFile, int buffSize, Session session)
			throws PKIException {
		pbeCipherFile(algorithm, password, true, decFile, encFile, buffSize);
	}

	public static void main(String[] args) {
		try {
			JCrypto jCrypto = JCrypto.getInstance();
			jCrypto.initialize("JSOFT_LIB", null);
			Session session = jCrypto.openSession("JSOFT_LIB");

			byte[] ecst = encryptByPWD("PBEWithSHA1AndDES", "11111111",
					"hello".getBytes(), session);
			System.out.println(new String(ecst));
			byte[] byd = decryptByPWD("PBEWithSHA1AndDES", "11111111", ecst,
					session);
			System.out.println(new String(byd));

			// 文件加密
			encryptFileByPWD("PBEWithSHA1AndDES", "11111111",
					"F:\\test\\测试100M.doc", "F:\\test\\测试100M.doc" + ".enc",
					(1024 * 1024), session);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	private static void pbeCipherFile(String algorithm, String password,
			boolean encrypt, String decFile, String encFile, int buffSize)
			throws PKIException {
		if (algorithm.equals("PBEWithMD5AndDES")
				|| algorithm.equals("PBEWithSHA1AndDES")) {
			try {
				// 密钥取口令的 SHA1 摘要，以 DES/CBC 和固定 IV 加解密
				MessageDigest digester = MessageDigest.getInstance("SHA1");
				digester.update(password.getBytes());

				KeySpec keySpec = null;
				SecretKeyFactory keyFactory = null;
				Cipher cipherOld = null;
				if (algorithm.equals("PBEWithMD5AndDES")
						|| algorithm.equals("PBEWithSHA1AndDES")) {
					keySpec = new DESKeySpec(digester.digest());
					keyFactory = SecretKeyFactory.getInstance("DES");
					cipherOld = Cipher.getInstance("DES/CBC/PKCS5Padding", "BC");
				} else {
					keySpec = new DESedeKeySpec(digester.digest());
					keyFactory = SecretKeyFactory.getInstance("DESede");
					cipherOld = Cipher
							.getInstance("DESede/CBC/PKCS5Padding", "BC");
				}
				SecretKey key = keyFactory.generateSecret(keySpec);
				IvParameterSpec iv = new IvParameterSpec(IV_8);
				if (encrypt) {
					cipherOld.init(Cipher.ENCRYPT_MODE, key, iv);
				} else {
					cipherOld.init(Cipher.DECRYPT_MODE, key, iv);
				}

				byte[] buffer = new byte[buffSize];
				if (encrypt) {
					BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(
							encFile), buffSize);
					BufferedInputStream input = new BufferedInputStream(new CipherInputStream(
							new FileInputStream(decFile), cipherOld), buffSize);

					int read;
					while ((read = input.read(buffer)) > 0)
						output.write(buffer, 0, read);

					output.close();
					input.close();
				} else {
					BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(
							decFile), buffSize);
					BufferedInputStream input = new BufferedInputStream(new CipherInputStream(
							new FileInputStream(encFile), cipherOld), buffSize);

					int read;
					while ((read = input.read(buffer)) > 0)
						output.write(buffer, 0, read);

					output.close();
					input.close();
				}
			} catch (IOException e) {
				throw new PKIException("850937", "使用口令加解密文件操作失败", e);
			} catch (GeneralSecurityException e) {
				throw new PKIException("850936", "使用口令加解密安全参数错误", e);
			}
		} else {
			throw new PKIException("850916", "不支持的加密算法类型");
		}
	}

	private static byte[] pbeCipherMessage(String algorithm, String password,
			boolean encrypt, byte[] input) throws PKIException {
		if (algorithm.equals("PBEWithMD5AndDES")
				|| algorithm.equals("PBEWithSHA1AndDES")) {
			try {
				// 密钥取口令的 SHA1 摘要，以 DES/CBC 和固定 IV 加解密
				MessageDigest digester = MessageDigest.getInstance("SHA1");
				digester.update(password.getBytes());

				KeySpec keySpec = null;
				SecretKeyFactory keyFactory = null;
				Cipher cipherOld = null;
				if (algorithm.equals("PBEWithMD5AndDES")
						|| algorithm.equals("PBEWithSHA1AndDES")) {
					keySpec = new DESKeySpec(digester.digest());
					keyFactory = SecretKeyFactory.getInstance("DES");
					cipherOld = Cipher.getInstance("DES/CBC/PKCS5Padding", "BC");
				} else {
					keySpec = new DESedeKeySpec(digester.digest());
					keyFactory = SecretKeyFactory.getInstance("DESede");
					cipherOld = Cipher
							.getInstance("DESede/CBC/PKCS5Padding", "BC");
				}
				SecretKey key = keyFactory.generateSecret(keySpec);
				IvParameterSpec iv = new IvParameterSpec(IV_8);
				if (encrypt)
					cipherOld.init(Cipher.ENCRYPT_MODE, key, iv);
				else {
					cipherOld.init(Cipher.DECRYPT_MODE, key, iv);
				}
				return cipherOld.doFinal(input);
			} catch (GeneralSecurityException e) {
				throw new PKIException("850936", "使用口令加解密安全参数错误", e);
			}
		}
		throw new PKIException("850916", "不支持的加密算法类型");
	}
}
