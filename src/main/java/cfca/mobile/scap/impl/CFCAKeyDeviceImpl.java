/*
 * Represents one key device on Android and routes all certificate work through a CFCAKeyDriver.
 * getInstance builds the object, reads the device's certificates through the driver and wraps each
 * one in a CFCACertificateImpl tied back to this object. Callers pass PINs Base64 encoded and RC4
 * encrypted under a key derived from a challenge, so getChallengeCode must be called before any
 * method that takes a PIN; each such method decodes the PIN through getRealPinCode before handing
 * it to the driver. The challenge is static, so all instances share it and each new challenge
 * replaces it for all of them. Import and delete reload the cached certificate list afterwards,
 * and createCertReq builds a PKCS#10 request that the driver signs.
 */
package cfca.mobile.scap.impl;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant.HashAlgorithm;
import cfca.mobile.constant.PKCSUtil;
import cfca.mobile.exception.CodeException;
import cfca.mobile.keydevice.CCFCCBPrivateInterface;
import cfca.mobile.scap.CFCACertificate;
import cfca.mobile.scap.CFCAKeyDevice;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cipher.JKey;
import org.bouncycastle.util.encoders.Base64;

import lombok.SneakyThrows;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 对CFCAKeyDevice接口的实现
 */
public class CFCAKeyDeviceImpl implements CFCAKeyDevice, Serializable {
    private static final long serialVersionUID = -3537793758228766276L;

    /**
     * 用于派生pin码解密密钥的挑战码
     */
    private static byte[] challengeCode;

    /**
     * 加密设备驱动接口的实现类
     */
    private CFCAKeyDriver driver;

    /**
     * 设备类型
     */
    private int deviceType;

    /**
     * 设备名称
     */
    private String deviceName;

    /**
     * 设备id
     */
    private String deviceID;

    /**
     * 证书列表
     */
    private List certificates;

    /**
     * Key size in bits requested from the driver when createP10Req generates a new key pair.
     */
    private int publicKeyLen_1024 = 1024;

    /**
     * Private so that instances come only from getInstance, which also loads the certificate list.
     */
    private CFCAKeyDeviceImpl() {

    }

    /**
     * 工具方法 sha1摘要算法
     *
     * @param inbuf 待摘要的数据
     * @return 摘要值
     * @throws NoSuchAlgorithmException
     */
    private byte[] SHA1(byte[] inbuf) throws NoSuchAlgorithmException {
        // Returns the 20-byte SHA-1 digest; getRealPinCode keeps only its first 16 bytes as the
        // RC4 key.
        MessageDigest sha1 = null;
        sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(inbuf);
        return sha1.digest();
    }

