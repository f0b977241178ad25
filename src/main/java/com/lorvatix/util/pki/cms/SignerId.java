/*
 * Certificate selector keyed by issuer, serial number and subject key identifier, used as the
 * CertStore query that matches a SignerInfo to its certificate. The inherited X509CertSelector
 * matching tests the certificates, and equals and hashCode compare the same three fields.
 */
package com.lorvatix.util.pki.cms;

import java.security.cert.X509CertSelector;
import java.util.Arrays;

class SignerId extends X509CertSelector {

    final CMSSignedDataCFCA outer;
    SignerId(CMSSignedDataCFCA outer) {
        super();
        this.outer = outer;
    }

    @Override
    public boolean equals(Object other) {
        if(!(other instanceof SignerId)) {
            return false;
        } else {
            SignerId otherId = (SignerId)other;
            if(otherId.getSerialNumber() != null && !otherId.getSerialNumber().equals(this.getSerialNumber())) {
                return false;
            } else if(otherId.getIssuerAsString() != null && !otherId.getIssuerAsString().equals(this.getIssuerAsString())) {
                return false;
            } else {
                byte[] keyId = this.getSubjectKeyIdentifier();
                if(keyId != null) {
                    byte[] otherKeyId = otherId.getSubjectKeyIdentifier();
                    if(otherKeyId == null || !Arrays.equals(keyId, otherKeyId)) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        int hash = 0;
        if(this.getSerialNumber() != null) {
            hash ^= this.getSerialNumber().hashCode();
        }

        if(this.getIssuerAsString() != null) {
            hash ^= this.getIssuerAsString().hashCode();
        }

        byte[] keyId = this.getSubjectKeyIdentifier();
        if(keyId != null) {
            for(int i = 0; i != keyId.length; ++i) {
                hash ^= (keyId[i] & 255) << i % 4;
            }
        }

        return hash;
    }
}
