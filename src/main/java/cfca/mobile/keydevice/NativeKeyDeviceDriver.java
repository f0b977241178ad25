package cfca.mobile.keydevice;

import android.content.Context;

import java.io.Serializable;

/**
 * Native密钥设备驱动基类
 * 
 */
public class NativeKeyDeviceDriver implements Serializable {
	/**
	 * Loads the native library named by driverClassName so the native methods below can bind. A
	 * missing library throws UnsatisfiedLinkError from the constructor and no instance is created.
	 * Unlike KeyDeviceDriver, every method here returns a JniResult instead of a plain value, and
	 * retries are queried by certificate bytes rather than a string.
	 */
	public NativeKeyDeviceDriver(String driverClassName) {
		System.loadLibrary(driverClassName);
	}

	/**
	 * 设备是否连接
	 * 
	 * @return 如果设备存在,返回true;否则,返回false
	 */
	public native JniResult isConnected();

	/**
	 * 获取设备序列号
	 * 
	 * @return 设备序列号
	 */
	public native JniResult getDeviceSerialNumber(Context context);

	/**
	 * 创建RSA密钥对
	 * 
	 * @param strPin
	 *            密码
	 * @param objContext
	 *            context
	 * @param nBits
	 *            密钥长度。
	 * @return 生成的PKCS10格式的证书请求
	 */
	public native JniResult createRSAKey(String strPin, Context objContext,
			int nBits);

	/**
	 * 导入数字证书
	 * 
	 * @param derData
	 *            DER格式的证书
	 * @param context
	 *            context
	 */
	public native JniResult importX509Certificate(byte[] derData,
			Context context);

	/**
	 * 获取设备中所有的数字证书
	 * 
	 * @return 设备中所有的数字证书的列表
	 */
	public native JniResult getX509Certificates(Context context);

	/**
	 * 签名
	 * 
	 * @param objCert
	 *            签名证书
	 * @param strPin
	 *            密码
	 * @param context
	 * @param strData
	 *            要签名的数据
	 * @param strHashAlg
	 *            簽名摘要算法
	 * @param message
	 *            签名参数
	 * @return 签名结果
	 */
	public native JniResult signMessage(byte[] objCert, String strPin,
			Context context, byte[] strData, String strHashAlg, String message);

	/**
	 * 数字信封解密
	 * 
	 * @param objCert
	 *            签名证书
	 * @param strPin
	 *            密码
	 * @param context
	 * @param objEnvelope
	 *            加密后的数字信封
	 * @return 解密后的原始值
	 */
	public native JniResult decryptEnvelopeData(byte[] objCert, String strPin,
			Context context, byte[] objEnvelope);

	/**
	 * 修改密码
	 * 
	 * @param objCert
	 *            签名证书
	 * @param strOldPin
	 *            旧密码
	 * @param strNewPin
	 *            新密码
	 * @param context
	 */
	public native JniResult changePassword(byte[] objCert, String strOldPin,
			String strNewPin, Context context);

	/**
	 * 获取密码剩余可尝试次数
	 * 
	 * @param objCert
	 *            签名证书
	 * @return 返回剩余可尝试次数
	 */
	public native JniResult getPasswordCanRetries(byte[] objCert);

	/**
	 * 获取v图片
	 * 
	 * @return 返回v图片数据
	 */
	public native JniResult getVImage();
	
	/**
	 * 删除证书
	 * 
	 * @param cert 要删除的证书数据
	 * @param pin 证书密码
	 */
	public native JniResult deleteCertificate(byte[] cert, String pin,
			Context context);

}
