/*
 * Builds and checks PKCS#7 SignedData packages, and hands every hash, signature and raw key
 * operation to the Session given to the constructor. The generate methods assemble a SignerInfo, a
 * ContentInfo and the certificate and CRL sets, then return the DER of the bare SignedData. The
 * stream and byte load methods instead read a ContentInfo wrapped around a SignedData, so output
 * from a generate method must go through generateSignedDataContent before it can be loaded back. A
 * load call must come before getContent, getSignerCerts, any reSign method or any verify method,
 * because all of them read the signedData field that load sets. The reSign methods rewrite that
 * loaded SignedData in place, and verifying a signer that has authenticated attributes stores the
 * signed MAC string that getSignedMAC() returns.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.asn1.x9.X9ObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.crl.X509CRL;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * <p>
 * <b>类名</b>: PKCS7SignedData
 * <p>
 * <b>类说明</b>: 根据PKCS#7标准对签名数据封装. 经过编码后的原文数据，与此类所用构造器对应的接口
 * 中，所用类型的命名来自PKCS#7标准消息语法（Cryptographic Message Syntax
 * Version 1.5）。
 */
public class PKCS7SignedData {
    /**
     * Prefix written before the local MAC address in the MAC attribute by
     * generateSignedDataWithMAC, and stripped again by the static getSignedMAC; both sides use
     * this same value, and a MAC attribute without it reads back as null.
     */
    static final String CFCA_MAC_ID = "CFCASECLD";
    /**
     * Arc of the PKCS#7 content-type identifiers; the six public constants below append .1 to .6
     * to it and keep the dotted string form returned by getId().
     */
    static final String pkcs_7 = "1.2.840.113549.1.7";
    /** Data 标识 */
    public static final String DATA = new DERObjectIdentifier(pkcs_7 + '.' + 1).getId();
    /** SignedData 标识 */
    public static final String SIGNED_DATA = new DERObjectIdentifier(pkcs_7 + '.' + 2).getId();
    /** EnvelopedData 标识 */
    public static final String ENVELOPED_DATA = new DERObjectIdentifier(pkcs_7 + '.' + 3).getId();
    /** SignedAndEnvelopedData 标识 */
    public static final String SIGNED_ENVELOPED_DATA = new DERObjectIdentifier(pkcs_7 + '.' + 4).getId();
    /** DigestedData 标识 */
    public static final String DIGESTED_DATA = new DERObjectIdentifier(pkcs_7 + '.' + 5).getId();
    /** EncryptedData 标识 */
    public static final String ENCRYPTED_DATA = new DERObjectIdentifier(pkcs_7 + '.' + 6).getId();

    // 验签时从签名属性中取得的MAC地址，已去掉CFCASECLD前缀
    private String signedMAC = null;

    /**
     * Provider of digest, sign, verify, encrypt and decrypt; set once in the constructor and used
     * by every generate and verify method.
     */
    private Session session = null;

    /**
     * Parsed package that getContent, getSignerCerts, the reSign methods and the verify methods
     * read; it is null until a load method succeeds and is changed in place by the reSign methods.
     */
    private SignedData signedData = null;

    /**
     * 构造一个PKCS7SignedData对象
     * 
     * @param session Session对象
     */
    public PKCS7SignedData(Session session) {
        this.session = session;
    }

    /**
     * <p>
     * <b>函数名称</b>: getSignerCert
     * </p>
     * <p>
     * <b>函数说明</b>: 取得与ASN1对象<code>IssuerAndSerialNumber</code> 对应的数字证书
     * </p>
     * 
     * 
     * @param certs 根据获取到的证书集中根据<code>IssuerAndSerialNumber</code> 获取一张数字证书
     * @param issuerAndSerialNumber 与签名数据对应的IssuerAndSerialNumber
     * @return 与<code>IssuerAndSerialNumber</code> 对应的数字证书，如果未找到，返回null.
     */
    private X509Cert getSignerCert(X509Cert[] certs, IssuerAndSerialNumber issuerAndSerialNumber) {
        // The issuer name is compared as the string from X509Name.toString() against
        // X509Cert.getIssuer(), so both must render the distinguished name in the same format for
        // a match.
        String issuer = issuerAndSerialNumber.getName().toString();
        BigInteger sn = issuerAndSerialNumber.getCertificateSerialNumber().getValue();

        for (int i = 0; i < certs.length; i++) {
            String subjectName = certs[i].getIssuer();
            BigInteger certificateSN = certs[i].getSerialNumber();
            if (subjectName.equals(issuer)) {
                if (certificateSN.compareTo(sn) == 0) { return certs[i]; }
            }
        }
        // Null tells callers the signer's certificate was not found; each caller turns that into
        // PKIException 850649.
        return null;
    }

