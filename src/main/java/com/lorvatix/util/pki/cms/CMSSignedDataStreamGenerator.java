/*
 * Builds streaming CMS signed data in which a Session produces the RSA signature value, instead of
 * a JCA private key. addSigner checks the key type, maps the digest OID to a session mechanism
 * name and a signature OID, and then registers a Bouncy Castle SignerInfoGenerator. That generator
 * computes digests through provider "BC" and signs through the inner SessionContentSigner. During
 * generation the library writes the bytes to be signed into that signer's buffer and then calls
 * getSignature, which passes the whole buffer to session.sign.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * 流式产生PKCS#7签名数据. 签名值由会话(Session)计算，签名密钥为会话的JKey，
 * 其余（添加已有签名者、证书，open输出流）沿用Bouncy Castle的实现。
 */
public class CMSSignedDataStreamGenerator extends org.bouncycastle.cms.CMSSignedDataStreamGenerator {

    /**
     * This is the session that every SessionContentSigner created by this generator uses. It is
     * fixed at construction and is not null-checked.
     */
    private Session session = null;

    /**
     * @param session 计算签名值的会话
     */
    public CMSSignedDataStreamGenerator(Session session) {
        this.session = session;
    }

    /**
     * 添加签名者，签名属性为默认的contentType、signingTime、messageDigest
     * 
     * @param key       签名私钥（RSA_Private或RSA_PrivateID）
     * @param cert      签名证书
     * @param digestOID 摘要算法OID（MD5、SHA1或SHA256）
     */
    public void addSigner(JKey key, X509Cert cert, String digestOID)
            throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
        // Delegates to the full overload with the default signed-attribute generator and no
        // unsigned-attribute generator.
        addSigner(key, cert, digestOID, new DefaultSignedAttributeTableGenerator(), null);
    }

    /**
     * 添加签名者
     * 
     * @param key         签名私钥（RSA_Private或RSA_PrivateID）
     * @param cert        签名证书
     * @param digestOID   摘要算法OID（MD5、SHA1或SHA256）
     * @param signedGen   签名属性生成器
     * @param unsignedGen 非签名属性生成器，可为null
     */
    public void addSigner(JKey key, X509Cert cert, String digestOID, CMSAttributeTableGenerator signedGen,
            CMSAttributeTableGenerator unsignedGen)
            throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
        // Only RSA private keys held as JKey are accepted. Any other type fails before a generator
        // is built. The key type cannot be null, because JKey's constructor refuses a null type.
        if (!key.getKeyType().equals("RSA_Private") && !key.getKeyType().equals("RSA_PrivateID")) {
            throw new InvalidKeyException("产生签名数据时私钥类型不支持 " + key.getKeyType());
        }
        String mechanismType;
        DERObjectIdentifier signatureOID;
        // The digest OID is compared as dotted text. For example, the SHA-1 OID selects the
        // mechanism "SHA1withRSAEncryption" and the OID sha1WithRSAEncryption. The mechanism name
        // goes to session.sign and the OID is written into the SignerInfo, so the two must name
        // the same algorithm.
        if (digestOID.equals(PKCSObjectIdentifiers.md5.getId())) {
            mechanismType = "MD5withRSAEncryption";
            signatureOID = PKCSObjectIdentifiers.md5WithRSAEncryption;
        } else if (digestOID.equals(PKCSObjectIdentifiers.sha1.getId())) {
            mechanismType = "SHA1withRSAEncryption";
            signatureOID = PKCSObjectIdentifiers.sha1WithRSAEncryption;
        } else if (digestOID.equals(PKCSObjectIdentifiers.sha256.getId())) {
            mechanismType = "SHA256withRSAEncryption";
            signatureOID = PKCSObjectIdentifiers.sha256WithRSAEncryption;
        } else {
            throw new NoSuchAlgorithmException("不支持的文摘算法 " + digestOID);
        }
        try {
            // The message-digest attribute is computed through a provider named "BC".
            // JCrypto.initialize makes sure that provider is installed.
            SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
            builder.setSignedAttributeGenerator(signedGen);
            // A null unsigned generator means no unsigned attributes are written.
            builder.setUnsignedAttributeGenerator(unsignedGen);
            // The certificate supplies the signer identifier. Each call creates a new content
            // signer, so every signer has its own buffer.
            addSignerInfoGenerator(builder.build(
                    new SessionContentSigner(new Mechanism(mechanismType), key, signatureOID),
                    new X509CertificateHolder(cert.getCertStructure())));
        } catch (OperatorCreationException e) {
            // Creation failures are rethrown as NoSuchAlgorithmException so that they fit the
            // declared exceptions. Only the message is kept, not the cause.
            throw new NoSuchAlgorithmException("产生签名者失败 " + e.getMessage());
        }
    }

    /**
     * 收集待签名数据（签名属性的DER编码），由会话签名
     */
    private class SessionContentSigner implements ContentSigner {

        private final Mechanism mechanism;

        private final JKey key;

        private final AlgorithmIdentifier algorithmIdentifier;

        /**
         * The CMS generator writes the encoded signed attributes here. The buffer is never reset,
         * so everything written over the instance's life is signed together.
         */
        private final ByteArrayOutputStream toSign = new ByteArrayOutputStream();

        SessionContentSigner(Mechanism mechanism, JKey key, DERObjectIdentifier signatureOID) {
            this.mechanism = mechanism;
            this.key = key;
            // The algorithm parameters are an explicit DER NULL, which is the usual form for RSA
            // signature OIDs.
            this.algorithmIdentifier = new AlgorithmIdentifier(signatureOID, DERNull.INSTANCE);
        }

        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return algorithmIdentifier;
        }

        public OutputStream getOutputStream() {
            return toSign;
        }

        public byte[] getSignature() {
            try {
                // The whole buffer goes to the session, not a precomputed hash, and the mechanism
                // name covers both the digest and RSA.
                return session.sign(mechanism, key, toSign.toByteArray());
            } catch (PKIException e) {
                // ContentSigner cannot throw checked exceptions, so the PKIException is wrapped in
                // Bouncy Castle's runtime operator exception and kept as its cause.
                throw new RuntimeOperatorException("签名操作失败 " + e.getMessage(), e);
            }
        }
    }
}
