/*
 * Builds and reads the X.509 name-constraints extension, whose value is a SEQUENCE holding an
 * optional implicitly tagged [0] permitted list and [1] excluded list of GeneralSubtree entries.
 * To build one, a caller starts empty, adds subtrees with addPermitted or addExcluded, then calls
 * encode. Each added subtree is built from a type code and a string by GenDerObject,
 * TypeConversion and the IPv4 helpers. To read one, a caller passes a parsed extension value to
 * the second constructor, which fills both the encode lists and the seqPermitted/seqExcluded
 * fields. The indexed getters read only those parsed fields and turn each base name into text
 * through GeneralNameToString.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import com.lorvatix.util.pki.asn1.ASN1SequenceExt;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;

import java.math.BigInteger;

/**
 * <p>
 * 名字约束
 * </p>
 * 注意:本对象支持设置GeneralSubtree数据类型，其中GeneralSubtree如下: <br>
 * GeneralSubtree ::= SEQUENCE { <br>
 * baseType GeneralName, <br>
 * minimum [0] BaseDistance DEFAULT 0, <br>
 * maximum [1] BaseDistance OPTIONAL <br>
 * }
 */
public class NameConstraintsExt extends AbstractStandardExtension {
	
	/** RFC822Name */
	public static final short RFC822NAME = 1;
	/** DNSName */
	public static final short DNSNAME = 2;
	/** 暂不支持 */
	public static final short X400ADDRESS = 3;
	/** DirectoryName */
	public static final short DIRECTORYNAME = 4;
	/** UniformResourceIdentifier */
	public static final short UNIFORMRESOURCEIDENTIFIER = 6;
	/** IPAddress */
	public static final short IPADDRESS = 7;

	/**
	 * Permitted and Excluded are the lists encode writes out; parsed entries are copied in first,
	 * so anything added later comes after them.
	 */
	private ASN1EncodableVector Permitted = new ASN1EncodableVector();
	private ASN1EncodableVector Excluded = new ASN1EncodableVector();
	/**
	 * Set only by the parsing constructor and read by every count and indexed getter, so subtrees
	 * added through addPermitted or addExcluded are never counted or returned by those getters.
	 */
	private ASN1Sequence seqPermitted = null;
	private ASN1Sequence seqExcluded = null;

	/**
	 * 构造器
	 */
	public NameConstraintsExt() {
		OID = X509Extensions.NameConstraints.getId();
		critical = false;
	}

	/**
	 * 构造器
	 * 
	 * @param extradata
	 *            传入该扩展域的内容（即ASN1Sequence类型）
	 */
	public NameConstraintsExt(ASN1Sequence extradata) {
		OID = X509Extensions.NameConstraints.getId();
		DERTaggedObject deroo;
		// Every element must be a DERTaggedObject or the cast fails; tag 0 is read as the
		// permitted list, tag 1 as the excluded list, and any other tag is skipped.
		for (int ai = 0; ai < extradata.size(); ai++) {
			deroo = (DERTaggedObject) extradata.getObjectAt(ai).getDERObject();
			switch (deroo.getTagNo()) {
			case 0:
				// The false argument reads the tag implicitly, so the tagged object's content is
				// itself the SEQUENCE of subtrees.
				this.seqPermitted = ASN1Sequence.getInstance(deroo, false);
				break;
			case 1:
				this.seqExcluded = ASN1Sequence.getInstance(deroo, false);
				break;
			}
		}
		// Copying into the encode lists lets encode write a parsed extension back out.
		if (this.seqPermitted != null) {
			for (int i = 0; i < this.seqPermitted.size(); i++) {
				this.Permitted.add(this.seqPermitted.getObjectAt(i));
			}
		}
		if (this.seqExcluded != null) {
			for (int i = 0; i < this.seqExcluded.size(); i++) {
				this.Excluded.add(this.seqExcluded.getObjectAt(i));
			}
		}
	}

