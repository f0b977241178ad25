package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import com.lorvatix.util.pki.asn1.x509.OrganizationCode;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * <p>
 * 组织机构代码扩展域
 * </p>
 */
public class OrganizationCodeExt extends AbstractStandardExtension {

	/** 组织机构代码 */
	private String organizationcode = null;

	/**
	 * 构造器
	 */
	public OrganizationCodeExt() {
		OID = X509Extensions.OrganizationCode.getId();
		critical = false;
	}

	/**
	 * 构造器
	 * 
	 * @param organizationCode
	 *            输入组织机构代码字符串
	 */
	public OrganizationCodeExt(DERPrintableString organizationCode) {
		// critical is not assigned here, unlike the other constructors.
		OID = X509Extensions.OrganizationCode.getId();
		this.organizationcode = organizationCode.getString();
	}

	/**
	 * 构造器
	 * 
	 * @param organizationCode
	 *            输入组织机构代码字符串
	 */
	public OrganizationCodeExt(String organizationCode) {
		OID = X509Extensions.OrganizationCode.getId();
		critical = false;
		this.organizationcode = organizationCode;
	}

	/**
	 * 获得组织机构代码
	 * 
	 * @return 组织机构代码
	 */
	public String GetOrganizationCode() {
		return this.organizationcode;
	}

	/**
	 * <p>
	 * 设置组织机构代码
	 * </p>
	 * 
	 * @param organizationCode
	 *            传入组织机构代码
	 */
	public void SetOrganizationCode(String organizationCode) {
		this.organizationcode = organizationCode;
	}

	/**
	 * encode
	 * 
	 * @return byte[]
	 * @throws PKIException
	 *             PKIException
	 */
	public byte[] encode() throws PKIException {
		// A code must be set, through a constructor or SetOrganizationCode, before encoding.
		// Otherwise encode throws 850503.
		if (this.organizationcode == null) {
			throw new PKIException("850503", "扩展域的数据项为空");
		}
		OrganizationCode organizationcode2 = new OrganizationCode(
				organizationcode);
		DEROctetString deros = new DEROctetString(organizationcode2
				.getDERObject());
		return deros.getOctets();
	}

	/**
	 * <p>
	 * 判断是否为关键数据项
	 * </p>
	 * 
	 * @return 是否为关键数据项
	 */
	public boolean getCritical() {
		return this.critical;
	}

	/**
	 * <p>
	 * 获得扩展域的OID
	 * </p>
	 * 
	 * @return OID
	 */
	public String getOID() {
		return this.OID;
	}

	/**
	 * <p>
	 * 设置为关键数据项
	 * </p>
	 * 
	 * @param critical
	 *            传入参数
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}
}