    /**
     * 工具方法 产生P10格式请求
     *
     * @param pin pin码
     * @param context Android上下文
     * @return Base64编码的P10请求
     * @throws CodeException
     */
    private String createP10Req(String pin, Context context)
            throws CodeException {
        // The PIN arriving here is already decoded by getRealPinCode, so a null result from that
        // decoding is rejected here before any key is generated.
        if ((pin == null || pin.length() == 0) || context == null) {
            throw new CodeException(CodeException.S_INVALID_PARAMETER,
                    "参数无效");
        }
        CertificationRequest p10 = null;
        try {
            byte[] publickey = null;
            // The raw return is kept in publickey_t because signMessage below receives this form,
            // not the header-prefixed one.
            byte[] publickey_t = driver.createRSAKey(pin, context, publicKeyLen_1024);
            // 1024位裸公钥需要补上SubjectPublicKeyInfo头
            if (publickey_t.length == 140) {
                // A 140-byte result is placed after CERT_1024_HEADER in a 162-byte buffer, which
                // fits only a 22-byte header (22 + 140 = 162); any other length goes to JKey
                // unchanged.
                byte[] pk = new byte[162];
                System.arraycopy(PKCSUtil.CERT_1024_HEADER, 0, pk, 0, PKCSUtil.CERT_1024_HEADER.length);
                System.arraycopy(publickey_t, 0, pk, PKCSUtil.CERT_1024_HEADER.length, publickey_t.length);
                publickey = pk;
            } else publickey = publickey_t;

            JKey publicKey_Signature = new JKey("RSA_Public", publickey);
            // The subject DN is fixed, so the request carries only the new public key as
            // caller-specific content.
            X509Name dn = new X509Name(
                    "CN=CFCA@Mobile@Android@1.0,OU=Customers,O=CFCA,C=CN");
            DERObjectIdentifier signAlg = PKCSObjectIdentifiers.sha1WithRSAEncryption;
            AlgorithmIdentifier signAlgId = new AlgorithmIdentifier(signAlg,
                    null);
            // The public key becomes SubjectPublicKeyInfo and, with the DN and no attributes,
            // forms the CertificationRequestInfo that gets signed.
            SubjectPublicKeyInfo pubKeyInfo = com.lorvatix.util.pki.Parser
                    .key2SPKI(publicKey_Signature);
            CertificationRequestInfo p10ReqInfo = new CertificationRequestInfo(
                    dn, pubKeyInfo, null);

            // 得到DER编码
            byte[] certReqDer = com.lorvatix.util.pki.Parser
                    .writeDERObj2Bytes(p10ReqInfo.getDERObject());

            // 签名

            byte[] sign = driver
                    .signMessage(
                            publickey_t, pin, context, certReqDer,
                            PKCSUtil
                                    .getStringFromAlgorithm(HashAlgorithm.SHA1_RSA),
                            "");
            // The driver signed the DER bytes of the request info with SHA1withRSA, given an empty
            // image code; signAlgId above must name the same algorithm for the request to verify.
            DERBitString signData = new DERBitString(sign);
            // 组成一个P10格式的请求
            p10 = new CertificationRequest(p10ReqInfo, signAlgId, signData);

            // The complete request is DER encoded, then Base64 encoded; Base64 output is ASCII, so
            // the platform charset used by new String does not change it.
            byte[] p10Der = com.lorvatix.util.pki.Parser.writeDERObj2Bytes(p10
                    .getDERObject());

            byte[] b64 = Base64.encode(p10Der);

            return new String(b64);

        } catch (final CodeException e) {
            // Driver CodeExceptions pass through unchanged, PKI encoding errors become
            // S_UNKOWN_ERROR with the cause attached, and runtime exceptions are not caught.
            throw e;
        } catch (PKIException e) {
            throw new CodeException(CodeException.S_UNKOWN_ERROR,
                    "产生证书申请失败！", e);
        }

    }

    /**
     * 工厂方法 得到CFCAKeyDevice的实例
     *
     * @param driver 设备驱动
     * @param deviceType 设备类型
     * @param deviceName 设备名称
     * @param context Android上下文
     * @return CFCAKeyDeviceImpl实例
     * @throws CodeException
     */
    public static CFCAKeyDeviceImpl getInstance(CFCAKeyDriver driver,
                                                    int deviceType, String deviceName, Context context)
            throws CodeException {

        CFCAKeyDeviceImpl impl = new CFCAKeyDeviceImpl();
        impl.setDriver(driver);
        impl.setDeviceType(deviceType);
        impl.setDeviceName(deviceName);
        // The device ID is null for every instance built by this factory.
        impl.setDeviceID(null);

        // The driver returns raw certificate byte arrays; a null or empty result still leaves a
        // non-null empty list in certificates.
        List listResult = driver.getX509Certificates(context);

        List cfcaCerts = new ArrayList();
        if (listResult != null && listResult.size() > 0) {
            for (Iterator iterator = listResult.iterator(); iterator.hasNext(); ) {
                byte[] byteCert = (byte[]) iterator.next();
                // Each certificate is bound to impl, the device under construction.
                cfcaCerts.add(CFCACertificateImpl.getInstance(byteCert, impl));
            }
        }
        impl.setCertificates(cfcaCerts);
        return impl;
    }

