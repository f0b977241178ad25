/*
 * Builds and reads certificate-only PKCS#7 SignedData structures (P7B chains). generateP7b is the
 * single builder, and the DER, Base64 and file variants all serialize its ContentInfo. Parsing
 * runs the other way: a file path or stream is read into bytes, and the byte overload strips an
 * optional Base64 wrapper, checks for a DER SEQUENCE and decodes a ContentInfo. The ContentInfo
 * overload then extracts each certificate. Errors are reported as PKIException with code 850600
 * for generation and 850601 for parsing.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.SignedData;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import com.lorvatix.util.pki.cert.X509Cert;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class P7B {

    public ContentInfo generateP7b(X509Cert[] x509Certs) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Certificates go into the set in array order, and an empty array yields an empty
        // certificate set.
        for (int i = 0; i < x509Certs.length; i++) {
            v.add(x509Certs[i].getCertStructure());
        }
        DERSet fillerCerts = new BERSet(v);

        DERSet signedDataHash = new DERSet();

        DERSet signerInfos = new DERSet();

        // The structure is unsigned: version 1, no digest algorithms, no signer infos, no CRLs,
        // and an inner data content with no content, so it only carries certificates.
        ContentInfo encInfo = new ContentInfo(
                PKCSObjectIdentifiers.data, null);

        SignedData signedData = new SignedData(
                new DERInteger(1),
                signedDataHash,
                encInfo,
                fillerCerts,
                null,
                signerInfos);

        return new ContentInfo(
                PKCSObjectIdentifiers.signedData, signedData);
    }

    public byte[] generateP7bData_B64(X509Cert[] x509Certs) {
        // Base64 of exactly the DER bytes produced by generateP7bData_DER.
        return Base64.encode(generateP7bData_DER(x509Certs));
    }

    public byte[] generateP7bData_DER(X509Cert[] x509Certs) {
        ContentInfo p7bObj = generateP7b(x509Certs);
        return Parser.writeDERObj2Bytes(p7bObj.getDERObject());
    }

    public void generateP7bFile(X509Cert[] x509Certs, String certSavePath)
            throws PKIException {
        ContentInfo p7bObj = generateP7b(x509Certs);
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(certSavePath);
            DEROutputStream dOut = new DEROutputStream(fOut);
            // Writes the same DER encoding as generateP7bData_DER straight to the file. Open,
            // write or close failures become PKIException 850600.
            dOut.writeObject(p7bObj.getDERObject());
            dOut.close();
            fOut.close();
        } catch (Exception e) {
            throw new PKIException("850600", "产生P7B证书链结构失败", e);
        }
    }

    public X509Cert[] parseP7b(ContentInfo contentInfo) throws PKIException {
        // Any content type other than signedData is rejected, with the offending OID appended to
        // the message.
        if (!contentInfo.getContentType().equals(
                PKCSObjectIdentifiers.signedData)) {
            throw new PKIException("850601",
                    "解析P7B证书链结构失败 证书链类型不匹配 "
                            + contentInfo.getContentType().getId());
        }

        SignedData signedData = SignedData.getInstance(contentInfo.getContent());
        Enumeration certs = signedData.getCertificates().getObjects();
        Vector certV = new Vector();
        // Each element of the certificates set is converted in set order, so the returned array
        // keeps the order in which the chain was stored.
        while (certs.hasMoreElements()) {
            X509CertificateStructure cert = X509CertificateStructure
                    .getInstance(certs.nextElement());
            certV.add(new X509Cert(cert));
        }
        X509Cert result[] = new X509Cert[certV.size()];
        certV.toArray(result);
        return result;
    }

    public X509Cert[] parseP7b(InputStream ins) throws PKIException {
        try {
            // The whole stream is read and closed before parsing. Any failure, including a
            // PKIException from the byte overload, is wrapped again as 850601.
            byte counts[] = Streams.readAll(ins);
            ins.close();
            return parseP7b(counts);
        } catch (Exception e) {
            throw new PKIException("850601", "解析P7B证书链结构失败", e);
        }

    }

    public X509Cert[] parseP7b(String cerPath) throws PKIException {
        byte certsData[] = null;
        try {
            FileInputStream fis = new FileInputStream(cerPath);
            certsData = new byte[fis.available()];
            fis.read(certsData);
            fis.close();
        } catch (Exception e) {
            throw new PKIException("850601", "解析P7B证书链结构失败", e);
        }
        return parseP7b(certsData);
    }

    public X509Cert[] parseP7b(byte certsData[]) throws PKIException {
        // Base64 input is passed through Parser.convertBase64 and decoded, so both DER and Base64
        // data are accepted.
        if (Parser.isBase64Encode(certsData))
            certsData = Base64.decode(Parser.convertBase64(certsData));
        // DER 编码的 SEQUENCE 必须以 0x30 开头
        if (certsData[0] != 48) {
            throw new PKIException("850601",
                    "\u89E3\u6790P7B\u8BC1\u4E66\u94FE\u7ED3\u6784\u5931\u8D25",
                    new Exception("The P7B certification chain content error."));
        }
        try {
            // A top-level object that is not a sequence fails the cast and, like any other
            // decoding error, is reported as 850601.
            ASN1Sequence sequence = (ASN1Sequence) Parser.writeBytes2DERObj(certsData);
            ContentInfo contentInfo = ContentInfo.getInstance(sequence);
            return parseP7b(contentInfo);
        } catch (Exception e) {
            throw new PKIException("850601", "解析P7B证书链结构失败", e);
        }
    }
}