    /**
     * 解析PKCS#7数据包
     * 
     * @param inputStream PKCS#7数据
     * @throws com.lorvatix.util.pki.PKIException
     *             PKCS#7 数据包解析失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    private void load(InputStream inputStream) throws PKIException {
        SignedData signedData;
        ASN1InputStream der = new ASN1InputStream(inputStream);
        try {
            // The outer SEQUENCE is read as a ContentInfo whose content is then read as
            // SignedData, so the input must be the ContentInfo wrapper that
            // generateSignedDataContent produces, not the bare SignedData that the generate
            // methods return.
            ASN1Sequence seq = (ASN1Sequence) der.readObject();
            ContentInfo content = ContentInfo.getInstance(seq);
            signedData = SignedData.getInstance((content).getContent());
            inputStream.close();
            der.close();
        } catch (Exception e) {
            // Any parse error becomes 850604. The field is assigned only after the try block, so a
            // failed load leaves any package loaded earlier in place.
            throw new PKIException("850604", "解析PKCS7签名数据包失败", e);
        }
        this.signedData = signedData;
    }

    /**
     * 执行签名数据认证, 获取签名者信息, 验证被签名数据.<br>
     * 
     * @param sourceData
     *            签名原文数据
     * @param sis
     *            ASN1Set对象,包含DerObject对象的ASN1编码
     * @param certs
     *            验签时所需验签者证书
     * @return 如果验签成功，返回true；否则，返回false
     * @throws com.lorvatix.util.pki.PKIException
     *             PKCS#7 验签失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    private boolean verifySignerInfo(InputStream sourceData, ASN1Set sis, X509Cert[] certs) throws PKIException {
        try {
            if (certs == null) {
                // When no certificates are passed in, the signer certificates are taken from the
                // certificate set of the loaded package.
                certs = getSignerCerts();
            }
            // 每个签名者都要读一遍原文
            byte[] source = Streams.readAll(sourceData);
            // The stream is read into memory once and closed here, so every signer below is
            // checked against the same bytes and the caller's stream is spent afterwards.
            sourceData.close();
            // Signers are checked in set order, and the first failure returns false at once.
            for (Enumeration enu = sis.getObjects(); enu.hasMoreElements();) {
                SignerInfo signerInfo = SignerInfo.getInstance(enu.nextElement());
                X509Cert signerCert = getSignerCert(certs, signerInfo.getIssuerAndSerialNumber());
                if (signerCert == null) { throw new PKIException("850649",
                        "验证签名时，签名数据中缺少签名者证书"); }
                DERObjectIdentifier signerEncryptType = signerInfo.getDigestEncryptionAlgorithm().getObjectId();
                // Only rsaEncryption and id_ecPublicKey are accepted as the signature algorithm;
                // anything else ends verification with 850629, which reaches the caller wrapped in
                // 850604.
                if (!signerEncryptType.equals(PKCSObjectIdentifiers.rsaEncryption)
                        && !signerEncryptType.equals(X9ObjectIdentifiers.id_ecPublicKey)) { throw new PKIException(
                        "850629", "解析数字签名数据,算法不支持"); }
                Mechanism mech = null;
                DERObjectIdentifier digestAlgorithmOID = signerInfo.getDigestAlgorithm().getObjectId();
                // The digest OID and the key family together name the verify mechanism: RSA
                // accepts md2, md5, sha1 and sha256, and EC accepts sha1, sha256 and sm3, which
                // maps to SCHwithECDSA. For example, an EC signer with sha256 selects
                // SHA256withECDSA.
                if (signerEncryptType.equals(PKCSObjectIdentifiers.rsaEncryption)) {
                    if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.md2)) {
                        mech = new Mechanism("MD2withRSAEncryption");
                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.md5)) {
                        mech = new Mechanism("MD5withRSAEncryption");
                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sha1)) {
                        mech = new Mechanism("SHA1withRSAEncryption");
                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sha256)) {
                        mech = new Mechanism("SHA256withRSAEncryption");
                    } else {
                        throw new PKIException("850629", "解析数字签名数据,算法不支持");
                    }
                } else {
                    if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sha1)) {
                        mech = new Mechanism("SHA1withECDSA");
                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sha256)) {
                        mech = new Mechanism("SHA256withECDSA");
                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sm3)) {
                        mech = new Mechanism("SCHwithECDSA");
                    } else {
                        throw new PKIException("850629", "解析数字签名数据,算法不支持");
                    }
                }
                // 带签名属性时签名值签的是签名属性，按字节数组方式验证签名属性及其中的原文摘要
                if (signerInfo.getAuthenticatedAttributes() != null) {
                    // The signer is passed alone, as a one-element DERSet, to the byte[] overload.
                    // That overload checks the signature over the attributes, compares the
                    // messageDigest attribute with a fresh digest of source and records signedMAC;
                    // the mech chosen above is not used on this path.
                    if (!verifySignerInfo(source, new DERSet(signerInfo), certs)) { return false; }
                    // continue skips the direct check below, because this signer's signature
                    // covers the attributes rather than the content.
                    continue;
                }
                byte[] signedData = signerInfo.getEncryptedDigest().getOctets();

                JKey key = signerCert.getPublicKey();
                // A new ByteArrayInputStream is built for each signer, so every signer starts
                // reading source from its first byte.
                if (!session.verifySign(mech, key, new ByteArrayInputStream(source), signedData)) { return false; }
            }
            // Reached only when no signer failed; an empty signer set gives false rather than
            // true.
            return sis.size() > 0;
        } catch (Exception e) {
            // Every exception, including the 850649 and 850629 PKIExceptions raised above, is
            // rethrown as 850604, so callers see those codes only as the cause.
            throw new PKIException("850604", "验证PKCS7签名失败", e);
        }
    }

    /**
     * 执行签名数据认证, 获取签名者信息, 验证被签名数据.<br>
     * 
     * @param sourceData
     *            签名原文数据
     * @param sis
     *            ASN1Set对象,包含DerObject对象的ASN1编码
     * @param certs
     *            验签时所需验签者证书
     * @return 如果验签成功，返回true；否则，返回false
     * @throws com.lorvatix.util.pki.PKIException
     *             PKCS#7 验签失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    private boolean verifySignerInfo(byte[] sourceData, ASN1Set sis, X509Cert[] certs) throws PKIException {
        try {
            if (certs == null) {
                certs = getSignerCerts();
            }
            // result starts false, so an empty signer set returns false. It is reset for each
            // signer and must be set true by that signer's own check before the loop moves on.
            boolean result = false;
            for (Enumeration enu = sis.getObjects(); enu.hasMoreElements();) {
                // 每个签名者都须验证通过
                result = false;
                SignerInfo signerInfo = SignerInfo.getInstance(enu.nextElement());
                X509Cert signerCert = getSignerCert(certs, signerInfo.getIssuerAndSerialNumber());
                if (signerCert == null) { throw new PKIException("850649",
                        "验证签名时，签名数据中缺少签名者证书"); }
                DERObjectIdentifier signerEncryptType = signerInfo.getDigestEncryptionAlgorithm().getObjectId();
                if (!signerEncryptType.equals(PKCSObjectIdentifiers.rsaEncryption)
                        && !signerEncryptType.equals(X9ObjectIdentifiers.id_ecPublicKey)) { throw new PKIException(
                        "850629", "解析数字签名数据,算法不支持"); }
                Mechanism mech = null;
                DERObjectIdentifier digestAlgorithmOID = signerInfo.getDigestAlgorithm().getObjectId();
                // Same key-family and digest mapping as the stream overload; keep the two in step
                // when adding an algorithm.
                if (signerEncryptType.equals(PKCSObjectIdentifiers.rsaEncryption)) {
                    if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.md2)) {
                        mech = new Mechanism("MD2withRSAEncryption");
                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.md5)) {
                        mech = new Mechanism("MD5withRSAEncryption");
                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sha1)) {
                        mech = new Mechanism("SHA1withRSAEncryption");
                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sha256)) {
                        mech = new Mechanism("SHA256withRSAEncryption");
                    } else {
                        throw new PKIException("850629", "解析数字签名数据,算法不支持");
                    }
                } else {
                    if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sha1)) {
                        mech = new Mechanism("SHA1withECDSA");
                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sha256)) {
                        mech = new Mechanism("SHA256withECDSA");
                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sm3)) {
                        mech = new Mechanism("SCHwithECDSA");
                    } else {
                        throw new PKIException("850629", "解析数字签名数据,算法不支持");
                    }
                }
                JKey key = signerCert.getPublicKey();
                byte[] signedData = signerInfo.getEncryptedDigest().getOctets();
                ASN1Set authenticatedAttributes = signerInfo.getAuthenticatedAttributes();
                if (authenticatedAttributes != null) {
                    // The signature is checked over the DER re-encoding of the attribute set, so
                    // it matches only if Parser.writeDERObj2Bytes reproduces the exact bytes that
                    // were signed.
                    byte[] authenticatedAttributesBytes = Parser.writeDERObj2Bytes(authenticatedAttributes);
                    if (session.verifySign(mech, key, authenticatedAttributesBytes, signedData)) {
                        // Scans every attribute for messageDigest. Each attribute is read as a
                        // SEQUENCE of a type OID and a value SET, and the first element of that
                        // SET holds the value.
                        for (int j = 0; j < authenticatedAttributes.size(); j++) {
                            DERSequence dersequence = (DERSequence) authenticatedAttributes.getObjectAt(j)
                                    .getDERObject();
                            // OIDs are compared by their dotted string form, ignoring case.
                            if (PKCSObjectIdentifiers.pkcs_9_at_messageDigest.toString().equalsIgnoreCase(
                                    dersequence.getObjectAt(0).toString())) {
                                DERSet derset = (DERSet) dersequence.getObjectAt(1);
                                DEREncodable derencodable = derset.getObjectAt(0);
                                // A messageDigest value that is not an octet string is skipped,
                                // which leaves result false for this signer.
                                if (derencodable instanceof ASN1OctetString) {
                                    byte[] messageDigest = ((ASN1OctetString) derencodable).getOctets();
                                    // 按签名者信息中的摘要算法重新计算原文摘要
                                    Mechanism calcDigestMech;
                                    if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.md2)) {
                                        calcDigestMech = new Mechanism("MD2");
                                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.md5)) {
                                        calcDigestMech = new Mechanism("MD5");
                                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sha256)) {
                                        calcDigestMech = new Mechanism("SHA256");
                                    } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sm3)) {
                                        calcDigestMech = new Mechanism("SCH");
                                    } else {
                                        // Digest OIDs other than md2, md5, sha256 and sm3, sha1
                                        // included, fall through to SHA1 here.
                                        calcDigestMech = new Mechanism("SHA1");
                                    }
                                    byte[] sourceDataHash = session.digest(calcDigestMech, sourceData);
                                    DEROctetString srcDigest = new DEROctetString(sourceDataHash);
                                    DEROctetString sigDigest = new DEROctetString(messageDigest);
                                    // Both digests are wrapped in DEROctetString and compared
                                    // through toString() ignoring case, so equal byte arrays give
                                    // equal strings. A mismatch leaves result false, and the check
                                    // below then ends the loop.
                                    if (srcDigest.toString().equalsIgnoreCase(sigDigest.toString())) {
                                        result = true;
                                    }
                                }
                            }
                        }
                        // signedMAC is set once the attribute signature has been verified and
                        // before result is checked, so a signer with a good signature but a wrong
                        // content digest still updates it. With several such signers, the last one
                        // processed wins.
                        this.signedMAC = getSignedMAC(authenticatedAttributes);
                    } else {
                        // A failed signature over the attributes stops the loop with result still
                        // false.
                        break;
                    }
                } else {
                    // Without attributes, the signature must cover sourceData itself.
                    if (session.verifySign(mech, key, sourceData, signedData)) {
                        result = true;
                    } else {
                        break;
                    }
                }
                // Any signer that left result false ends the loop, so a true return means every
                // signer in the set passed. Example: with signers A and B, A passing sets result
                // true, then B failing resets it to false and breaks, so the method returns false.
                if (!result) {
                    break;
                }
            }
            return result;
        } catch (Exception e) {
            // As in the stream overload, inner PKIExceptions such as 850649 and 850629 reach the
            // caller only as the cause of 850604.
            throw new PKIException("850604", "验证PKCS7签名失败", e);
        }
    }

    /**
     * 使用原文摘要值验证第一个签名者的签名.<br>
     * 
     * @param sourceData
     *            原文摘要值
     * @param sis
     *            ASN1Set对象,包含DerObject对象的ASN1编码
     * @param certs
     *            验签时所需验签者证书
     * @return 如果验签成功，返回true；否则（包括没有签名者），返回false
     * @throws com.lorvatix.util.pki.PKIException
     *             PKCS#7 验签失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    private boolean verifySignerInfoByHash(byte[] sourceData, ASN1Set sis, X509Cert[] certs) throws PKIException {
        try {
            if (certs == null) {
                certs = getSignerCerts();
            }
            boolean result;
            Enumeration enu = sis.getObjects();
            // Only the first signer is checked; any further signers in the set are ignored, and an
            // empty set returns false.
            if (enu.hasMoreElements()) {
                SignerInfo signerInfo = SignerInfo.getInstance(enu.nextElement());
                X509Cert signerCert = getSignerCert(certs, signerInfo.getIssuerAndSerialNumber());
                if (signerCert == null) { throw new PKIException("850649",
                        "验证签名时，签名数据中缺少签名者证书"); }
                DERObjectIdentifier signerEncryptType = signerInfo.getDigestEncryptionAlgorithm().getObjectId();
                if (!signerEncryptType.equals(PKCSObjectIdentifiers.rsaEncryption)
                        && !signerEncryptType.equals(X9ObjectIdentifiers.id_ecPublicKey)) { throw new PKIException(
                        "850629", "解析数字签名数据,算法不支持"); }
                DERObjectIdentifier digestAlgorithmOID = signerInfo.getDigestAlgorithm().getObjectId();
                // The caller's hash length must fit the signer's digest algorithm: 16 bytes for
                // md2 and md5, 20 for sha1. For example, a 32-byte hash against a sha1 signer
                // raises 850652, wrapped as 850604. Any other digest OID, sha256 and sm3 included,
                // is rejected with 850629.
                if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.md2)) {
                    if (sourceData.length != 16) { throw new PKIException("850652",
                            "文摘值与签名数据中的签名算法不匹配"); }
                } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.md5)) {
                    if (sourceData.length != 16) { throw new PKIException("850652",
                            "文摘值与签名数据中的签名算法不匹配"); }
                } else if (digestAlgorithmOID.equals(PKCSObjectIdentifiers.sha1)) {
                    if (sourceData.length != 20) { throw new PKIException("850652",
                            "文摘值与签名数据中的签名算法不匹配"); }
                } else {
                    throw new PKIException("850629", "解析数字签名数据,算法不支持");
                }
                byte[] signedData = signerInfo.getEncryptedDigest().getOctets();
                JKey key = signerCert.getPublicKey();
                // 摘要算法标识
                AlgorithmIdentifier algID = new AlgorithmIdentifier(digestAlgorithmOID, new DERNull());
                // 摘要值的DigestInfo ASN1编码
                byte[] sourceDataEnv = Parser.writeDERObj2Bytes(new DigestInfo(algID, sourceData));
                Mechanism mechanism;
                // RSA signatures are opened with the public key under PKCS#1 padding and EC ones
                // with the EC_DSA mechanism; the recovered bytes must then equal the DigestInfo
                // encoding built above.
                if (signerEncryptType.equals(PKCSObjectIdentifiers.rsaEncryption)) {
                    mechanism = new Mechanism("RSA/ECB/PKCS1PADDING");
                } else {
                    mechanism = new Mechanism("EC_DSA");
                }
                byte[] output = session.decrypt(mechanism, key, signedData);
                // Arrays.equals compares the length and every byte, so any difference in the
                // DigestInfo encoding, such as absent rather than NULL parameters, gives false.
                result = Arrays.equals(output, sourceDataEnv);
            } else {
                result = false;
            }
            return result;
        } catch (Exception e) {
            throw new PKIException("850604", "验证PKCS7签名失败", e);
        }
    }

    /**
     * 产生符合P7签名值标准的数据包的字节数组. 根据传入的证书集、证书CRL集合以及原文计算出符合P7签名值标准的数据包的字节数组
     * 
     * @param isContented
     *            是否带有原文
     * @param contentType
     *            原文的ContentType(null: 使用"1.2.840.113549.1.7.1"即data类型)
     * @param inputStream
     *            原文
     * @param digestMech
     *            摘要算法
     * @param signKey
     *            签名密钥
     * @param certs
     *            证书集合（签名者证书在首位）
     * @param crls
     *            证书吊销列表（可为null）
     * @return {@link byte[]}.
     * @throws com.lorvatix.util.pki.PKIException
     *             产生P7签名值数据包失败 错误码：
     *             <ul>
     *             <li>850614</li>
     *             </ul>
     */
    public byte[] generateSignedData(boolean isContented, String contentType, InputStream inputStream,
            Mechanism digestMech, JKey signKey, X509Cert[] certs, X509CRL[] crls) throws PKIException {
        try {
            // The whole stream is buffered and closed before delegating, so the caller's stream is
            // spent afterwards.
            byte[] signSourceData = Streams.readAll(inputStream);
            inputStream.close();
            return generateSignedData(isContented, contentType, signSourceData, digestMech, signKey, certs, crls);
        } catch (Exception e) {
            // Every failure, including the 850615 and 850653 PKIExceptions from the byte[]
            // overload, is rethrown as 850614 with the original as the cause.
            throw new PKIException("850614", "产生签名数据包失败", e);
        }
    }

