/*
 * Builds and reads PKCS#7 EncryptedData structures, with every encryption and decryption done by
 * the Session given to the constructor. On the encrypt side, generateEncryptedContentInfo maps a
 * mechanism name to an algorithm OID, encrypts the content through the session, and records the IV
 * or the PBE salt and iteration count as the algorithm parameters. generateEncryptedDataContent
 * then wraps an EncryptedData in a ContentInfo. On the decrypt side, getEncryptedDataFromContent
 * unwraps that ContentInfo, and getContent rebuilds the mechanism from the stored algorithm
 * identifier before decrypting.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.PBEParam;

public class PKCS7EncryptedData {
    /**
     * These six content-type constants are copied from PKCS7SignedData so callers can reach them
     * through this class; none of this class's own methods read them.
     */
    public static final String DATA = PKCS7SignedData.DATA;
    public static final String SIGNED_DATA = PKCS7SignedData.SIGNED_DATA;
    public static final String ENVELOPED_DATA = PKCS7SignedData.ENVELOPED_DATA;
    public static final String SIGNED_ENVELOPED_DATA = PKCS7SignedData.SIGNED_ENVELOPED_DATA;
    public static final String DIGESTED_DATA = PKCS7SignedData.DIGESTED_DATA;
    public static final String ENCRYPTED_DATA = PKCS7SignedData.ENCRYPTED_DATA;

    /**
     * Cipher session behind every encrypt and decrypt call in this class; only the constructor
     * assigns it.
     */
    private Session session = null;

    public PKCS7EncryptedData(Session session) {
        this.session = session;
    }

    /**
     * Builds the PBE form of EncryptedContentInfo. The algorithm parameters are a SEQUENCE holding
     * the salt as an OCTET STRING and then the iteration count as an INTEGER, the order getContent
     * reads back at indexes 0 and 1. The cipher call uses a new Mechanism of the same type that
     * carries this PBEParam. That way the salt and count written into the header are the ones the
     * session encrypted with, and any parameter on the caller's mechanism is ignored.
     */
    private EncryptedContentInfo generatePBEECI(DERObjectIdentifier dataType, Mechanism mechanism, DERObjectIdentifier algOid, JKey key, byte[] content) throws PKIException {
        // 产生盐值、迭代次数 以及 对称密钥加密的加密内容
        PBEParam pbeparam = new PBEParam();
        ASN1EncodableVector algParam = new ASN1EncodableVector();
        DEROctetString saltDERStr = new DEROctetString(pbeparam.getSalt());
        DERInteger iterDERInt = new DERInteger(pbeparam.getIterations());
        algParam.add(saltDERStr);
        algParam.add(iterDERInt);

        DERSequence algIdParamDERStr = new DERSequence(algParam);
        AlgorithmIdentifier ai = new AlgorithmIdentifier(algOid, algIdParamDERStr);
        byte[] encryptedData = session.encrypt(new Mechanism(mechanism.getMechanismType(), pbeparam), key, content);
        ASN1OctetString octString = new DEROctetString(encryptedData);
        return new EncryptedContentInfo(dataType, ai, octString);
    }

    /**
     * Maps an exact, case-sensitive mechanism name to its algorithm OID. Ten names are accepted;
     * anything else, for example "des/cbc/pkcs7padding" or "AES/CBC/PKCS7Padding", throws a
     * PKIException.
     */
    private DERObjectIdentifier getAlgOID(Mechanism mech) throws PKIException {
        DERObjectIdentifier algOid;
        String mechType = mech.getMechanismType();
        if (mechType.equals("DES/ECB/PKCS7Padding")) {
            algOid = PKCSObjectIdentifiers.desEncryption;
        } else if (mechType.equals("DES/CBC/PKCS7Padding")) {
            algOid = PKCSObjectIdentifiers.desCBCEncryption;
        } else if (mechType.equals("DESede/ECB/PKCS7Padding")) {
            algOid = PKCSObjectIdentifiers.des3Encryption;
        } else if (mechType.equals("DESede/CBC/PKCS7Padding")) {
            algOid = PKCSObjectIdentifiers.des3CBCEncryption;
        } else if (mechType.equals("RC2/ECB/PKCS7Padding")) {
            algOid = PKCSObjectIdentifiers.rc2Encryption;
        } else if (mechType.equals("RC2/CBC/PKCS7Padding")) {
            algOid = PKCSObjectIdentifiers.rc2CBCEncryption;
        } else if (mechType.equals("PBEWithSHA1AndDES")) {
            algOid = PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC;
        } else if (mechType.equals("PBEWithSHA1AndRC2")) {
            algOid = PKCSObjectIdentifiers.pbeWithSHA1AndRC2_CBC;
        } else if (mechType.equals("PBEWithMD5AndDES")) {
            algOid = PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC;
        } else if (mechType.equals("PBEWithMD5AndRC2")) {
            algOid = PKCSObjectIdentifiers.pbeWithMD5AndRC2_CBC;
        } else {
            throw new PKIException("850610", "产生加密数据，加密机制不支持");
        }
        return algOid;
    }

    /**
     * Encrypts content with the symmetric key and returns an EncryptedContentInfo tagged with
     * dataType, which must be a dotted OID string because it becomes a DERObjectIdentifier. The
     * branch is picked by case-insensitive substrings of the mechanism name: "PBE" goes to
     * generatePBEECI, "CBC" stores the IV as the parameters, and the ECB names keep the
     * parameterless identifier.
     */
    public EncryptedContentInfo generateEncryptedContentInfo(String dataType, Mechanism mech, byte[] content, JKey symmetricKey) throws PKIException {
        // Resolving the OID first means an unsupported mechanism fails before any encryption is
        // attempted.
        DERObjectIdentifier algOid = getAlgOID(mech);
        // Identifier with no parameters; the ECB path uses it unchanged.
        AlgorithmIdentifier ai = new AlgorithmIdentifier(algOid, null);
        EncryptedContentInfo eci;
        if (mech.getMechanismType().toUpperCase().indexOf("PBE") != -1) {
            DERObjectIdentifier data = new DERObjectIdentifier(dataType);
            eci = this.generatePBEECI(data, mech, algOid, symmetricKey, content);
        } else {

            if (mech.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
                // A CBC mechanism must carry a CBCParam, because its IV has to be written into the
                // header for getContent to rebuild the same mechanism when decrypting.
                if (mech.getParam() == null) {
                    throw new PKIException("850611", "产生加密数据，加密机制中的CBC参数为空");
                }
                CBCParam Gparam = (CBCParam) mech.getParam();
                DEROctetString alg_param2 = new DEROctetString(Gparam.getIv());
                // Replaces the parameterless identifier, so the IV travels as an OCTET STRING
                // parameter.
                ai = new AlgorithmIdentifier(algOid, alg_param2);
            }
            byte[] encryptedData = session.encrypt(mech, symmetricKey, content);
            ASN1OctetString octString = new DEROctetString(encryptedData);
            eci = new EncryptedContentInfo(new DERObjectIdentifier(dataType), ai, octString);
        }
        return eci;
    }

    /**
     * Wraps a finished EncryptedData in a ContentInfo whose type is the encryptedData OID, the
     * type getEncryptedDataFromContent checks for.
     */
    public ContentInfo generateEncryptedDataContent(EncryptedData ed) {
        return new ContentInfo(PKCSObjectIdentifiers.encryptedData, ed);
    }

    /**
     * Decrypts an EncryptedContentInfo by rebuilding its Mechanism from the algorithm identifier.
     * The OID is looked up in PKCS7EnvelopedData.OID_MECH to get a mechanism name. Names
     * containing "CBC" take the IV from an OCTET STRING parameter, names containing "PBE" take the
     * salt and count from a SEQUENCE, and other names get a parameterless mechanism. Every
     * exception inside, including the PKIExceptions thrown here, is rethrown as a single
     * PKIException with the original as its cause.
     */
    public byte[] getContent(EncryptedContentInfo eci, JKey symmetricKey) throws PKIException {
        try {
            if (eci == null) {
                throw new PKIException("850616", "解析加密数据,数据内容为空");
            }
            DERObjectIdentifier objIdentifier;
            byte[] encryptedContent;
            // For the plain data type the stored octets are the ciphertext itself. For any other
            // content type the encrypted content is re-encoded to DER, so the bytes passed to
            // decrypt include the OCTET STRING tag and length.
            if (eci.getContentType().equals(PKCSObjectIdentifiers.data)) {
                if (eci.getEncryptedContent() == null) {
                    throw new PKIException("8506");
                }
                encryptedContent = eci
                        .getEncryptedContent()
                        .getOctets();
            } else {
                encryptedContent = Parser.writeDERObj2Bytes(eci.getEncryptedContent()
                        .getDERObject());
            }
            objIdentifier = eci.getContentEncryptionAlgorithm().getObjectId();

            AlgorithmIdentifier ai = eci.getContentEncryptionAlgorithm();

            DEREncodable param = ai.getParameters();

            Mechanism mech = null;
            String OID_Name = PKCS7EnvelopedData.OID_MECH.get(objIdentifier)
                    .toString();

            if (OID_Name.toUpperCase().indexOf("CBC") != -1) {
                CBCParam gParam = new CBCParam();

                // The IV is read back from the OCTET STRING parameter that
                // generateEncryptedContentInfo writes for CBC.
                gParam.setIv(((DEROctetString) param).getOctets());

                if (OID_Name.equals("DES/CBC/PKCS7Padding")) {
                    mech = new Mechanism("DES/CBC/PKCS7Padding", gParam);
                } else if (OID_Name.equals("DESede/CBC/PKCS7Padding")) {
                    mech = new Mechanism("DESede/CBC/PKCS7Padding", gParam);
                } else if (OID_Name.equals("RC2/CBC/PKCS7Padding")) {
                    mech = new Mechanism("RC2/CBC/PKCS7Padding", gParam);
                }
            } else if (OID_Name.toUpperCase().indexOf("PBE") != -1) {
                // PBE parameters are SEQUENCE { salt, iterations }, the same layout generatePBEECI
                // and PKCS8 write.
                ASN1Sequence pp = (ASN1Sequence) ai.getParameters();
                if (pp == null) {
                    throw new PKIException("850617", "产生PKCS7加密数据，加密机制中的PBE参数为空");
                }

                byte[] salt = ((ASN1OctetString) pp.getObjectAt(0))
                        .getOctets();

                PBEParam pbeParam = new PBEParam();
                pbeParam.setIterations(((DERInteger) pp.getObjectAt(1))
                        .getValue()
                        .intValue());
                pbeParam.setSalt(salt);
                if (OID_Name.equals("PBEWithMD5AndDES")) {
                    mech = new Mechanism("PBEWithMD5AndDES", pbeParam);

                } else if (OID_Name.equals("PBEWithSHA1AndDES")) {
                    mech = new Mechanism("PBEWithSHA1AndDES", pbeParam);

                } else if (OID_Name.equals("PBEWithMD5AndRC2")) {
                    mech = new Mechanism("PBEWithMD5AndRC2", pbeParam);

                } else if (OID_Name.equals("PBEWithSHA1AndRC2")) {
                    mech = new Mechanism("PBEWithSHA1AndRC2", pbeParam);

                } else if (OID_Name.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")) {
                    mech = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", pbeParam);

                } else if (OID_Name.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC")) {
                    mech = new Mechanism("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", pbeParam);

                }
            } else {
                // The remaining names, such as the ECB ones, need no parameters, so the mechanism
                // is built from the name alone.
                mech = new Mechanism(OID_Name);

            }
            return session.decrypt(mech, symmetricKey, encryptedContent);

        } catch (Exception e) {
            throw new PKIException("850618", "解析加密数据包失败", e);
        }
    }

    /**
     * Rejects any ContentInfo whose type is not encryptedData before parsing, then parses the
     * content with EncryptedData.getInstance.
     */
    public EncryptedData getEncryptedDataFromContent(ContentInfo c) throws PKIException {
        if (!c.getContentType()
                .equals(PKCSObjectIdentifiers.encryptedData)) {
            throw new PKIException("850616", "解析加密数据,数据类型不是加密数据");
        }
        return EncryptedData.getInstance(c.getContent());
    }
}