	/**
	 * Builds one GeneralSubtree: the base name is tagged with the type code, then minimum [0] and
	 * maximum [1] are added only when non-null.
	 */
	private DERObject GenDerObject(short basicType, String basic,
			Integer maximum, Integer minimum) throws PKIException {
		ASN1SequenceExt asnSeq = new ASN1SequenceExt();
		asnSeq.addObject(new DERTaggedObject(basicType, TypeConversion(
				basicType, basic)));
		// Minimum is added before maximum to follow the GeneralSubtree field order, even though
		// the parameters come as (maximum, minimum).
		if (minimum != null) {
			asnSeq.addObject(new DERTaggedObject(0, new DERInteger(minimum
					.intValue())));
		}
		if (maximum != null) {
			asnSeq.addObject(new DERTaggedObject(1, new DERInteger(maximum
					.intValue())));
		}
		// Building a GeneralSubtree from the sequence and taking its DER object yields the entry
		// that is stored in the list.
		return (new GeneralSubtree(asnSeq).getDERObject());
	}

	private void GenIP4Address(byte[] temp, String ipaddress) {
		int iPos = 0;
		for (int i = 0; i < 4; i++) {
			iPos = ipaddress.indexOf(".");
			if (iPos == -1) {
				temp[i] = Integer.valueOf(ipaddress).byteValue();
			} else {
				temp[i] = Integer.valueOf(ipaddress.substring(0, iPos))
						.byteValue();
			}
			ipaddress = ipaddress.substring(iPos + 1, ipaddress.length());
		}
	}

	/**
	 * Returns null for x400Address and for any tag with no case, such as 0 or 5.
	 */
	public static String GeneralNameToString(GeneralName s) {
		int t = s.getTagNo();
		String ret = null;
		DEROctetString derostr;
		int temp = 0;
		switch (t) {
		case NameConstraintsExt.RFC822NAME:
			ret = ((DERIA5String) s.getName()).getString();
			break;
		case NameConstraintsExt.DNSNAME:
			ret = ((DERIA5String) s.getName()).getString();
			break;
		case NameConstraintsExt.X400ADDRESS:
			break;
		case NameConstraintsExt.DIRECTORYNAME:
			ret = X509Name.getInstance(s.getName()).toString();
			break;
		case NameConstraintsExt.UNIFORMRESOURCEIDENTIFIER:
			ret = ((DERIA5String) s.getName()).getString();
			break;
		case NameConstraintsExt.IPADDRESS:
			StringBuffer ipstr = new StringBuffer();
			derostr = (DEROctetString) s.getName();
			byte[] b = derostr.getOctets();
			// The first four bytes are the address; adding 256 undoes Java's signed bytes, so the
			// stored -64 prints as 192.
			for (int i = 0; i < 4; i++) {
				temp = b[i];
				if (temp < 0) {
					temp += 256;
				}
				ipstr.append(String.valueOf(temp));
				if (i < 3) {
					ipstr.append(".");
				}
			}
			if (b.length > 4) {
				ipstr.append("/");
				for (int i = 4; i < b.length; i++) {
					temp = b[i];
					if (temp < 0) {
						temp += 256;
					}
					ipstr.append(String.valueOf(temp));
					if (i < b.length - 1) {
						ipstr.append(".");
					}
				}
			}
			ret = ipstr.toString();
			break;
		case GeneralName.registeredID:
			DERObjectIdentifier derOID = (DERObjectIdentifier) s.getName();
			ret = derOID.getId();
			break;
		}
		return ret;
	}

	private byte[] IP4Address(String ip) {
		byte[] temp = null;
		String t[] = ip.split("/");
		if (t.length == 2) {
			temp = new byte[8];
			byte[] tempip = temp;
			GenIP4Address(tempip, t[0]);
			byte[] maskip = new byte[4];
			GenIP4Address(maskip, t[1]);
			System.arraycopy(maskip, 0, tempip, 4, 4);
		} else if (t.length == 1) {
			temp = new byte[4];
			GenIP4Address(temp, ip);
		}
		return temp;
	}

