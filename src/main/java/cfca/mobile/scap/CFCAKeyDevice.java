package cfca.mobile.scap;

import android.content.Context;

import cfca.mobile.exception.CodeException;

import java.io.Serializable;
import java.util.List;

/**
 * 
 *密钥设备接口
 *
 */
public interface CFCAKeyDevice extends Serializable{
	/**
	 * 获取设备id
	 * @return 设备id
	 */
	public String getDeviceID();
	
	/**
	 * 获取设备name
	 * @return 设备名称
	 */
	public String getDeviceName();
	
	/**
     * 设备类型
     */
	public int getDeviceType();
	/**
	 * 获取设备中所有的数字证书
	 * @return 数字证书列表
	 */
	public List getCertificates() ;
	
	/**
	 * 导入数字证书
	 * @param base64Str Base64格式证书 
	 * @param context Android上下文
	 * @throws CodeException
	 */
	public void importX509Certificate(String base64Str, Context context) throws CodeException;
	
	/**
	 * 创建RSA密钥对
	 * @param devPwd 设备密码
	 * @param objContext Android上下文
	 * @return 证书请求
	 */
	public String createCertReq(String devPwd, Context objContext);
	
	/**
	 * 修改密码
	 * @param oldDevPwd 旧密码
	 * @param newDevPwd 新密码
	 * @param context Android上下文
	 * @throws CodeException
	 */
	public void changePassword(String oldDevPwd, String newDevPwd, Context context) throws CodeException;
	

	/**
	 * Removes objCert from the device, given the device password devPwd. Its signature matches
	 * CCFCCBPrivateInterface.deleteCertificate, so one implementing method satisfies both
	 * interfaces. Failures surface as CodeException.
	 */
	public void deleteCertificate(String devPwd, Context objContext, CFCACertificate objCert) throws CodeException;
	/**
	 * 获取挑战码(一次性密码模式下使用)
	 * @return 挑战码
	 */
	public byte[] getChallengeCode();
}
