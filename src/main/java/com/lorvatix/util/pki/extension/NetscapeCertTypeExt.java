/*
 * Builds the Netscape certificate-type extension. Callers collect type names with addCertType or
 * setCertType. encode maps each recognised name to its NetscapeCertType bit, ORs the bits into
 * certType and returns the DER of the resulting bit string.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.util.Vector;

/**
 * <p>
 * NetscapeCertTYpe类
 * </p>
 */
public class NetscapeCertTypeExt extends AbstractStandardExtension {

	/** SSLCLIENT */
	public static final String SSL_CLIENT = "sslClient";
	/** SSLSERVER */
	public static final String SSL_SERVER = "sslServer";
	/** SMIME */
	public static final String SMIME = "smime";
	/** OBJECTSIGNING */
	public static final String OBJECT_SIGNING = "objectSigning";
	/** SSLCA */
	public static final String SSL_CA = "sslCA";
	/** SMIMECA */
	public static final String SMIME_CA = "smimeCA";
	/** OBJECTSIGNINGCA */
	public static final String OBJECT_SIGNING_CA = "objectSigningCA";

	/**
	 * Holds the type names; names that match none of the constants are kept but never turn into a
	 * bit.
	 */
	private Vector certTypeVector = null;
	/**
	 * Accumulates bits in place and is never cleared, so bits set by an earlier encode call stay
	 * set on later calls.
	 */
	private int certType = 0;

	/**
	 * <p>
	 * 构造器
	 * </p>
	 */
	public NetscapeCertTypeExt() {
		OID = X509Extensions.NetscapeCertType.getId();
		critical = false;
		certType = 0;
		certTypeVector = new Vector();
	}

	/**
	 * <p>
	 * addCertType
	 * </p>
	 * 
	 * @param type
	 *            传入证书类型
	 */
	public void addCertType(String type) {
		// Duplicates do no harm, because encode only checks contains.
		this.certTypeVector.add(type);
	}

	/**
	 * encode
	 * 
	 * @return 返回byte数组的信息
	 */
	public byte[] encode() {
		// Each constant is tested separately, so the order of added names does not matter. For
		// example, "sslClient" and "sslServer" together set both bits.
		if (this.certTypeVector.contains(SSL_CLIENT)) {
			this.certType |= NetscapeCertType.sslClient;
		}
		if (this.certTypeVector.contains(SSL_SERVER)) {
			this.certType |= NetscapeCertType.sslServer;
		}
		if (this.certTypeVector.contains(SMIME)) {
			this.certType |= NetscapeCertType.smime;
		}
		if (this.certTypeVector.contains(OBJECT_SIGNING)) {
			this.certType |= NetscapeCertType.objectSigning;
		}
		if (this.certTypeVector.contains(SSL_CA)) {
			this.certType |= NetscapeCertType.sslCA;
		}
		if (this.certTypeVector.contains(SMIME_CA)) {
			this.certType |= NetscapeCertType.smimeCA;
		}
		if (this.certTypeVector.contains(OBJECT_SIGNING_CA)) {
			this.certType |= NetscapeCertType.objectSigningCA;
		}
		NetscapeCertType nsct = new NetscapeCertType(this.certType);
		DEROctetString deros = new DEROctetString(nsct.getDERObject());
		return deros.getOctets();
	}

	/**
	 * <p>
	 * getCritical
	 * </p>
	 * 
	 * @return boolean 是否为关键数据项
	 */
	public boolean getCritical() {
		return this.critical;
	}

	/**
	 * <p>
	 * getOID
	 * </p>
	 * 
	 * @return String OID
	 */
	public String getOID() {
		return this.OID;
	}

	/**
	 * <p>
	 * setCertType
	 * </p>
	 * 
	 * @param vec
	 *            传入证书类型
	 */
	public void setCertType(Vector vec) {
		// Appends to the names already held rather than replacing them; every element must be a
		// String, or the cast throws.
		for (int i = 0; i < vec.size(); i++) {
			this.certTypeVector.add((String) vec.get(i));
		}
	}

	/**
	 * <p>
	 * setCritical
	 * </p>
	 * 
	 * @param critical
	 *            设置该扩展域是否为关键数据项
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}
}
