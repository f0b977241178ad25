package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import com.lorvatix.util.pki.cipher.JKey;

/**
 * 主体密钥标识符扩展域类。 SubjectKeyIdentifier扩展域
 */
public class SubjectKeyIdentifierExt extends AbstractStandardExtension {
    /**
     * 主体密钥
     */
    private JKey subjectPublicKey = null;

    private SubjectKeyIdentifier ski = null;

    /**
     * 由SubjectKeyIdentifier实例化本扩展域
     */
    public SubjectKeyIdentifierExt(DEROctetString value) {

        // Only the identifier is stored here, and subjectPublicKey stays null; encode() writes it.
        // getSubKeyIdentifier() returns non-null only for instances built this way.
        this.OID = X509Extensions.SubjectKeyIdentifier.getId();
        this.ski = new SubjectKeyIdentifier(value.getOctets());

    }

    /**
     * 用主体公钥创建一个主体密钥标识符扩展域
     * 
     * @param pubK
     *            主体密钥
     */
    public SubjectKeyIdentifierExt(JKey pubK) {
        this.subjectPublicKey = pubK;
        this.OID = X509Extensions.SubjectKeyIdentifier.getId();
        this.critical = false;
    }

    /**
     * 按ASN.1 DER格式的编码
     * 
     * @return 扩展域数据项的编码数组
     */
    public byte[] encode() {
        try {
            // A parsed instance writes its stored identifier; otherwise it is computed from the key.
            SubjectKeyIdentifier identifier = (ski != null) ? ski
                    : new SubjectKeyIdentifier(Parser.key2SPKI(subjectPublicKey));
            DEROctetString os = new DEROctetString(identifier.getDERObject());
            return os.getOctets();
        } catch (Exception e) {
            // PKIException is passed on unchanged although encode() does not declare it
            throw sneakyThrow(e);
        }

    }

    /**
     * 得到关键字
     */
    public boolean getCritical() {
        return this.critical;
    }

    /**
     * 得到OID
     */
    public String getOID() {
        return this.OID;
    }

    /**
     * 得到密钥标识符
     * 
     * @return 密钥标示，无则返回null
     */
    public byte[] getSubKeyIdentifier() {
        // Instances built from a public key never set ski, so they return null.
        return (ski != null) ? ski.getKeyIdentifier() : null;
    }

    public JKey getSubjectPublicKey() {
        return subjectPublicKey;
    }

    /**
     * 设置关键字
     */
    public void setCritical(boolean Critical) {
        this.critical = Critical;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