    /**
     * 产生符合P7签名值标准的数据包的字节数组. 根据传入的证书集、证书CRL集合以及原文计算出符合P7签名值标准的数据包的字节数组
     * 
     * @param isContented
     *            是否带有原文
     * @param contentType
     *            原文的ContentType(null: 使用"1.2.840.113549.1.7.1"即data类型)
     * @param sourceData
     *            原文
     * @param digestMech
     *            摘要算法
     * @param signKey
     *            签名密钥
     * @param certs
     *            证书集合（签名者证书在首位）
     * @param crls
     *            证书吊销列表（可为null）
     * @return {@link byte[]}.
     * @throws com.lorvatix.util.pki.PKIException
     *             产生P7签名值数据包失败 错误码：
     *             <ul>
     *             <li>850615</li>
     *             <li>850653</li>
     *             </ul>
     */
    public byte[] generateSignedData(boolean isContented, String contentType, byte[] sourceData, Mechanism digestMech,
            JKey signKey, X509Cert[] certs, X509CRL[] crls) throws PKIException {

        // Only a null array is rejected here; certs[0] is then read as the signer, so the array
        // must hold at least one certificate.
        if (certs == null) { throw new PKIException("850615", "产生签名数据，证书集合为空"); }
        BigInteger signCertSerialNumber = certs[0].getSerialNumber();
        String signCertificateIssuer = certs[0].getIssuer();

        // The signer is identified by the issuer and serial number of certs[0]; verification finds
        // the certificate again through getSignerCert using the same pair.
        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
                new X509Name(signCertificateIssuer), signCertSerialNumber);

        AlgorithmIdentifier digestAlgorithmIdentifier = null;
        AlgorithmIdentifier signAlgorithmIdentifier = null;
        Mechanism mech = null;

