package cfca.mobile.keydevice;

import android.content.Context;

import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.CFCACertificate;

/**
 * 私有扩展接口
 */
public interface CCFCCBPrivateInterface {
	/**
	 * 删除证书
	 * @param devPwd 设备密码
	 * @param objContext Android上下文
	 * @param objCert CFCA数字证书
	 * @throws CodeException
	 */
	public void deleteCertificate(String devPwd, Context objContext, CFCACertificate objCert) throws CodeException;

}
