/*
 * Parses the CRL distribution points value, offers the full names of its points as text, and
 * re-encodes the parsed structure unchanged.
 */
package com.lorvatix.util.pki.extension;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;

import java.util.Vector;

/**
 * CRL分布点扩展域
 */
public class CRLDistributionPointsExt extends AbstractStandardExtension {

    private CRLDistPoint crlDistPoint = null;

    /**
     * 从给定的扩展域值创建CRL分布点扩展域对象
     */
    public CRLDistributionPointsExt(ASN1Sequence value) {
        // The parsed value does not carry criticality, so the critical flag stays false until it
        // is set.
        this.OID = X509Extensions.CRLDistributionPoints.getId();
        this.crlDistPoint = new CRLDistPoint(value);
    }

    /**
     * 得到各分布点全名（fullName）中的名称，如CRL的URI或目录名称；
     * 以相对名称给出的分布点不在其中。
     *
     * @return 名称的文本
     */
    public String[] getDistributionPointNames() {
        Vector names = new Vector();
        DistributionPoint[] points = crlDistPoint.getDistributionPoints();
        for (int i = 0; i < points.length; i++) {
            DistributionPointName dpn = points[i].getDistributionPoint();
            // A point with no distribution point name is skipped, and so is a point named relative
            // to the issuer.
            if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            // One fullName can hold several general names, and all of them are added in order. For
            // example, two points with one URI each give a two-element array.
            GeneralName[] gns = GeneralNames.getInstance(dpn.getName()).getNames();
            for (int j = 0; j < gns.length; j++) {
                // NameConstraintsExt formats each general name as text.
                names.add(NameConstraintsExt.GeneralNameToString(gns[j]));
            }
        }
        // If there are no full names the result is an empty array, not null.
        return (String[]) names.toArray(new String[names.size()]);
    }

    public byte[] encode() {
        return new DEROctetString(crlDistPoint.getDERObject()).getOctets();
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