	/**
	 * Turns the string into the ASN.1 value for the chosen name type; any code without a case, and
	 * x400Address, ends in PKIException 850504.
	 */
	private DEREncodable TypeConversion(short basicType, String basic)
			throws PKIException {
		DEREncodable der = null;
		switch (basicType) {
		case NameConstraintsExt.RFC822NAME:
			der = new DERIA5String(basic);
			break;
		case NameConstraintsExt.DNSNAME:
			der = new DERIA5String(basic);
			break;
		case NameConstraintsExt.X400ADDRESS:
			throw new PKIException("850504", "扩展域的数据类型在该方法中不支持");
		case NameConstraintsExt.DIRECTORYNAME:
			der = new X509Name(basic);
			break;
		case NameConstraintsExt.UNIFORMRESOURCEIDENTIFIER:
			der = new DERIA5String(basic);
			break;
		case NameConstraintsExt.IPADDRESS:
			byte[] temp = IP4Address(basic);
			der = new DEROctetString(temp);
			break;
		}
		if (der == null) {
			throw new PKIException("850504", "扩展域的数据类型在该方法中不支持");
		}
		return der;
	}

	/**
	 * 设置GeneralSubtree数据类型
	 * 
	 * @param basicType
	 *            baseType（详见本类中的常量定义）
	 * @param basic
	 *            基本信息
	 * @param maximum
	 *            maximum
	 * @param minimum
	 *            minimum
	 * @throws PKIException
	 *             PKIException
	 */
	public void addExcluded(short basicType, String basic, Integer maximum,
			Integer minimum) throws PKIException {
		this.Excluded.add(GenDerObject(basicType, basic, maximum, minimum));
	}

	/**
	 * 设置GeneralSubtree数据类型
	 * 
	 * @param basicType
	 *            baseType（详见本类中的常量定义）
	 * @param basic
	 *            基本信息
	 * @param maximum
	 *            maximum
	 * @param minimum
	 *            minimum
	 * @throws PKIException
	 *             PKIException
	 */
	public void addPermitted(short basicType, String basic, Integer maximum,
			Integer minimum) throws PKIException {
		this.Permitted.add(GenDerObject(basicType, basic, maximum, minimum));
	}