    /**
     * Repeats the loading done in getInstance, replacing the cached list so that getCertificates
     * matches the device after an import or delete.
     */
    private void initCerts(Context context) throws CodeException {
        List listResult = driver.getX509Certificates(context);
        List cfcaCerts = new ArrayList();
        if (listResult != null && listResult.size() > 0) {
            for (Iterator iterator = listResult.iterator(); iterator.hasNext(); ) {
                byte[] byteCert = (byte[]) iterator.next();
                cfcaCerts.add(CFCACertificateImpl.getInstance(byteCert, this));
            }
        }
        setCertificates(cfcaCerts);
    }

    /*
     * (non-Javadoc)
     *
     * @see cfca.mobile.scap.CFCAKeyDevice#changePassword(java.lang.String,
     * java.lang.String, android.content.Context)
     */
    public void changePassword(String oldPassword, String newPassword,
                               Context context) throws CodeException {

        // These checks see the still-encoded PINs; the decoding into real PINs happens only in the
        // driver call below.
        if ((oldPassword == null || oldPassword.length() == 0)
                || (newPassword == null || newPassword.length() == 0)
                || context == null) {
            throw new CodeException(CodeException.S_INVALID_PARAMETER,
                    "参数无效");
        }

        // 文件证书的修改口令，必须存在证书
        if (certificates == null || certificates.size() == 0)
            throw new CodeException(CodeException.S_INVALID_CERTIFICATE,
                    "文件证书修改pin码必须存在证书");

        if (oldPassword == null || oldPassword.length() == 0 || newPassword == null
                || newPassword.length() == 0)
            throw new CodeException(CodeException.S_INVALID_PARAMETER,
                    "传入的pin码参数无效");

        // The driver receives the first cached certificate, Base64-decoded back to bytes, and both
        // PINs decoded with the same current challenge, so both must be encrypted under it.
        driver.changePassword(Base64.decode(((CFCACertificate) certificates
                .get(0)).getCertEncode()), getRealPinCode(oldPassword),
                getRealPinCode(newPassword), context);
    }

    /*
     * (non-Javadoc)
     *
     * @see cfca.mobile.scap.CFCAKeyDevice#createCertReq(java.lang.String,
     * android.content.Context)
     */
    @SneakyThrows
    public String createCertReq(String pin, Context context) {
        // @SneakyThrows lets the CodeExceptions thrown here escape even though the method declares
        // none.
        if ((pin == null || pin.length() == 0) || context == null) {
            throw new CodeException(CodeException.S_INVALID_PARAMETER,
                    "参数无效");
        }

        // Asks the device directly instead of the cached list; a request is made only when the
        // device holds no certificate, otherwise S_CONTAINER_ISFULL is thrown.
        List listResult = driver.getX509Certificates(context);
        if (listResult == null || listResult.size() == 0)
            return createP10Req(getRealPinCode(pin), context);
        else
            throw new CodeException(CodeException.S_CONTAINER_ISFULL, "证书已存在，不能重复申请证书！");
    }

    public void deleteCertificate(String pinCode, final Context context,
                                  final CFCACertificate certificate) throws CodeException {
        // The driver must also implement CCFCCBPrivateInterface, as both drivers in this package
        // do; otherwise the cast below throws ClassCastException.
        if (context == null || pinCode == null || certificate == null) {
            throw new CodeException(CodeException.S_INVALID_PARAMETER,
                    "参数无效!");
        }
        ((CCFCCBPrivateInterface) driver).deleteCertificate(getRealPinCode(pinCode), context, certificate);
        // Reloading after the delete removes the deleted certificate from getCertificates.
        initCerts(context);
    }

    /*
     * (non-Javadoc)
     *
     * @see cfca.mobile.scap.CFCAKeyDevice#getCertificates()
     */
    public List getCertificates() {
        // Returns the cached list itself, which is only as current as the last getInstance, import
        // or delete.
        return certificates;
    }

    public byte[] getChallengeCode() {
        // 生成新的随机挑战码，之后的pin码解密使用它派生密钥
        challengeCode = new byte[16];
        // The new challenge replaces the shared static one, so a PIN encrypted under any earlier
        // challenge no longer decodes correctly in any instance.
        new SecureRandom().nextBytes(challengeCode);
        return challengeCode;
    }

