/*
 * Wraps a parsed basic-constraints value and exposes the CA flag and the path-length limit. encode
 * returns the DER of the library object unchanged.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.BasicConstraints;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.math.BigInteger;

/**
 * 基本限制扩展域：是否为CA及证书路径长度限制
 */
public class BasicConstraintsExt extends AbstractStandardExtension {

    private BasicConstraints basicConstraints = null;

    /**
     * 从给定的扩展域值创建基本限制扩展域对象
     */
    public BasicConstraintsExt(ASN1Sequence value) {
        // The critical flag stays false until setCritical is called, because the sequence passed
        // in does not include the extension's criticality.
        this.OID = X509Extensions.BasicConstraints.getId();
        this.basicConstraints = new BasicConstraints(value);
    }

    /**
     * @return 是否为CA
     */
    public boolean isCA() {
        return basicConstraints.isCA();
    }

    /**
     * @return 路径长度限制，未设置时为-1
     */
    public int getPathLenConstraint() {
        BigInteger pathLen = basicConstraints.getPathLenConstraint();
        // A missing limit maps to -1. For example, a CA with no limit gives -1 and pathLen 0 gives
        // 0. intValue keeps only the low 32 bits of larger values.
        return pathLen == null ? -1 : pathLen.intValue();
    }

    public byte[] encode() {
        return new DEROctetString(basicConstraints.getDERObject()).getOctets();
    }

    public boolean getCritical() {
        return this.critical;
    }

    public String getOID() {
        return this.OID;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }
}