	/**
	 * <p>
	 * encode
	 * </p>
	 * 
	 * @return byte[]
	 * @throws PKIException
	 *             PKIException
	 */
	public byte[] encode() throws PKIException {
		// At least one list must be non-empty, else encode throws 850503; an empty list is left out.
		if (this.Permitted.size() <= 0 && this.Excluded.size() <= 0) {
			throw new PKIException("850503", "扩展域的数据项为空");
		}
		ASN1SequenceExt a = new ASN1SequenceExt();
		// false makes both tags implicit, so [0] and [1] replace the SEQUENCE tag.
		DERTaggedObject derta0 = new DERTaggedObject(false, 0, new DERSequence(
				this.Permitted));
		DERTaggedObject derta1 = new DERTaggedObject(false, 1, new DERSequence(
				this.Excluded));
		if (this.Permitted.size() > 0) {
			a.addObject(derta0);
		}
		if (this.Excluded.size() > 0) {
			a.addObject(derta1);
		}
		NameConstraints nc = new NameConstraints(a);
		// getOctets returns the DER encoding of the NameConstraints structure, which is what the
		// extension value carries.
		DEROctetString deros = new DEROctetString(nc.getDERObject());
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
	 * 
	 * @return 拒绝子树个数
	 */
	public int getExcludedCount() {
		// Counts only the subtrees from a parsed extension.
		return this.seqExcluded == null ? 0 : this.seqExcluded.size();
	}

	/**
	 * 
	 * @param index
	 *            下标，第几个（从0开始计算）
	 * @return 拒绝子树的base项的值,null:数据为空
	 */
	public String getExcludedForBase(int index) {
		if (this.seqExcluded == null) {
			return null;
		} else {
			// index must be below getExcludedCount(), or getObjectAt fails.
			GeneralSubtree generalSubtree = new GeneralSubtree(
					(ASN1Sequence) this.seqExcluded.getObjectAt(index));
			return GeneralNameToString(generalSubtree.getBase());
		}
	}

	/**
	 * 
	 * @param index
	 *            下标，第几个（从0开始计算）
	 * @return 拒绝子树的基本信息的类型, 0:无
	 */
	public int getExcludedForBaseType(int index) {
		if (this.seqExcluded == null) {
			return 0;
		} else {
			GeneralSubtree generalSubtree = new GeneralSubtree(
					(ASN1Sequence) this.seqExcluded.getObjectAt(index));
			// The returned tag number matches this class's type constants, for example 2 for a DNS
			// name.
			return generalSubtree.getBase().getTagNo();
		}
	}

	/**
	 * 
	 * @param index
	 *            下标，第几个（从0开始计算）
	 * @return 拒绝子树的maximum的值，0:数据为空, -1:数据未设置
	 */
	public int getExcludedForMaxmum(int index) {
		if (this.seqExcluded == null) {
			return 0;
		} else {
			GeneralSubtree generalSubtree = new GeneralSubtree(
					(ASN1Sequence) this.seqExcluded.getObjectAt(index));
			// A missing maximum returns -1, so -1 means not set, while 0 means nothing was parsed;
			// larger values are cut to int by intValue.
			BigInteger bint = generalSubtree.getMaximum();
			if (bint == null) {
				return -1;
			} else {
				return bint.intValue();
			}
		}
	}

	/**
	 * 
	 * @param index
	 *            下标，第几个（从0开始计算）
	 * @return 拒绝子树的minimum的值，0:数据为空
	 */
	public int getExcludedForMinmum(int index) {
		if (this.seqExcluded == null) {
			return 0;
		} else {
			GeneralSubtree generalSubtree = new GeneralSubtree(
					(ASN1Sequence) this.seqExcluded.getObjectAt(index));
			return generalSubtree.getMinimum().intValue();
		}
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
	 * 
	 * @return 允许子树个数
	 */
	public int getPermittedCount() {
		// Counts only the subtrees from a parsed extension.
		return this.seqPermitted == null ? 0 : this.seqPermitted.size();
	}

	/**
	 * 
	 * @param index
	 *            下标，第几个（从0开始计算）
	 * @return 允许子树的base项的值, null:数据为空
	 */
	public String getPermittedForBase(int index) {
		if (this.seqPermitted == null) {
			return null;
		} else {
			GeneralSubtree generalSubtree = new GeneralSubtree(
					(ASN1Sequence) this.seqPermitted.getObjectAt(index));
			return GeneralNameToString(generalSubtree.getBase());
		}
	}

	/**
	 * 
	 * @param index
	 *            下标，第几个（从0开始计算）
	 * @return 允许子树的基本信息的类型, 0:无
	 */
	public int getPermittedForBaseType(int index) {
		if (this.seqPermitted == null) {
			return 0;
		} else {
			GeneralSubtree generalSubtree = new GeneralSubtree(
					(ASN1Sequence) this.seqPermitted.getObjectAt(index));
			// The returned tag number matches this class's type constants.
			return generalSubtree.getBase().getTagNo();
		}
	}

	/**
	 * 
	 * @param index
	 *            下标，第几个（从0开始计算）
	 * @return 允许子树的maximum的值，0:数据为空, -1:数据未设置
	 */
	public int getPermittedForMaxmum(int index) {
		if (this.seqPermitted == null) {
			return 0;
		} else {
			GeneralSubtree generalSubtree = new GeneralSubtree(
					(ASN1Sequence) this.seqPermitted.getObjectAt(index));
			// A missing maximum returns -1, and 0 means nothing was parsed.
			BigInteger bint = generalSubtree.getMaximum();
			if (bint == null) {
				return -1;
			} else {
				return bint.intValue();
			}
		}
	}

	/**
	 * 
	 * @param index
	 *            下标，第几个（从0开始计算）
	 * @return 允许子树的minimum的值，0:数据为空
	 */
	public int getPermittedForMinmum(int index) {
		if (this.seqPermitted == null) {
			return 0;
		} else {
			GeneralSubtree generalSubtree = new GeneralSubtree(
					(ASN1Sequence) this.seqPermitted.getObjectAt(index));
			return generalSubtree.getMinimum().intValue();
		}
	}

	/**
	 * <p>
	 * setCritical
	 * </p>
	 * 
	 * @param critical
	 *            critical
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}
}