    /*
     * (non-Javadoc)
     *
     * @see cfca.mobile.scap.CFCAKeyDevice#getDeviceID()
     */
    public String getDeviceID() {
        return deviceID;
    }

    /*
     * (non-Javadoc)
     *
     * @see cfca.mobile.scap.CFCAKeyDevice#getDeviceName()
     */
    public String getDeviceName() {
        return deviceName;
    }

    /*
     * (non-Javadoc)
     *
     * @see cfca.mobile.scap.CFCAKeyDevice#getDeviceType()
     */
    public int getDeviceType() {
        return deviceType;
    }

    /**
     * @return the driver
     */
    public CFCAKeyDriver getDriver() {
        return this.driver;
    }

    String getRealPinCode(String encoded) throws CodeException {
        // Fails with S_INVALID_ALGORITHM until getChallengeCode has been called, since the key is
        // derived from the challenge.
        if (challengeCode == null || challengeCode.length == 0)
            throw new CodeException(CodeException.S_INVALID_ALGORITHM,
                    "pin码解密错误");

        byte[] data;
        try{
            // Any Base64 decoding error is reported as S_INVALID_PARAMETER.
            data = Base64.decode(encoded);
        } catch (Exception e) {
            throw new CodeException(CodeException.S_INVALID_PARAMETER, "参数无效");
        }

        try {
            byte[] key = new byte[16];
            // Key = first 16 of the 20 SHA-1 bytes of the challenge.
            System.arraycopy(SHA1(challengeCode), 0, key, 0, 16);
            RC4 rc4 = new RC4();
            rc4.engineInitEncrypt(key);
            // 先丢弃RC4密钥流的前1024字节
            byte[] discard = new byte[1024];
            // The discard bytes can be random because only the amount matters: the RC4 keystream
            // does not depend on the input, so 1024 throwaway bytes advance the stream and their
            // output is dropped.
            new SecureRandom().nextBytes(discard);
            // out holds 1024 + n bytes; for a 6-byte PIN, the decrypted bytes land in
            // out[1024..1029] and are copied into result.
            byte[] out = new byte[data.length + 1024];
            rc4.engineUpdate(discard, 0, 1024, out, 0);
            rc4.engineUpdate(data, 0, data.length, out, 1024);
            byte[] result = new byte[data.length];
            System.arraycopy(out, 1024, result, 0, data.length);

            // A zero-length decoded input yields null rather than an empty string, and the PIN
            // text uses the platform default charset.
            if (result.length > 0)
                return new String(result);
            return null;

        } catch (NoSuchAlgorithmException e) {
            throw new CodeException(CodeException.S_INVALID_ALGORITHM,
                    "pin码解密错误" + e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * cfca.mobile.scap.CFCAKeyDevice#importX509Certificate(java.lang.String,
     * android.content.Context)
     */
    public void importX509Certificate(final String certificate, Context context)
            throws CodeException {
        // Base64 text has a length that is a multiple of 4, so a 1001-character string, for
        // example, is rejected before decoding.
        if (certificate == null || certificate.length() == 0 || context == null || (certificate.length() % 4) != 0)
            throw new CodeException(CodeException.S_INVALID_PARAMETER,
                    "参数无效");

        byte[] param;
        try {
            param = Base64.decode(certificate);
        } catch (Exception e) {
            throw new CodeException(CodeException.S_INVALID_PARAMETER, "参数无效");
        }
        driver.importX509Certificate(param, context);
        // The cached list is rebuilt from the device so that the imported certificate appears in
        // getCertificates.
        initCerts(context);
    }

    /**
     * @param certificates the certificates to set
     */
    public void setCertificates(final List certificates) {
        // Stores the list reference as given; getCertificates returns this same object.
        this.certificates = certificates;
    }

    /**
     * @param deviceID the deviceID to set
     */
    public void setDeviceID(final String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * @param deviceName the deviceName to set
     */
    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public void setDeviceType(final int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * @param driver the driver to set
     */
    public void setDriver(final CFCAKeyDriver driver) {
        this.driver = driver;
    }
}
