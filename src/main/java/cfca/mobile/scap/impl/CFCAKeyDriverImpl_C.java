/*
 * Implements the driver interface by forwarding each call to a NativeKeyDeviceDriver loaded from
 * the library named at construction, then turning the JniResult into a value or an exception. In
 * the error-checked methods, any code other than 0 is a failure and throws a CodeException whose
 * code is the native error number as text. The certificate listing also maps the no-file code to
 * an empty list, which is what lets a device without certificates accept a new certificate
 * request. getViewImage, isConnected and getPasswordCanRetries read their results without checking
 * an error code.
 */
package cfca.mobile.scap.impl;

import android.content.Context;

import cfca.mobile.exception.CodeException;
import cfca.mobile.keydevice.CCFCCBPrivateInterface;
import cfca.mobile.keydevice.JniResult;
import cfca.mobile.keydevice.NativeKeyDeviceDriver;
import cfca.mobile.scap.CFCACertificate;

import org.bouncycastle.util.encoders.Base64;

import java.util.ArrayList;
import java.util.List;

public class CFCAKeyDriverImpl_C implements CCFCCBPrivateInterface,
		CFCAKeyDriver {
	private static final long serialVersionUID = 1L;
	/**
	 * Native接口
	 */
	private NativeKeyDeviceDriver nativeKeyDeviceDriver;

	/**
	 * JniResult表示成功的错误码
	 */
	private int SUCCESS = 0;

	/**
	 * 没有证书文件时返回的错误码
	 */
	private int FILE_ERR_NO_FILE = -40001;

	@Override
	public void changePassword(byte[] cert, String originalPassword,
			String newPassword, Context context) throws CodeException {

		// CFCAKeyDeviceImpl passes its first certificate's bytes and PINs already decoded by
		// getRealPinCode.
		final JniResult jResult = nativeKeyDeviceDriver.changePassword(cert,
				originalPassword, newPassword, context);

		final long errorCode = jResult.getErrorCode();

		if (errorCode != SUCCESS) {
			// The native code becomes the exception's code string; a native error of 5 becomes
			// "5".
			throw new CodeException("" + errorCode, "修改口令失败！");
		}
	}

	@Override
	public byte[] createRSAKey(String password, Context context, int keyBits)
			throws CodeException {
		final JniResult result = nativeKeyDeviceDriver.createRSAKey(password,
				context, keyBits);

		if (result.getErrorCode() != SUCCESS) {
			throw new CodeException("" + result.getErrorCode(), "产生公私钥失败！");
		}
		return result.getByteResult();
	}

	@Override
	public byte[] decryptEnvelope(byte[] pkcs7EnvelopeData, String password,
			Context context, byte[] indata) throws CodeException {

		final JniResult jResult = nativeKeyDeviceDriver.decryptEnvelopeData(
				pkcs7EnvelopeData, password, context, indata);

		long errorCode = jResult.getErrorCode();

		if (errorCode != SUCCESS) {
			throw new CodeException("" + errorCode, "数字信封解密错误！");
		}

		return jResult.getByteResult();

	}

	/*
	 * (non-Javadoc)
	 * @see
	 * cfca.mobile.keydevice.CCFCCBPrivateInterface#deleteCertificate(java.lang
	 * .String, android.content.Context,
	 * cfca.mobile.scap.CFCACertificate)
	 */
	@Override
	public void deleteCertificate(String password, Context context,
			CFCACertificate cert) throws CodeException {

		// The certificate's Base64 encoding is decoded back to bytes before it reaches native
		// code.
		JniResult jResult = nativeKeyDeviceDriver.deleteCertificate(
				Base64.decode(cert.getCertEncode()), password, context);
		long errorCode = jResult.getErrorCode();
		if (errorCode != SUCCESS) {
			throw new CodeException("" + errorCode, "删除证书失败！");
		}

	}

	@Override
	public String getDeviceSerialNumber(Context context) throws CodeException {

		final JniResult jResult = nativeKeyDeviceDriver
				.getDeviceSerialNumber(context);

		final long errorCode = jResult.getErrorCode();
		if (errorCode != SUCCESS) {
			throw new CodeException("" + errorCode, "获得证书序列号错误！");
		}

		return jResult.getStringResult();
	}

	@Override
	public byte[] getViewImage() {
		// No error code is checked here; the bytes the native result carries are returned as they
		// are.
		return nativeKeyDeviceDriver.getVImage().getByteResult();
	}

	@Override
	public List getX509Certificates(Context context) throws CodeException {
		final JniResult jResult = nativeKeyDeviceDriver
				.getX509Certificates(context);
		List cfcaCertList;

		// The long code is narrowed to int before it is compared; both constants fit in an int.
		final int errorCode = (int) jResult.getErrorCode();

		if (errorCode == SUCCESS) {
			cfcaCertList = jResult.getListByte();

		} else if (errorCode == FILE_ERR_NO_FILE) {
			// A missing certificate file is not treated as an error: an empty list lets
			// createCertReq in CFCAKeyDeviceImpl go ahead.
			cfcaCertList = new ArrayList();

		} else {
			// Any other non-zero code fails with the code as text, as in the other methods.
			throw new CodeException(errorCode + "", "获取证书错误！");
		}
		return cfcaCertList;
	}

	@Override
	public void importX509Certificate(byte[] cert, Context context)
			throws CodeException {
		final JniResult jResult = nativeKeyDeviceDriver.importX509Certificate(
				cert, context);
		final long errorCode = jResult.getErrorCode();

		if (errorCode != SUCCESS) {
			throw new CodeException("" + errorCode, "导入证书失败！");
		}
	}

	@Override
	public boolean isConnected() {
		JniResult result = nativeKeyDeviceDriver.isConnected();

		// The connection state comes straight from the native boolean result.
		return result.getBoolResult();
	}

	@Override
	public byte[] signMessage(byte[] certlist, String password,
			Context context, byte[] indata, String signAlg, String vImageCode)
			throws CodeException {

		final JniResult jResult = nativeKeyDeviceDriver.signMessage(certlist,
				password, context, indata, signAlg, vImageCode);
		long errorCode = jResult.getErrorCode();

		if (errorCode != SUCCESS) {
			throw new CodeException("" + errorCode, "签名失败！");
		}

		return jResult.getByteResult();
	}

	public CFCAKeyDriverImpl_C(String libName) {
		super();
		// The native driver is created once per instance from libName and serves every method.
		nativeKeyDeviceDriver = new NativeKeyDeviceDriver(libName);
	}

	public int getPasswordCanRetries(final byte[] caInfo) {
		JniResult result = nativeKeyDeviceDriver.getPasswordCanRetries(caInfo);
		// Returns the native integer result as is, without inspecting an error code.
		return result.getiResult();
	}

}
