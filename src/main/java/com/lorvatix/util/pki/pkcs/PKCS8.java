/*
 * Wraps and unwraps an RSA private key as a password-protected PKCS#8 EncryptedPrivateKeyInfo.
 * generateEPKI derives a key from the password and encrypts the key bytes under the SHA/3-key
 * triple-DES PBE mechanism with a salt and iteration count. It then writes those two values into
 * the algorithm identifier. decodeEPKI reads them back from the same positions and runs the
 * reverse, and both methods use the Session from the constructor.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.PBEParam;

public class PKCS8 {
    private Session session;

    public PKCS8(Session session) {
        this.session = session;
    }

    /**
     * Demo round trip: opens a session, generates a 1024-bit RSA pair, wraps and unwraps the
     * private key with the same password, and prints OK only if the decoded bytes equal the
     * original. Any exception is printed to standard error instead.
     */
    public static void main(String[] args) {

        try {
            JCrypto crypto = JCrypto.getInstance();
            crypto.initialize("JSOFT_LIB", null);
            Session session = crypto.openSession("JSOFT_LIB");
            JKey privatekey = session.generateKeyPair(new Mechanism(
                    "RSA"), 1024).getPrivateKey();
            byte[] epki = privatekey.getKey();

            PKCS8 pkcs8 = new PKCS8(session);

            byte[] epki8 = pkcs8.generateEPKI(privatekey,
                    "1234567".toCharArray());
            privatekey = pkcs8.decodeEPKI(epki8, "1234567".toCharArray());

            if(Parser.isEqualArray(epki, privatekey.getKey())){
                System.out.println("OK");
            }else{
                System.out.println("ERROR");
            }
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }

    /**
     * Parses the DER bytes of an EncryptedPrivateKeyInfo and returns the decrypted bytes as a JKey
     * of type "RSA_Private", whatever those bytes hold. Only the pbeWithSHAAnd3DESCBC OID is
     * accepted, and its parameters are read as SEQUENCE { salt OCTET STRING, iterations INTEGER },
     * the order generateEPKI writes.
     */
    public JKey decodeEPKI(byte[] epki, char[] passwd) throws PKIException {
        ASN1Sequence SQ = (ASN1Sequence) Parser.writeBytes2DERObj(epki);
        EncryptedPrivateKeyInfo epki8 = new EncryptedPrivateKeyInfo(SQ);
        AlgorithmIdentifier algId = epki8.getEncryptionAlgorithm();
        if (!algId.getObjectId().equals(PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC)) {
            throw new PKIException("850613", "解析PKCS8加密私钥信息，加密算法不支持 : "
                    + algId.getObjectId().getId());
        }
        ASN1Sequence sequence = (ASN1Sequence) algId.getParameters();
        ASN1OctetString asn1OctetString = (ASN1OctetString) sequence
                .getObjectAt(0);
        DERInteger derInteger = (DERInteger) sequence.getObjectAt(1);
        byte[] salt = asn1OctetString.getOctets();
        int iterations = derInteger.getValue().intValue();
        PBEParam pbeparam = new PBEParam();
        pbeparam.setSalt(salt);
        pbeparam.setIterations(iterations);
        // pbe解密
        Mechanism mech = new Mechanism(
                "PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
        // The password key is derived without salt or count; those reach the cipher through
        // decMech at the decrypt call, mirroring generateEPKI.
        JKey pbeCryptoKey = session.generatePBEKey(mech, passwd);

        Mechanism decMech = new Mechanism(
                "PBEWITHSHAAND3-KEYTRIPLEDES-CBC", pbeparam);
        byte[] encRSAKey = epki8.getEncryptedData();
        byte[] encKey = session.decrypt(decMech, pbeCryptoKey,
                encRSAKey);
        return new JKey("RSA_Private", encKey);
    }

    /**
     * Only keys typed "RSA_Private" are accepted; any other type throws before a key is derived.
     */
    public byte[] generateEPKI(JKey rsaKey, char[] passwd) throws PKIException {
        if (!"RSA_Private".equals(rsaKey.getKeyType())) {
            throw new PKIException("850612", "产生PKCS8加密私钥信息，私钥类型不支持 : "
                    + rsaKey.getKeyType());
        }
        byte[] rsaKeyBuf = rsaKey.getKey();
        // The salt and iteration count come from a fresh PBEParam. They must be written into the
        // output below, because decodeEPKI has no other source for them.
        PBEParam pbeparam = new PBEParam();
        // 获得盐值 获得迭代次数
        byte[] salt = pbeparam.getSalt();
        int iter = pbeparam.getIterations();

        // 产生基于口令的密钥
        Mechanism mech = new Mechanism(
                "PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
        JKey pbeCryptKey = session.generatePBEKey(mech, passwd);
        // 产生基于口令密码算法加密的数据
        Mechanism mechPBE = new Mechanism(
                "PBEWITHSHAAND3-KEYTRIPLEDES-CBC", pbeparam);
        byte[] rsaKeyEnc = session.encrypt(mechPBE, pbeCryptKey,
                rsaKeyBuf);
        // 构造 EncryptedPrivateKeyInfo类
        ASN1EncodableVector parmv = new ASN1EncodableVector();
        DEROctetString salt_v = new DEROctetString(salt);
        DERInteger derInt = new DERInteger(iter);
        parmv.add(salt_v);
        parmv.add(derInt);
        DERSequence sq1 = new DERSequence(parmv);

        AlgorithmIdentifier pbeWithSHAAnd3DESCBC = new AlgorithmIdentifier(
                PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC, sq1);

        EncryptedPrivateKeyInfo userEncKey = new EncryptedPrivateKeyInfo(
                pbeWithSHAAnd3DESCBC, rsaKeyEnc);

        // Returns the DER encoding, which is the input format decodeEPKI parses.
        return Parser.writeDERObj2Bytes(userEncKey);
    }

}
