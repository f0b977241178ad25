package cfca.mobile.scap;

import android.content.Context;

import cfca.mobile.exception.CodeException;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

/**
 * 
 * 数字证书接口 
 *
 */
public interface CFCACertificate  extends Serializable{
	/**
	 * 获取持有者DN
	 * @return 持有者DN
	 */
	public String getSubjectDN();
	
	/**
	  * 获取颁发者DN
	 * @return 颁发者DN
	 */
	public String getIssuerDN();
	
	/**
	 * 获取生效时间
	 * @return 生效时间
	 */
	public Date getNotBefore();
	
	/**
	 * 获取过期时间
	 * @return 过期时间
	 */
	public Date getNotAfter();
	
	/**
	 * 获取证书序列号
	 * @return 证书序列号
	 */
	public BigInteger getSerialNumber();
	
	/**
	 * 获取Base64格式的证书数据
	 * @return Base64格式的证书数据
	 */
	public String getCertEncode();
	
	/**
	 * 签名
	 * @param devPwd 设备密码
	 * @param objContext Android上下文
	 * @param strData 要签名的数据
	 * @return 签名数据
	 * @throws CodeException
	 */
	public byte[] signMessage(String devPwd, Context objContext,byte[] strData) throws CodeException;

}
