package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

/**
 * <p>
 * OCSPNOCheck
 * </p>
 */
public class OCSPNoCheckExtension extends AbstractStandardExtension {

	/** extensionValue */
	private byte[] extensionValue = null;

	/**
	 * <p>
	 * 构造器
	 * </p>
	 */
	public OCSPNoCheckExtension() {
		OID = X509Extensions.OCSPNoCheck.getId();
		critical = false;
		extensionValue = new byte[0];
	}

	/**
	 * encode
	 * 
	 * @return byte[]
	 */
	public byte[] encode() {
		// The value is always DER NULL. It does not depend on any field of this object.
		DERNull derns = DERNull.INSTANCE;
		DEROctetString deros = new DEROctetString(derns.getDERObject());
		return deros.getOctets();
	}

	/**
	 * <p>
	 * getCritical
	 * </p>
	 * 
	 * @return boolean
	 */
	public boolean getCritical() {
		return this.critical;
	}

	/**
	 * <p>
	 * getOID
	 * </p>
	 * 
	 * @return String
	 */
	public String getOID() {
		return this.OID;
	}

	/**
	 * <p>
	 * setCritical
	 * </p>
	 * 
	 * @param critical
	 *            Critical
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}
}
