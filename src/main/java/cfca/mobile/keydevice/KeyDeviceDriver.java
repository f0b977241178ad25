package cfca.mobile.keydevice;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

/**
 * 密钥设备驱动基类
 */
public interface KeyDeviceDriver extends Serializable {
	/**
	 * 设备是否连接
	 * 
	 * @return 如果设备存在,返回true;否则,返回false
	 */
	public abstract boolean isConnected();

	/**
	 * 获取设备序列号
	 * 
	 * @return 设备序列号
	 */
	public abstract String getDeviceSerialNumber(Context context);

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
	public abstract byte[] createRSAKey(String strPin, Context objContext,
			int nBits);

	/**
	 * 导入数字证书
	 * 
	 * @param derData
	 *            DER格式的证书
	 * @param context
	 *            context
	 */
	public abstract void importX509Certificate(byte[] derData, Context context);

	/**
	 * 获取设备中所有的数字证书
	 * 
	 * @return 设备中所有的数字证书的列表
	 */
	public abstract List getX509Certificates(Context context);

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
	 * @return 签名结果
	 */
	public abstract byte[] signData(byte[] objCert, String strPin,
			Context context, byte[] strData, String strHashAlg);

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
	public abstract byte[] decryptEnvelopeData(byte[] objCert, String strPin,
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
	public abstract void changePassword(byte[] objCert, String strOldPin,
			String strNewPin, Context context);

	/**
	 * 获取密码剩余可尝试次数
	 * 
	 * @param objCert
	 *            签名证书
	 * @return 返回剩余可尝试次数
	 */
	public abstract int getPwdCanRetries(String objCert);

}
