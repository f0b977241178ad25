/*
 * Builds the CRL number extension. It is created empty with its OID and marked non-critical,
 * receives a number through SetCRLNumber, and is then encoded as the DER INTEGER of that number.
 */
package com.lorvatix.util.pki.extension;

import com.lorvatix.util.pki.PKIException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLNumber;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.math.BigInteger;

/**
 * CRL号扩展域
 */
public class CRLNumberExt extends AbstractStandardExtension {

    private BigInteger crlNumber = null;

    public CRLNumberExt() {
        this.OID = X509Extensions.CRLNumber.getId();
        this.critical = false;
    }

    /**
     * 设置CRL号
     */
    public void SetCRLNumber(BigInteger number) {
        // The number is not checked, so a negative value is stored and encoded as given.
        this.crlNumber = number;
    }

    /**
     * 按ASN.1 DER格式编码，CRL号为空时抛出异常
     */
    public byte[] encode() throws PKIException {
        if (crlNumber == null) {
            throw new PKIException("850503", "扩展域的数据项为空");
        }
        // For example, number 5 encodes as the three bytes 02 01 05.
        return new DEROctetString(new CRLNumber(crlNumber).getDERObject()).getOctets();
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
