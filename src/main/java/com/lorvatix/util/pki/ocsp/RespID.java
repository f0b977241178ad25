/*
 * Wraps a BouncyCastle OCSP ResponderID, built from an existing one, from a public key or from an
 * X.500 name string, and returns whichever form it holds. The key form stores the SHA-1 digest of
 * the encoded public key, and the name form stores the parsed X500Name. Equality and hashing both
 * delegate to the wrapped ResponderID, so two instances match exactly when their ResponderIDs do.
 * toASN1Object hands back that same object.
 */
package com.lorvatix.util.pki.ocsp;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.lorvatix.util.pki.cipher.JKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

/**
 * 实现响应者ID 包含响应者ID的编码、解码、值比较功能
 */
public class RespID {

    ResponderID id;

    //解码
    public RespID(ResponderID id) {
        this.id = id;
    }

    //编码 根据公钥的SHA1摘要
    public RespID(JKey key) throws PKIException {
        try {
            SubjectPublicKeyInfo spki = Parser.key2SPKI(key);
            DEROctetString os;
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            ASN1OutputStream aOut = new ASN1OutputStream(bOut);

            // Only the key value from the SubjectPublicKeyInfo is encoded and hashed, not its
            // algorithm identifier. Any failure here, including an unavailable SHA1 digest,
            // surfaces as PKIException 850811.
            aOut.writeObject(spki.getPublicKey());

            sha1.update(bOut.toByteArray());

            os = new DEROctetString(sha1.digest());
            this.id = new ResponderID(os);
        } catch (Exception e) {
            throw new PKIException("850811", "构造状态查询响应中的响应者ID失败", e);
        }
    }

    //编码 根据X500 Principal
    public RespID(String name) {
        this.id = new ResponderID(new X500Name(name));
    }

    @Override
    public boolean equals(Object anObject) {
        if (!(anObject instanceof RespID)) {
            return false;
        } else {
            RespID respID = (RespID) anObject;
            return this.id.equals(respID.id);
        }
    }

    /**
     * Returns null unless the wrapped ID carries a byte[] key hash.
     */
    public byte[] getIDByKey() {
        Object obj = this.id.getKeyHash();
        if (obj instanceof byte[]) {
            return (byte[]) obj;
        } else {
            return null;
        }
    }

    public String getIDByName() {
        // Returns null when the ID holds no name, otherwise the X500Name rendered by toString.
        Object obj = this.id.getName() != null ? this.id.getName().toString() : null;
        if (obj instanceof String) {
            return (String) obj;
        } else {
            return null;
        }
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public ResponderID toASN1Object() {
        return this.id;
    }

}