        // The key type picks the signature family: RSA_Private and RSA_PrivateID use
        // rsaEncryption, ECDES_Private and ECDES_PrivateID use id_ecPublicKey, and any other type
        // raises 850653.
        if (!signKey.getKeyType().equals("RSA_Private") && !signKey.getKeyType().equals("RSA_PrivateID")) {
            if (!signKey.getKeyType().equals("ECDES_Private")
                    && !signKey.getKeyType().equals("ECDES_PrivateID")) { throw new PKIException(
                    "850653", "产生签名数据时私钥类型不支持"); }

            signAlgorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            // EC keys accept the SHA1, SHA256 and SCH digests, and each choice fixes both the
            // digest AlgorithmIdentifier and the combined sign mechanism; for example, SHA256
            // gives the sha256 identifier and SHA256withECDSA.
            if (digestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
                mech = new Mechanism("SHA1withECDSA");
            } else if (digestMech.getMechanismType().equals("SHA256")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
                mech = new Mechanism("SHA256withECDSA");
            } else if (digestMech.getMechanismType().equals("SCH")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, new DERNull());
                mech = new Mechanism("SCHwithECDSA");
            }
        } else {
            signAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());

            // RSA keys accept MD2, MD5, SHA1 and SHA256 in the same way; these are the pairs
            // verifySignerInfo maps back when verifying.
            if (digestMech.getMechanismType().equals("MD2")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2, new DERNull());
                mech = new Mechanism("MD2withRSAEncryption");
            } else if (digestMech.getMechanismType().equals("MD5")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
                mech = new Mechanism("MD5withRSAEncryption");
            } else if (digestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
                mech = new Mechanism("SHA1withRSAEncryption");
            } else if (digestMech.getMechanismType().equals("SHA256")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
                mech = new Mechanism("SHA256withRSAEncryption");
            }
        }

        // The session signs the full source with the combined mechanism, so hashing happens inside
        // sign, and the result goes into the SignerInfo unchanged.
        byte[] sign = session.sign(mech, signKey, sourceData);
        DEROctetString encryptedDigest = new DEROctetString(sign);

        // A version 1 SignerInfo with no authenticated or unauthenticated attributes, so verifiers
        // check the signature directly against the content.
        SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSerialNumber, digestAlgorithmIdentifier,
                null, signAlgorithmIdentifier, encryptedDigest, null);

        ContentInfo contentInfo = null;
        // The octet string is always built but is embedded only when isContented is true;
        // otherwise the ContentInfo carries just the type, and verifiers must be given the content
        // separately.
        DEROctetString content = new DEROctetString(sourceData);
        if (isContented) {
            // A null contentType means data; a given string is parsed by DERObjectIdentifier as a
            // dotted OID.
            if (contentType == null) {
                contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, content);
            } else {
                contentInfo = new ContentInfo(new DERObjectIdentifier(contentType), content);
            }
        } else {
            if (contentType == null) {
                contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, null);
            } else {
                contentInfo = new ContentInfo(new DERObjectIdentifier(contentType), null);
            }
        }

        BERSet digestAlgorithm = null;
        DERSet signature = null;

        // digestAlgorithms, signerInfos and certificates each hold what this single signer uses,
        // and the certificates keep the order of certs, signer first.
        ASN1EncodableVector v1 = new ASN1EncodableVector();
        v1.add(digestAlgorithmIdentifier);
        digestAlgorithm = new BERSet(v1);

        ASN1EncodableVector v2 = new ASN1EncodableVector();
        v2.add(signerInfo);
        signature = new DERSet(v2);

        ASN1EncodableVector v3 = new ASN1EncodableVector();
        for (int i = 0; i < certs.length; i++) {
            v3.add(certs[i].getCertStructure());
        }
        ASN1Set certificates = new BERSet(v3);

        ASN1Set crlsValue = null;
        // CRLs are optional: with null crls the field is left out of the SignedData.
        if (crls != null) {
            ASN1EncodableVector v4 = new ASN1EncodableVector();
            for (int i = 0; i < crls.length; i++) {
                v4.add(crls[i].getCertificateList());
            }
            crlsValue = new BERSet(v4);
        }
        // Returns the DER of the bare SignedData, not of a ContentInfo; pass it through
        // generateSignedDataContent before load(byte[]) or load(String) can read it back.
        SignedData signedData = new SignedData(new DERInteger(1), digestAlgorithm, contentInfo, certificates, crlsValue, signature);
        return Parser.writeDERObj2Bytes(signedData);
    }

    /**
     * 产生符合P7签名值标准的数据包的字节数组. 根据传入的证书集、证书CRL集合以及原文hash值计算出符合P7签名值标准的数据包的字节数组
     * 
     * @param contentType
     *            原文的ContentType(null: 使用"1.2.840.113549.1.7.1"即data类型)
     * @param hashData
     *            原文hash值
     * @param digestMech
     *            摘要算法，RSA密钥支持{MD2、MD5、SHA1}，ECC密钥支持{SHA1、SHA256、SCH}
     * @param signKey
     *            签名密钥
     * @param certs
     *            证书集合（签名者证书在首位）
     * @param crls
     *            证书吊销列表（可为null）
     * @return {@link byte[]}.
     * @throws com.lorvatix.util.pki.PKIException
     *             产生P7签名值数据包失败 错误码：
     *             <ul>
     *             <li>850615</li>
     *             <li>850653</li>
     *             </ul>
     */
    public byte[] generateSignedDataByHash(String contentType, byte[] hashData, Mechanism digestMech, JKey signKey,
            X509Cert[] certs, X509CRL[] crls) throws PKIException {

        // Same null check and certs[0] signer rule as generateSignedData.
        if (certs == null) { throw new PKIException("850615", "产生签名数据，证书集合为空"); }
        BigInteger signCertSerialNumber = certs[0].getSerialNumber();
        String signCertificateIssuer = certs[0].getIssuer();

        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
                new X509Name(signCertificateIssuer), signCertSerialNumber);

        AlgorithmIdentifier digestAlgorithmIdentifier = null;
        AlgorithmIdentifier signAlgorithmIdentifier = null;

        // The key type selects the family as in generateSignedData, but the digest choices differ:
        // EC keys accept SHA1, SHA256 and SCH, and RSA keys only MD2, MD5 and SHA1.
        if (!signKey.getKeyType().equals("RSA_Private") && !signKey.getKeyType().equals("RSA_PrivateID")) {
            if (!signKey.getKeyType().equals("ECDES_Private")
                    && !signKey.getKeyType().equals("ECDES_PrivateID")) { throw new PKIException(
                    "850653", "产生签名数据时私钥类型不支持"); }

            signAlgorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            if (digestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
            } else if (digestMech.getMechanismType().equals("SHA256")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
            } else if (digestMech.getMechanismType().equals("SCH")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, new DERNull());
            }
        } else {
            signAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());

            if (digestMech.getMechanismType().equals("MD2")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2, new DERNull());
            } else if (digestMech.getMechanismType().equals("MD5")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
            } else if (digestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
            }
        }

        // hashData is placed into a DigestInfo as given, with no length check, so it must already
        // be the digest of the content under digestMech.
        byte[] sourceDataEnv = Parser.writeDERObj2Bytes(new DigestInfo(digestAlgorithmIdentifier, hashData));

        // The DigestInfo encoding is encrypted with the private key under RSA/ECB/PKCS1PADDING,
        // the form that verifySignerInfoByHash opens by decrypting with the public key.
        byte[] sign = session.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), signKey, sourceDataEnv);
        DEROctetString encryptedDigest = new DEROctetString(sign);

        SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSerialNumber, digestAlgorithmIdentifier,
                null, signAlgorithmIdentifier, encryptedDigest, null);

        // The package is always detached: the ContentInfo carries only the content type, since
        // only a hash is available here.
        ContentInfo contentInfo = contentType == null ? new ContentInfo(PKCSObjectIdentifiers.data, null)
                : new ContentInfo(new DERObjectIdentifier(contentType), null);

        BERSet digestAlgorithm = null;
        DERSet signature = null;

        ASN1EncodableVector v1 = new ASN1EncodableVector();
        v1.add(digestAlgorithmIdentifier);
        digestAlgorithm = new BERSet(v1);

        ASN1EncodableVector v2 = new ASN1EncodableVector();
        v2.add(signerInfo);
        signature = new DERSet(v2);

        ASN1EncodableVector v3 = new ASN1EncodableVector();
        for (int i = 0; i < certs.length; i++) {
            v3.add(certs[i].getCertStructure());
        }
        ASN1Set certificates = new BERSet(v3);

        ASN1Set crlsValue = null;
        if (crls != null) {
            ASN1EncodableVector v4 = new ASN1EncodableVector();
            for (int i = 0; i < crls.length; i++) {
                v4.add(crls[i].getCertificateList());
            }
            crlsValue = new BERSet(v4);
        }
        // As with generateSignedData, the DER of the bare SignedData is returned.
        SignedData signedData = new SignedData(new DERInteger(1), digestAlgorithm, contentInfo, certificates, crlsValue, signature);
        return Parser.writeDERObj2Bytes(signedData);
    }

    /**
     * 将PKCS#7 SignedData封装为signedData类型的ContentInfo
     * 
     * @param signedDataBytes
     *            PKCS#7 SignedData的DER编码数据
     * @return {@link byte[]}.
     * @throws com.lorvatix.util.pki.PKIException
     *             解析或编码失败
     */
    public byte[] generateSignedDataContent(byte[] signedDataBytes) throws PKIException {
        // Parses the bare SignedData DER and wraps it in a ContentInfo tagged signedData, which is
        // the shape that load(InputStream) reads.
        SignedData signedData = SignedData.getInstance(Parser.writeBytes2DERObj(signedDataBytes));
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);
        return Parser.writeDERObj2Bytes(contentInfo);
    }

    /**
     * 产生含带有MAC地址签名的P7签名值
     * 
     * @param isContented
     *            是否带有原文
     * @param contentType
     *            原文的ContentType(null: 使用"1.2.840.113549.1.7.1"即data类型)
     * @param sourceData
     *            原文
     * @param authenticatedDigestMech
     *            摘要算法
     * @param signKey
     *            签名密钥
     * @param certs
     *            证书集合（签名者证书在首位）
     * @param crls
     *            证书吊销列表（可为null）
     * @return {@link byte[]}.
     * @throws PKIException
     *             产生P7签名值数据包失败 错误码：
     *             <ul>
     *             <li>850614</li>
     *             <li>850615</li>
     *             <li>850653</li>
     *             </ul>
     */
    public byte[] generateSignedDataWithMAC(boolean isContented, String contentType, byte[] sourceData,
            Mechanism authenticatedDigestMech, JKey signKey, X509Cert[] certs, X509CRL[] crls) throws PKIException {
        // The signer identity, key-type check and digest mapping follow generateSignedData;
        // authenticatedDigestMech also computes the messageDigest attribute below.
        if (certs == null) { throw new PKIException("850615", "产生签名数据，证书集合为空"); }
        BigInteger signCertSerialNumber = certs[0].getSerialNumber();
        String signCertificateIssuer = certs[0].getIssuer();
        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
                new X509Name(signCertificateIssuer), signCertSerialNumber);

        AlgorithmIdentifier digestAlgorithmIdentifier = null;
        AlgorithmIdentifier signAlgorithmIdentifier = null;
        Mechanism signMech = null;

        if (!signKey.getKeyType().equals("RSA_Private") && !signKey.getKeyType().equals("RSA_PrivateID")) {
            if (!signKey.getKeyType().equals("ECDES_Private")
                    && !signKey.getKeyType().equals("ECDES_PrivateID")) { throw new PKIException(
                    "850653", "产生签名数据时私钥类型不支持"); }

            signAlgorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            if (authenticatedDigestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
                signMech = new Mechanism("SHA1withECDSA");
            } else if (authenticatedDigestMech.getMechanismType().equals("SHA256")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
                signMech = new Mechanism("SHA256withECDSA");
            } else if (authenticatedDigestMech.getMechanismType().equals("SCH")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, new DERNull());
                signMech = new Mechanism("SCHwithECDSA");
            }

        } else {
            signAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());

            if (authenticatedDigestMech.getMechanismType().equals("MD2")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2, new DERNull());
                signMech = new Mechanism("MD2withRSAEncryption");
            } else if (authenticatedDigestMech.getMechanismType().equals("MD5")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
                signMech = new Mechanism("MD5withRSAEncryption");
            } else if (authenticatedDigestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
                signMech = new Mechanism("SHA1withRSAEncryption");
            } else if (authenticatedDigestMech.getMechanismType().equals("SHA256")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
                signMech = new Mechanism("SHA256withRSAEncryption");
            }
        }

        // Attribute one, contentType, is always the data OID, whatever contentType argument is
        // used for the ContentInfo.
        DERObjectIdentifier contentTypeId = PKCSObjectIdentifiers.pkcs_9_at_contentType;
        DERObjectIdentifier data = PKCSObjectIdentifiers.data;
        DERSet contentTypeSet = new DERSet(data);
        ASN1EncodableVector contentTypeV = new ASN1EncodableVector();
        contentTypeV.add(contentTypeId);
        contentTypeV.add(contentTypeSet);
        DERSequence contentTypeAttribute = new DERSequence(contentTypeV);

        DERObjectIdentifier messageDigestId = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
        // Attribute two, messageDigest, is the session digest of sourceData under
        // authenticatedDigestMech. verifySignerInfo recomputes it from the digest OID in the
        // SignerInfo, so the two must name the same algorithm.
        byte[] sourceDataHash = session.digest(authenticatedDigestMech, sourceData);
        DEROctetString srcDigest = new DEROctetString(sourceDataHash);
        DERSet messageDigestSet = new DERSet(srcDigest);
        ASN1EncodableVector messageDigestV = new ASN1EncodableVector();
        messageDigestV.add(messageDigestId);
        messageDigestV.add(messageDigestSet);
        DERSequence messageDigestAttribute = new DERSequence(messageDigestV);

        DERObjectIdentifier macId = PKCSObjectIdentifiers.id_ct_MACAddress;
        String macResource;
        try {
            // Attribute three is the local MAC address prefixed with CFCA_MAC_ID; an IOException
            // while reading the address raises 850614.
            macResource = CFCA_MAC_ID + MACAddressUtil.getMacAddress();
        } catch (IOException e1) {
            throw new PKIException("850614", "产生签名数据包失败", e1);
        }
        // getBytes() uses the platform default charset, and getSignedMAC decodes with new
        // String(bytes), also in the default charset, so signer and verifier need compatible
        // defaults for any non-ASCII text.
        DEROctetString mac = new DEROctetString(macResource.getBytes());
        DERSet macSet = new DERSet(mac);
        ASN1EncodableVector macV = new ASN1EncodableVector();
        macV.add(macId);
        macV.add(macSet);
        DERSequence macAttribute = new DERSequence(macV);

        // The attributes are added in the order contentType, messageDigest, MAC. The set is
        // DER-encoded once and those bytes are signed, and they are the same bytes the verifier
        // re-encodes.
        ASN1EncodableVector authenticatedAttributesV = new ASN1EncodableVector();
        authenticatedAttributesV.add(contentTypeAttribute);
        authenticatedAttributesV.add(messageDigestAttribute);
        authenticatedAttributesV.add(macAttribute);

        DERSet authenticatedAttributes = new DERSet(authenticatedAttributesV);
        byte[] authenticatedAttributesBytes = Parser.writeDERObj2Bytes(authenticatedAttributes);

        // The signature covers the encoded attributes, not sourceData; the content is bound only
        // through the messageDigest attribute.
        byte[] sign = session.sign(signMech, signKey, authenticatedAttributesBytes);
        DEROctetString encryptedDigest = new DEROctetString(sign);

        // Unlike the other generators, this SignerInfo carries the authenticated attributes, which
        // sends verification down the attribute branch.
        SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSerialNumber, digestAlgorithmIdentifier,
                authenticatedAttributes, signAlgorithmIdentifier, encryptedDigest, null);

        ContentInfo contentInfo = null;
        DEROctetString content = new DEROctetString(sourceData);
        if (isContented) {
            if (contentType == null) {
                contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, content);
            } else {
                contentInfo = new ContentInfo(new DERObjectIdentifier(contentType), content);
            }
        } else {
            if (contentType == null) {
                contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, null);
            } else {
                contentInfo = new ContentInfo(new DERObjectIdentifier(contentType), null);
            }
        }

        BERSet digestAlgorithm = null;
        DERSet signature = null;

        ASN1EncodableVector v1 = new ASN1EncodableVector();
        v1.add(digestAlgorithmIdentifier);
        digestAlgorithm = new BERSet(v1);

        ASN1EncodableVector v2 = new ASN1EncodableVector();
        v2.add(signerInfo);
        signature = new DERSet(v2);

        ASN1EncodableVector v3 = new ASN1EncodableVector();
        for (int i = 0; i < certs.length; i++) {
            v3.add(certs[i].getCertStructure());
        }
        ASN1Set certificates = new BERSet(v3);

        ASN1Set crlsValue = null;
        if (crls != null) {
            ASN1EncodableVector v4 = new ASN1EncodableVector();
            for (int i = 0; i < crls.length; i++) {
                v4.add(crls[i].getCertificateList());
            }
            crlsValue = new BERSet(v4);
        }
        // Returns the DER of the bare SignedData, like the other generators.
        SignedData signedData = new SignedData(new DERInteger(1), digestAlgorithm, contentInfo, certificates, crlsValue, signature);
        return Parser.writeDERObj2Bytes(signedData);
    }

    /**
     * 取出P7验签值数据中的原文数据.
     * 
     * @return {@link byte[]}，不带原文时返回null.
     */
    public byte[] getContent() {
        // Reads the ContentInfo of the package set by a prior load.
        ContentInfo contentInfo = signedData.getContentInfo();
        // A detached package has no content and gives null.
        if (contentInfo.getContent() == null) return null;

        byte[] sourceData;
        // data及TSTInfo类型直接取八位组内容，其他类型取DER编码
        if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.data)
                || contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
            // Octet-string content comes back as its raw bytes; other content types give their DER
            // encoding, the same bytes that verifyP7SignedData() and reSignSignedData treat as the
            // signed source.
            sourceData = ((ASN1OctetString) contentInfo.getContent()).getOctets();
        } else {
            sourceData = Parser.writeDERObj2Bytes(contentInfo.getContent().getDERObject());
        }
        return sourceData;
    }

    /**
     * 取出签名属性中的MAC地址属性值，去掉CFCASECLD前缀.
     * 
     * @param authenticatedAttributes
     *            签名属性，可为null
     * @return MAC地址，没有MAC地址属性或没有CFCASECLD前缀时返回null
     */
    public static String getSignedMAC(ASN1Set authenticatedAttributes) {
        String signedMAC = null;
        // A null attribute set makes the loop run zero times and return null. Every attribute is
        // scanned, so with two MAC attributes the last one decides.
        for (int j = 0; authenticatedAttributes != null && j < authenticatedAttributes.size(); j++) {
            DERSequence dersequence = (DERSequence) authenticatedAttributes.getObjectAt(j).getDERObject();
            // Attributes are matched by comparing their OID string with id_ct_MACAddress, ignoring
            // case.
            if (PKCSObjectIdentifiers.id_ct_MACAddress.toString().equalsIgnoreCase(
                    dersequence.getObjectAt(0).toString())) {
                DERSet derset = (DERSet) dersequence.getObjectAt(1);
                DEREncodable derencodable = derset.getObjectAt(0);
                if (derencodable instanceof ASN1OctetString) {
                    byte[] macB = ((ASN1OctetString) derencodable).getOctets();
                    signedMAC = new String(macB);
                    // indexOf accepts the prefix at any position, while substring always drops the
                    // first CFCA_MAC_ID.length() characters. For a value that begins with the
                    // prefix, the prefix followed by 00-1A-2B gives 00-1A-2B.
                    if (signedMAC.indexOf(CFCA_MAC_ID) == -1) {
                        signedMAC = null;
                    } else {
                        signedMAC = signedMAC.substring(CFCA_MAC_ID.length());
                    }
                }
            }
        }
        return signedMAC;
    }

    /**
     * 取出P7验签值数据中对应的MAC地址.
     * 
     * @return 如果有MAC地址返回MAC字符串
     */
    public String getSignedMAC() {
        // Null until a verify call processes a signer with authenticated attributes whose
        // signature checks out; load does not reset it, so it can still hold a value from an
        // earlier package.
        return this.signedMAC;
    }

    /**
     * 获取签名中包含的证书
     * 
     * @return {@link com.lorvatix.util.pki.cert.X509Cert}.
     */
    public X509Cert[] getSignerCerts() {
        // Turns every entry of the loaded certificate set, in stored order, into an X509Cert; the
        // verify methods call this when no certificates are passed in.
        ASN1Set certificatesVector = signedData.getCertificates();
        X509Cert[] certs = new X509Cert[certificatesVector.size()];
        for (int i = 0; i < certificatesVector.size(); i++) {
            X509CertificateStructure certStructure = X509CertificateStructure.getInstance(certificatesVector
                    .getObjectAt(i));
            certs[i] = new X509Cert(certStructure);
        }
        return certs;
    }

    /**
     * 解析SignedData对象.
     * 
     * @param signedData
     *            SignedData对象
     */
    public void load(SignedData signedData) {
        // Takes an already parsed SignedData directly, with no ContentInfo unwrapping; this is the
        // only load that accepts a bare SignedData.
        this.signedData = signedData;
    }

    /**
     * @param fileName P7 数据包
     * @throws PKIException
     *             PKCS#7解析失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     *             <p>
     *             异常信息：解析PKCS7签名数据包失败
     *             </p>
     */
    public void load(String fileName) throws PKIException {
        byte[] signedData;
        try {
            FileInputStream fin = new FileInputStream(fileName);
            // The buffer is sized from available() and filled by a single read, then passed to
            // load(byte[]), which accepts either DER or Base64.
            signedData = new byte[fin.available()];
            fin.read(signedData);
            fin.close();
        } catch (Exception e) {
            // File errors map to the same 850604 code as parse errors.
            throw new PKIException("850604", "解析PKCS7签名数据包失败", e);
        }
        load(signedData);
    }

    /**
     * 解析PKCS7数据包的字节数组
     * 
     * @param signedData
     *            PKCS7数据包（DER或base64编码）
     * @throws PKIException
     *             PKCS#7解析失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     *             异常信息：解析PKCS7签名数据包失败
     */
    public void load(byte[] signedData) throws PKIException {
        InputStream inputStream;
        // Parser.isBase64Encode decides the format: Base64 text is normalized by
        // Parser.convertBase64 and decoded first, and any other input is parsed as DER directly.
        if (Parser.isBase64Encode(signedData)) {
            byte[] signValueTemp = Base64.decode(Parser.convertBase64(signedData));
            inputStream = new ByteArrayInputStream(signValueTemp);
        } else {
            inputStream = new ByteArrayInputStream(signedData);
        }
        load(inputStream);
    }

    /**
     * @param fileName
     *            base64编码的联机P7验签值文件
     * @throws PKIException
     *             PKCS#7解析失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     *             <p>
     *             异常信息：解析PKCS7签名数据包失败
     *             </p>
     */
    public void loadBase64(String fileName) throws PKIException {
        byte[] signedData;
        try {
            FileInputStream fin = new FileInputStream(fileName);
            // Reads the file the same way as load(String), but the bytes are then always treated
            // as Base64.
            signedData = new byte[fin.available()];
            fin.read(signedData);
            fin.close();
        } catch (Exception e) {
            throw new PKIException("850604", "解析PKCS7签名数据包失败", e);
        }
        loadBase64(signedData);
    }

    /**
     * 解析base64编码的PKCS7数据包的字节数组.
     * 
     * @param signedData
     *            P7 base64 数据包的字节数组
     * @throws com.lorvatix.util.pki.PKIException
     *             PKCS#7解析失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     *             异常信息：解析PKCS7签名数据包失败
     */
    public void loadBase64(byte[] signedData) throws PKIException {
        byte[] signValueTemp = signedData;
        // No format detection happens here: the bytes always go through convertBase64 and
        // Base64.decode, so raw DER input belongs in loadDer or load(byte[]).
        signValueTemp = Base64.decode(Parser.convertBase64(signValueTemp));
        InputStream inputStream = new ByteArrayInputStream(signValueTemp);
        load(inputStream);
    }

    /**
     * 加载P7数据包文件.
     * 
     * @param fileName P7验签值数据包文件
     * @throws PKIException
     *             PKCS#7解析失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     *             <p>
     *             异常信息：解析PKCS7签名数据包失败
     *             </p>
     */
    public void loadDer(String fileName) throws PKIException {
        byte[] signedData;
        try {
            FileInputStream fin = new FileInputStream(fileName);
            signedData = new byte[fin.available()];
            fin.read(signedData);
            fin.close();
        } catch (Exception e) {
            throw new PKIException("850604", "解析PKCS7签名数据包失败", e);
        }
        // Reads the file like load(String), then always parses it as DER.
        loadDer(signedData);
    }

    /**
     * 解析PKCS#7数据包的字节数组.
     * 
     * @param signedData
     *            P7验签值数据包的字节数组
     * @throws PKIException
     *             PKCS#7解析失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     *             <p>
     *             异常信息：解析PKCS7签名数据包失败
     *             </p>
     */
    public void loadDer(byte[] signedData) throws PKIException {
        // No Base64 check; the bytes go straight to the ContentInfo parser.
        InputStream inputStream = new ByteArrayInputStream(signedData);
        load(inputStream);
    }

    /**
     * 复签名：保留已加载签名数据中的第一个签名者，并追加当前签名者的签名.
     * 
     * @param digestMech
     *            摘要算法
     * @param signKey
     *            签名密钥
     * @param certs
     *            证书集合（签名者证书在首位）
     * @param crls
     *            证书吊销列表（可为null）
     * @return {@link byte[]}.
     * @throws PKIException
     *             产生P7签名值数据包失败 错误码：
     *             <ul>
     *             <li>850615</li>
     *             <li>850648</li>
     *             <li>850647</li>
     *             <li>850653</li>
     *             </ul>
     */
    public byte[] reSignSignedData(Mechanism digestMech, JKey signKey, X509Cert[] certs, X509CRL[] crls)
            throws PKIException {
        // The checks run in order: certificates present, then a package loaded, then content
        // embedded, and each failure has its own code.
        if (certs == null) { throw new PKIException("850615", "产生签名数据，证书集合为空"); }

        if (signedData == null) { throw new PKIException("850648", "复签签名时，没有加载先前的签名数据"); }

        // The content to co-sign comes from the loaded package and is extracted as in getContent;
        // a detached package is refused with 850647.
        ContentInfo contentInfo = signedData.getContentInfo();
        if (contentInfo.getContent() == null) { throw new PKIException("850647", "复签签名时，没有待签名的明文"); }
        byte[] sourceData;
        if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.data)
                || contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
            sourceData = ((ASN1OctetString) contentInfo.getContent()).getOctets();
        } else {
            sourceData = Parser.writeDERObj2Bytes(contentInfo.getContent().getDERObject());
        }

        ASN1Set signerInfos = signedData.getSignerInfos();
        ASN1Set certificates = signedData.getCertificates();
        // A null CRL field is replaced by an empty set so that the copy loop below can enumerate
        // it.
        ASN1Set crlsValue = signedData.getCrls() == null ? new DERSet() : signedData.getCrls();
        ASN1Set digestAlgorithm = signedData.getDigestAlgorithms();

        BigInteger signCertSerialNumber = certs[0].getSerialNumber();
        String signCertificateIssuer = certs[0].getIssuer();

        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
                new X509Name(signCertificateIssuer), signCertSerialNumber);

        AlgorithmIdentifier digestAlgorithmIdentifier = null;
        // Defaults to rsaEncryption and is replaced only for EC keys, so the RSA branch below
        // needs no assignment of its own.
        AlgorithmIdentifier signAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                new DERNull());

        Mechanism mech = null;
        if (!signKey.getKeyType().equals("RSA_Private") && !signKey.getKeyType().equals("RSA_PrivateID")) {
            if (!signKey.getKeyType().equals("ECDES_Private")
                    && !signKey.getKeyType().equals("ECDES_PrivateID")) { throw new PKIException(
                    "850653", "产生签名数据时私钥类型不支持"); }

            signAlgorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            if (digestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
                mech = new Mechanism("SHA1withECDSA");
            } else if (digestMech.getMechanismType().equals("SHA256")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
                mech = new Mechanism("SHA256withECDSA");
            } else if (digestMech.getMechanismType().equals("SCH")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, new DERNull());
                mech = new Mechanism("SCHwithECDSA");
            }
        } else {
            if (digestMech.getMechanismType().equals("MD2")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2, new DERNull());
                mech = new Mechanism("MD2withRSAEncryption");
            } else if (digestMech.getMechanismType().equals("MD5")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
                mech = new Mechanism("MD5withRSAEncryption");
            } else if (digestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
                mech = new Mechanism("SHA1withRSAEncryption");
            } else if (digestMech.getMechanismType().equals("SHA256")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
                mech = new Mechanism("SHA256withRSAEncryption");
            }
        }

        // The new signer signs the content directly, without authenticated attributes, as in
        // generateSignedData.
        byte[] sign = session.sign(mech, signKey, sourceData);
        DEROctetString encryptedDigest = new DEROctetString(sign);

        SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSerialNumber, digestAlgorithmIdentifier,
                null, signAlgorithmIdentifier, encryptedDigest, null);

        // Each rebuilt set keeps at most the first existing element, since the loop breaks after
        // one add, and then appends the new data. Example: a package with signers A and B ends up
        // with A and the new signer, and B is dropped.
        ASN1EncodableVector v0 = new ASN1EncodableVector();
        for (Enumeration obj = signerInfos.getObjects(); obj.hasMoreElements();) {
            DEREncodable derObj = (DEREncodable) obj.nextElement();
            v0.add(derObj);
            break;
        }
        v0.add(signerInfo);
        signerInfos = new DERSet(v0);
        // signedData is changed in place, so the loaded package now holds the new signer set and a
        // later reSign call builds on it.
        signedData.setSignerInfos(signerInfos);

        ASN1EncodableVector v1 = new ASN1EncodableVector();
        // Certificates likewise keep only the first existing entry, followed by all of certs in
        // order.
        for (Enumeration obj = certificates.getObjects(); obj.hasMoreElements();) {
            DEREncodable derObj = (DEREncodable) obj.nextElement();
            v1.add(derObj);
            break;
        }
        for (int i = 0; i < certs.length; i++)
            v1.add(certs[i].getCertStructure());
        certificates = new BERSet(v1);
        signedData.setCertificates(certificates);

        // With crls given, the first existing CRL is kept and the new ones are appended. With crls
        // null the CRL field is cleared, so CRLs already in the package are not carried over.
        if (crls != null) {
            ASN1EncodableVector v2 = new ASN1EncodableVector();
            for (Enumeration obj = crlsValue.getObjects(); obj.hasMoreElements();) {
                DEREncodable derObj = (DEREncodable) obj.nextElement();
                v2.add(derObj);
                break;
            }
            for (int i = 0; i < crls.length; i++) {
                v2.add(crls[i].getCertificateList());
            }
            crlsValue = new BERSet(v2);
        } else {
            crlsValue = null;
        }
        signedData.setCrls(crlsValue);
        ASN1EncodableVector v3 = new ASN1EncodableVector();
        // digestAlgorithms keeps its first entry and appends this signer's identifier, mirroring
        // the signer set.
        for (Enumeration obj = digestAlgorithm.getObjects(); obj.hasMoreElements();) {
            DEREncodable derObj = (DEREncodable) obj.nextElement();
            v3.add(derObj);
            break;
        }
        v3.add(digestAlgorithmIdentifier);
        digestAlgorithm = new BERSet(v3);

        signedData.setDigestAlgorithms(digestAlgorithm);

        // Returns the DER of the bare SignedData; the content type and content are left as loaded.
        return Parser.writeDERObj2Bytes(signedData);
    }

    /**
     * 复签名：保留已加载签名数据中的第一个签名者，并追加当前签名者对指定原文的签名.
     * 
     * @param content
     *            原文数据
     * @param digestMech
     *            摘要算法
     * @param signKey
     *            签名密钥
     * @param certs
     *            证书集合（签名者证书在首位）
     * @param crls
     *            证书吊销列表（可为null）
     * @return DER编码的签名数据.
     * @throws PKIException
     *             产生P7签名值数据包失败 错误码：
     *             <ul>
     *             <li>850615</li>
     *             <li>850648</li>
     *             <li>850653</li>
     *             </ul>
     */
    public byte[] reSignSignedData(byte[] content, Mechanism digestMech, JKey signKey, X509Cert[] certs, X509CRL[] crls)
            throws PKIException {
        // Same steps as the overload without content, but the signed bytes are the caller's
        // content, so a detached package can be co-signed. Nothing here checks that this content
        // matches the package.
        if (certs == null) { throw new PKIException("850615", "产生签名数据，证书集合为空"); }

        if (signedData == null) { throw new PKIException("850648", "复签签名时，没有加载先前的签名数据"); }

        byte[] sourceData = content;

        ASN1Set signerInfos = signedData.getSignerInfos();
        ASN1Set certificates = signedData.getCertificates();
        // A null CRL field becomes an empty set for the copy loop below.
        ASN1Set crlsValue = signedData.getCrls() == null ? new DERSet() : signedData.getCrls();
        ASN1Set digestAlgorithm = signedData.getDigestAlgorithms();

        BigInteger signCertSerialNumber = certs[0].getSerialNumber();
        String signCertificateIssuer = certs[0].getIssuer();

        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
                new X509Name(signCertificateIssuer), signCertSerialNumber);

        AlgorithmIdentifier digestAlgorithmIdentifier = null;
        AlgorithmIdentifier signAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                new DERNull());
        Mechanism mech = null;

        if (!signKey.getKeyType().equals("RSA_Private") && !signKey.getKeyType().equals("RSA_PrivateID")) {
            if (!signKey.getKeyType().equals("ECDES_Private")
                    && !signKey.getKeyType().equals("ECDES_PrivateID")) { throw new PKIException(
                    "850653", "产生签名数据时私钥类型不支持"); }

            signAlgorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            if (digestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
                mech = new Mechanism("SHA1withECDSA");
            } else if (digestMech.getMechanismType().equals("SHA256")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
                mech = new Mechanism("SHA256withECDSA");
            } else if (digestMech.getMechanismType().equals("SCH")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, new DERNull());
                mech = new Mechanism("SCHwithECDSA");
            }
        } else {
            if (digestMech.getMechanismType().equals("MD2")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2, new DERNull());
                mech = new Mechanism("MD2withRSAEncryption");
            } else if (digestMech.getMechanismType().equals("MD5")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
                mech = new Mechanism("MD5withRSAEncryption");
            } else if (digestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
                mech = new Mechanism("SHA1withRSAEncryption");
            } else if (digestMech.getMechanismType().equals("SHA256")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
                mech = new Mechanism("SHA256withRSAEncryption");
            }
        }

        // Signs the given content directly; the content is not placed into the package.
        byte[] sign = session.sign(mech, signKey, sourceData);
        DEROctetString encryptedDigest = new DEROctetString(sign);

        SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSerialNumber, digestAlgorithmIdentifier,
                null, signAlgorithmIdentifier, encryptedDigest, null);

        // Same rebuild as the other reSign: the first existing signer is kept, the new one is
        // appended, and the result is written back into signedData.
        ASN1EncodableVector v0 = new ASN1EncodableVector();
        for (Enumeration obj = signerInfos.getObjects(); obj.hasMoreElements();) {
            DEREncodable derObj = (DEREncodable) obj.nextElement();
            v0.add(derObj);
            break;
        }
        v0.add(signerInfo);
        signerInfos = new DERSet(v0);
        signedData.setSignerInfos(signerInfos);

        ASN1EncodableVector v1 = new ASN1EncodableVector();
        for (Enumeration obj = certificates.getObjects(); obj.hasMoreElements();) {
            DEREncodable derObj = (DEREncodable) obj.nextElement();
            v1.add(derObj);
            break;
        }
        for (int i = 0; i < certs.length; i++)
            v1.add(certs[i].getCertStructure());
        certificates = new BERSet(v1);
        signedData.setCertificates(certificates);

        // CRL handling matches the other reSign methods: null crls clears the field.
        if (crls != null) {
            ASN1EncodableVector v2 = new ASN1EncodableVector();
            for (Enumeration obj = crlsValue.getObjects(); obj.hasMoreElements();) {
                DEREncodable derObj = (DEREncodable) obj.nextElement();
                v2.add(derObj);
                break;
            }
            for (int i = 0; i < crls.length; i++) {
                v2.add(crls[i].getCertificateList());
            }
            crlsValue = new BERSet(v2);
        } else {
            crlsValue = null;
        }
        signedData.setCrls(crlsValue);
        ASN1EncodableVector v3 = new ASN1EncodableVector();
        for (Enumeration obj = digestAlgorithm.getObjects(); obj.hasMoreElements();) {
            DEREncodable derObj = (DEREncodable) obj.nextElement();
            v3.add(derObj);
            break;
        }
        v3.add(digestAlgorithmIdentifier);
        digestAlgorithm = new BERSet(v3);

        signedData.setDigestAlgorithms(digestAlgorithm);

        return Parser.writeDERObj2Bytes(signedData);
    }

    /**
     * 复签名：保留已加载签名数据中的第一个签名者，并追加当前签名者对原文hash值的签名.
     * 
     * @param hashData
     *            原文hash值
     * @param digestMech
     *            摘要算法，RSA密钥支持{MD2、MD5、SHA1}，ECC密钥支持{SHA1、SHA256、SCH}
     * @param signKey
     *            签名密钥
     * @param certs
     *            证书集合（签名者证书在首位）
     * @param crls
     *            证书吊销列表（可为null）
     * @return DER编码的签名数据.
     * @throws PKIException
     *             产生P7签名值数据包失败 错误码：
     *             <ul>
     *             <li>850615</li>
     *             <li>850648</li>
     *             <li>850653</li>
     *             </ul>
     */
    public byte[] reSignSignedDataByHash(byte[] hashData, Mechanism digestMech, JKey signKey, X509Cert[] certs,
            X509CRL[] crls) throws PKIException {
        // Works like the other reSign methods but signs a caller-supplied hash, in the DigestInfo
        // form that generateSignedDataByHash uses.
        if (certs == null) { throw new PKIException("850615", "产生签名数据，证书集合为空"); }

        if (signedData == null) { throw new PKIException("850648", "复签签名时，没有加载先前的签名数据"); }

        ASN1Set signerInfos = signedData.getSignerInfos();
        ASN1Set certificates = signedData.getCertificates();
        ASN1Set crlsValue = signedData.getCrls() == null ? new DERSet() : signedData.getCrls();
        ASN1Set digestAlgorithm = signedData.getDigestAlgorithms();

        BigInteger signCertSerialNumber = certs[0].getSerialNumber();
        String signCertificateIssuer = certs[0].getIssuer();

        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(
                new X509Name(signCertificateIssuer), signCertSerialNumber);

        AlgorithmIdentifier digestAlgorithmIdentifier = null;
        AlgorithmIdentifier signAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                new DERNull());

        // RSA keys accept MD2, MD5 and SHA1, and EC keys SHA1, SHA256 and SCH, for the DigestInfo
        // identifier.
        if (!signKey.getKeyType().equals("RSA_Private") && !signKey.getKeyType().equals("RSA_PrivateID")) {
            if (!signKey.getKeyType().equals("ECDES_Private")
                    && !signKey.getKeyType().equals("ECDES_PrivateID")) { throw new PKIException(
                    "850653", "产生签名数据时私钥类型不支持"); }

            signAlgorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new DERNull());

            if (digestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
            } else if (digestMech.getMechanismType().equals("SHA256")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
            } else if (digestMech.getMechanismType().equals("SCH")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, new DERNull());
            }
        } else {
            if (digestMech.getMechanismType().equals("MD2")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md2, new DERNull());
            } else if (digestMech.getMechanismType().equals("MD5")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
            } else if (digestMech.getMechanismType().equals("SHA1")) {
                digestAlgorithmIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
            }
        }

        // hashData is wrapped with no length check, so it must already be the digest of the
        // content under digestMech.
        byte[] sourceDataEnv = Parser.writeDERObj2Bytes(new DigestInfo(digestAlgorithmIdentifier, hashData));

        // The DigestInfo encoding is encrypted with the private key under RSA/ECB/PKCS1PADDING,
        // giving the signature value that verifySignerInfoByHash recovers by decrypting.
        byte[] sign = session.encrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), signKey, sourceDataEnv);
        DEROctetString encryptedDigest = new DEROctetString(sign);

        SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSerialNumber, digestAlgorithmIdentifier,
                null, signAlgorithmIdentifier, encryptedDigest, null);

        // The signer, certificate, CRL and digest sets are rebuilt as in reSignSignedData: the
        // first existing entry of each is kept and this signer's data is appended.
        ASN1EncodableVector v0 = new ASN1EncodableVector();
        for (Enumeration obj = signerInfos.getObjects(); obj.hasMoreElements();) {
            DEREncodable derObj = (DEREncodable) obj.nextElement();
            v0.add(derObj);
            break;
        }
        v0.add(signerInfo);
        signerInfos = new DERSet(v0);
        signedData.setSignerInfos(signerInfos);

        ASN1EncodableVector v1 = new ASN1EncodableVector();
        for (Enumeration obj = certificates.getObjects(); obj.hasMoreElements();) {
            DEREncodable derObj = (DEREncodable) obj.nextElement();
            v1.add(derObj);
            break;
        }
        for (int i = 0; i < certs.length; i++)
            v1.add(certs[i].getCertStructure());
        certificates = new BERSet(v1);
        signedData.setCertificates(certificates);

        if (crls != null) {
            ASN1EncodableVector v2 = new ASN1EncodableVector();
            for (Enumeration obj = crlsValue.getObjects(); obj.hasMoreElements();) {
                DEREncodable derObj = (DEREncodable) obj.nextElement();
                v2.add(derObj);
                break;
            }
            for (int i = 0; i < crls.length; i++) {
                v2.add(crls[i].getCertificateList());
            }
            crlsValue = new BERSet(v2);
        } else {
            crlsValue = null;
        }
        signedData.setCrls(crlsValue);
        ASN1EncodableVector v3 = new ASN1EncodableVector();
        for (Enumeration obj = digestAlgorithm.getObjects(); obj.hasMoreElements();) {
            DEREncodable derObj = (DEREncodable) obj.nextElement();
            v3.add(derObj);
            break;
        }
        v3.add(digestAlgorithmIdentifier);
        digestAlgorithm = new BERSet(v3);

        signedData.setDigestAlgorithms(digestAlgorithm);

        // Returns the DER of the bare SignedData, with the content type and content left as
        // loaded.
        return Parser.writeDERObj2Bytes(signedData);
    }

    /**
     * 验证PKCS7签名值.
     * 
     * @return boolean
     * @throws PKIException
     *             PKCS#7验签失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    public boolean verifyP7SignedData() throws PKIException {
        // Verifies against the content embedded in the loaded package, so the package must carry
        // its content.
        ContentInfo contentInfo = signedData.getContentInfo();
        byte[] sourceData = null;

        // data及TSTInfo类型必须带有原文
        if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.data)
                || contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
            // A data or TSTInfo package with no content has nothing to check and raises 850604
            // directly.
            if (contentInfo.getContent() == null) { throw new PKIException("850604",
                    "验证PKCS7签名失败", new Exception("no sourceData to be verify.")); }
            sourceData = ((ASN1OctetString) contentInfo.getContent()).getOctets();
        } else {
            // Other content types are checked against the DER encoding of their content object,
            // the same bytes getContent returns and reSignSignedData signs.
            sourceData = Parser.writeDERObj2Bytes(contentInfo.getContent().getDERObject());
        }

        ASN1Set signerInfos = signedData.getSignerInfos();
        // The clone gives verifySignerInfo its own copy of the bytes; null certificates mean the
        // signer certificates come from the package.
        return verifySignerInfo(sourceData.clone(), signerInfos, null);
    }

    /**
     * 验证PKCS7签名值.
     * 
     * @param sourceData
     *            原文数据的二进制流，例如，FileInputStream
     * @return boolean
     * @throws PKIException
     *             PKCS#7验签失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    public boolean verifyP7SignedData(InputStream sourceData) throws PKIException {
        // Detached verification from a stream: verifySignerInfo reads the stream fully and closes
        // it, and the certificates come from the package.
        ASN1Set signerInfos = signedData.getSignerInfos();
        return verifySignerInfo(sourceData, signerInfos, null);
    }

    /**
     * 验证PKCS7签名值.
     * 
     * @param sourceData
     *            原文数据的二进制流，例如，FileInputStream
     * @param certs
     *            签名者证书
     * @return boolean
     * @throws PKIException
     *             PKCS#7验签失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    public boolean verifyP7SignedData(InputStream sourceData, X509Cert[] certs) throws PKIException {
        // As above, but signer certificates are looked up only in the given array.
        ASN1Set signerInfos = signedData.getSignerInfos();
        return verifySignerInfo(sourceData, signerInfos, certs);
    }

    /**
     * 验证PKCS7签名值.
     * 
     * @param sourceData
     *            原文数据的二进制数据
     * @return boolean
     * @throws PKIException
     *             PKCS#7验签失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    public boolean verifyP7SignedData(byte[] sourceData) throws PKIException {
        // Byte-array variant: the content is taken from the caller, never from the package.
        ASN1Set signerInfos = signedData.getSignerInfos();
        return verifySignerInfo(sourceData, signerInfos, null);
    }

    /**
     * 验证PKCS7签名值.
     * 
     * @param sourceData
     *            原文数据的二进制数据
     * @param certs
     *            签名者证书
     * @return boolean
     * @throws PKIException
     *             PKCS#7验签失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    public boolean verifyP7SignedData(byte[] sourceData, X509Cert[] certs) throws PKIException {
        // The caller supplies both the content and the certificates to search.
        ASN1Set signerInfos = signedData.getSignerInfos();
        return verifySignerInfo(sourceData, signerInfos, certs);
    }

    /**
     * 验证PKCS7签名值.
     * 
     * @param signCerts
     *            签名者证书
     * @return boolean
     * @throws PKIException
     *             PKCS#7验签失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    public boolean verifyP7SignedData(X509Cert[] signCerts) throws PKIException {
        // Same content extraction as verifyP7SignedData(), but signer certificates come from
        // signCerts instead of the package, and the extracted bytes are passed on without cloning.
        ContentInfo contentInfo = signedData.getContentInfo();
        byte[] sourceData = null;

        // data及TSTInfo类型必须带有原文
        if (contentInfo.getContentType().equals(PKCSObjectIdentifiers.data)
                || contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)) {
            if (contentInfo.getContent() == null) { throw new PKIException("850604",
                    "验证PKCS7签名失败", new Exception("no sourceData to be verify.")); }
            sourceData = ((ASN1OctetString) contentInfo.getContent()).getOctets();
        } else {
            sourceData = Parser.writeDERObj2Bytes(contentInfo.getContent().getDERObject());
        }

        ASN1Set signerInfos = signedData.getSignerInfos();
        return verifySignerInfo(sourceData, signerInfos, signCerts);
    }

    /**
     * 验证PKCS7签名值.
     * 
     * @param hashData
     *            原文数据hash值
     * @return boolean
     * @throws PKIException
     *             PKCS#7验签失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    public boolean verifyP7SignedDataByHash(byte[] hashData) throws PKIException {
        // Checks only the first signer against the given hash, taking the certificates from the
        // package.
        ASN1Set signerInfos = signedData.getSignerInfos();
        return verifySignerInfoByHash(hashData, signerInfos, null);
    }

    /**
     * 验证PKCS7签名值.
     * 
     * @param hashData
     *            原文数据hash值
     * @param certs
     *            签名者证书
     * @return boolean
     * @throws PKIException
     *             PKCS#7验签失败 错误码：
     *             <ul>
     *             <li>850604</li>
     *             </ul>
     */
    public boolean verifyP7SignedDataByHash(byte[] hashData, X509Cert[] certs) throws PKIException {
        // As above, with certificates supplied by the caller.
        ASN1Set signerInfos = signedData.getSignerInfos();
        return verifySignerInfoByHash(hashData, signerInfos, certs);
    }

}
