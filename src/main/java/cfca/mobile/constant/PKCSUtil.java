/*
 * Helpers for RSA signing: they cut the raw key out of a certificate's DER public key, wrap an
 * existing PKCS#1 signature and its certificate into PKCS#7 SignedData, map HashAlgorithm to
 * digest identifiers, and read payment fields from Base64-encoded XML. asn1PublicKey hands the
 * certificate's encoded key to getRFCPublicKey, which uses btod for DER length bytes.
 * getPKCS7ByPKCS1 takes its digest identifier from getPKIBaseAlgorithm.
 */
package cfca.mobile.constant;

import android.util.Log;

import cfca.mobile.constant.CFCAPublicConstant.HashAlgorithm;
import cfca.mobile.exception.CodeException;

import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PKCSUtil {

    public PKCSUtil() {
    }

    /**
     * Reads up to four bytes as a big-endian unsigned number, right-aligned into a zeroed buffer,
     * so {0x01, 0x0A} becomes 00 00 01 0A = 266. Expects at most four bytes.
     */
    public static long btod(byte[] b) {
        byte[] newb = new byte[4];

        int i;
        for (i = 3; i >= 0; --i) {
            newb[i] = 0;
        }

        i = b.length - 1;

        int j;
        // Copies from the last byte backwards so shorter inputs land in the low-order positions.
        for (j = 3; i >= 0; --j) {
            newb[j] = b[i];
            --i;
        }

        // Each byte is masked after promotion so its sign bit does not spread: byte 0x9F promotes
        // to -97, and & 255 restores 159.
        j = newb[3] & 255 | newb[2] << 8 & 0xFF00 | newb[1] << 16 & 0xFF0000 | newb[0] << 24 & 0xFF000000;
        return j;
    }

    /**
     * Parses certificate bytes with the X.509 CertificateFactory and returns the key bytes that
     * getRFCPublicKey cuts from the certificate's encoded public key. Null or empty input, an
     * unparsable certificate and stream errors all end as CodeException.
     */
    public static byte[] asn1PublicKey(byte[] publicKeyCms) throws CodeException {
        if (publicKeyCms != null && publicKeyCms.length > 0) {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(publicKeyCms);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
                in.close();
                // getEncoded gives the SubjectPublicKeyInfo DER that getRFCPublicKey walks.
                byte[] puk = cert.getPublicKey().getEncoded();
                return getRFCPublicKey(puk);
            } catch (CertificateException e) {
                Log.i("asn1PublicKey()", "从公钥证书库中获得公钥错误 :" + e.getMessage(), e);
                throw new CodeException(CodeException.S_UNKOWN_ERROR,
                        "从公钥证书库中获得公钥错误:" + e.getMessage(), e);
            } catch (IOException e) {
                Log.i("asn1PublicKey()",
                        "从公钥证书库中获得公钥出现IO异常:" + e.getMessage(), e);
                throw new CodeException(CodeException.S_UNKOWN_ERROR,
                        "从公钥证书库中获得公钥出现IO异常:" + e.getMessage(), e);
            }
        } else {
            throw new CodeException(CodeException.S_UNKOWN_ERROR,
                    "公钥证书格式错误,解析asn1标准公钥失败");
        }
    }

    /**
     * Walks SubjectPublicKeyInfo DER by hand: outer SEQUENCE, algorithm SEQUENCE, then BIT STRING.
     * It returns the bytes after the BIT STRING's unused-bits byte. Only long-form lengths of one
     * or two bytes are accepted at the outer and BIT STRING length points; other forms raise
     * CodeException.
     */
    public static byte[] getRFCPublicKey(byte[] x509Puk) throws CodeException {
        // 48 is the DER SEQUENCE tag 0x30.
        if (x509Puk[0] != 48) {
            Log.i("asn1PublicKey", "验证ROOT Sequence节点ID失败");
            throw new CodeException(CodeException.S_INVALID_PARAMETER,
                    "验证ROOT Sequence节点ID失败");
        } else {
            long i;
            byte[] byteTemp;
            int b;
            // 0x82 (-126 as a signed byte) means two length bytes follow, so content starts at
            // offset 4. 0x81 means one, with content at offset 3. For 30 82 01 0A, btod({01, 0A})
            // gives 266 and b is 4.
            if (x509Puk[1] == -126) {
                b = 4;
                byteTemp = new byte[]{x509Puk[2], x509Puk[3]};
                i = btod(byteTemp);
            } else if (x509Puk[1] == -127) {
                b = 3;
                byteTemp = new byte[]{x509Puk[2]};
                i = btod(byteTemp);
            } else if (x509Puk[1] == -128) {
                Log.i("asn1PublicKey", "Root节点长度不应为可变长度");
                throw new CodeException(CodeException.S_INVALID_PARAMETER,
                        "Root节点长度不应为可变长度");
            } else {
                Log.i("asn1PublicKey", "Root节点长度不正确");
                throw new CodeException(CodeException.S_INVALID_PARAMETER,
                        "Root节点长度不正确");
            }

            // Takes exactly the declared content. A length longer than the remaining input makes
            // arraycopy throw IndexOutOfBoundsException.
            byteTemp = new byte[(int) i];
            System.arraycopy(x509Puk, b, byteTemp, 0, byteTemp.length);
            if (byteTemp[0] != 48) {
                Log.i("asn1PublicKey", "验证子Sequence ID失败");
                throw new CodeException(CodeException.S_INVALID_PARAMETER,
                        "验证子Sequence ID失败");
            } else {
                // The algorithm SEQUENCE length is read as one short-form byte. That SEQUENCE
                // therefore spans indices 0 to j+1, and the BIT STRING tag 3 sits at j+2, which is
                // b+1.
                long j = btod(new byte[]{byteTemp[1]});
                b = (int) j + 1;
                if (byteTemp[b + 1] != 3) {
                    throw new CodeException(CodeException.S_INVALID_PARAMETER,
                            "验证公钥内容属性失败");
                } else {
                    int pos;
                    // With one long-form length byte the layout is tag at j+2, 0x81 at j+3, length
                    // at j+4 and unused-bits at j+5, so the key starts at j+6. With j = 13 that is
                    // 19, and a 160-byte body yields 141 bytes.
                    if (byteTemp[b + 1 + 1] == -127) {
                        pos = (int) j + 4 + 1 + 1;
                        byte[] reVal = new byte[byteTemp.length - pos];
                        System.arraycopy(byteTemp, pos, reVal, 0, reVal.length);
                        return reVal;
                    } else if (byteTemp[b + 1 + 1] == -126) {
                        pos = (int) j + 4 + 1 + 2;
                        byte[] reVal = new byte[byteTemp.length - pos];
                        System.arraycopy(byteTemp, pos, reVal, 0, reVal.length);
                        return reVal;
                    } else {
                        throw new CodeException(CodeException.S_UNKOWN_ERROR,
                                "公钥证书格式错误,解析asn1标准公钥失败");
                    }
                }
            }
        }
    }

    /**
     * Wraps an already computed signature as PKCS#7 SignedData. Pkcs1data becomes the encrypted
     * digest, certBuffer supplies issuer, serial and the one embedded certificate, and ha picks
     * the digest. With no authenticated attributes, the signature must cover the digest of source
     * itself. A false sourceFlag leaves the content absent, which makes the signature detached.
     */
    public static byte[] getPKCS7ByPKCS1(byte[] Pkcs1data, HashAlgorithm ha, boolean sourceFlag,
                                         byte[] source, byte[] certBuffer) throws CertificateException, IOException {
        DEROctetString signResult = new DEROctetString(Pkcs1data);
        ByteArrayInputStream cert = new ByteArrayInputStream(certBuffer);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) cf.generateCertificate(cert);
        BigInteger serialNumber = certificate.getSerialNumber();
        // generateCertificate has already consumed the first stream, so the certificate bytes are
        // read again as an ASN.1 structure, to embed them and to name their issuer as encoded.
        X509CertificateStructure structure = new X509CertificateStructure(
                (ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(certBuffer)).readObject());
        // A SignerInfo identifies its certificate by issuer and serial number.
        X509Name issuer = structure.getIssuer();
        IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(issuer, serialNumber);
        // The signature algorithm is plain rsaEncryption with NULL parameters; shaOfHash names the
        // hash separately.
        AlgorithmIdentifier algm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());

        AlgorithmIdentifier shaOfHash = getPKIBaseAlgorithm(ha);
        // Both attribute sets are null, so no signing time or message-digest attribute is added.
        SignerInfo signerInfo = new SignerInfo(new DERInteger(1), issuerAndSerial, shaOfHash, null,
                algm, signResult, null);
        DEROctetString contentdata = new DEROctetString(source);
        ContentInfo contentInfo = (sourceFlag ? new ContentInfo(PKCSObjectIdentifiers.data, contentdata)
                : new ContentInfo(PKCSObjectIdentifiers.data, null));
        // The digest set lists only the single signer's algorithm, matching its SignerInfo.
        ASN1EncodableVector digestVector = new ASN1EncodableVector();
        digestVector.add(shaOfHash);
        BERSet digestAlgorithms = new BERSet(digestVector);

        ASN1EncodableVector signerVector = new ASN1EncodableVector();

        signerVector.add(signerInfo);
        DERSet signerInfos = new DERSet(signerVector);
        ASN1EncodableVector certVector = new ASN1EncodableVector();
        certVector.add(structure);
        BERSet certSet = new BERSet(certVector);
        SignedData signedData = new SignedData(new DERInteger(1), digestAlgorithms, contentInfo,
                certSet, null, signerInfos);
        return Parser.writeDERObj2Bytes(signedData);

    }

    /**
     * Maps each HashAlgorithm to its digest OID with NULL parameters. All three constants are
     * covered, so any non-null argument yields non-null. A null argument makes the switch throw
     * NullPointerException.
     */
    public static AlgorithmIdentifier getPKIBaseAlgorithm(HashAlgorithm ha) {
        AlgorithmIdentifier result = null;
        switch (ha) {
            case SHA256_RSA:
                result = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
                break;
            case SHA1_RSA:
                result = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
                break;
            case MD5_RSA:
                result = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
                break;
        }
        return result;
    }

    /**
     * Gives the dotted OID text for SHA256_RSA or SHA1_RSA. MD5_RSA has no case and returns null,
     * unlike getPKIBaseAlgorithm.
     */
    public static String getStringFromAlgorithm(HashAlgorithm ha) {
        String result = null;
        switch (ha) {
            case SHA256_RSA:
                result = "2.16.840.1.101.3.4.2.1";
                break;
            case SHA1_RSA:
                result = "1.3.14.3.2.26";

        }
        return result;
    }

    public static byte[] CERT_1024_HEADER;
    public static byte[] CERT_2048_HEADER;

    static {
        CERT_1024_HEADER = new byte[]{(byte) 0x30, (byte) 0x81, (byte) 0x9F, (byte) 0x30, (byte) 0x0D,
                (byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7,
                (byte) 0x0D, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x05, (byte) 0x00, (byte) 0x03,
                (byte) 0x81, (byte) 0x8D, (byte) 0x00};

        CERT_2048_HEADER = new byte[]{(byte) 0x30, (byte) 0x82, (byte) 0x01, (byte) 0x22, (byte) 0x30,
                (byte) 0x0D, (byte) 0x06, (byte) 0x09, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86,
                (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x05, (byte) 0x00,
                (byte) 0x03, (byte) 0x82, (byte) 0x01, (byte) 0x0F, (byte) 0x00};
    }

    /**
     * Base64-decodes the input, reads it as UTF-8 XML and parses it with DOM. It maps payAmount,
     * payeeName, payeeAccount and payAccount to their text. A missing or empty tag gets no entry,
     * and any decode or parse failure becomes CodeException.
     */
    public static HashMap getXMLValue(byte[] xmlSource) throws CodeException {
        byte[] xmlByte = Base64.decode(xmlSource);
        String xmlString = null;
        try {
            xmlString = new String(xmlByte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.i("getXMLValue(", CodeException.S_UNKOWN_ERROR + e.getMessage());
            throw new CodeException(CodeException.S_UNKOWN_ERROR, "读取xml字符串IO错误", e);
        }
        Document doc = null;
        HashMap value = new HashMap();
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // 禁止解析外部实体(解析器不支持时忽略)
        try {
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        // Entity references are left as reference nodes rather than expanded into text.
        docFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = null;
        ByteArrayInputStream bais = null;
        // The decoded string is turned back into bytes with the platform default charset before
        // parsing.
        bais = new ByteArrayInputStream(xmlString.getBytes());
        try {
            docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.parse(bais);
        } catch (ParserConfigurationException e) {
            throw new CodeException(CodeException.S_UNKOWN_ERROR, e.getMessage());
        } catch (SAXException e) {
            throw new CodeException(CodeException.S_UNKOWN_ERROR, e.getMessage());
        } catch (IOException e) {
            throw new CodeException(CodeException.S_UNKOWN_ERROR, e.getMessage());
        }
        if (doc.getElementsByTagName("root") != null) {
            NodeList payAmountList = doc.getElementsByTagName("payAmount");
            if (payAmountList != null) {
                // Only the first matching element anywhere in the document is read, and only its
                // first child. So <payAmount>100.00</payAmount> stores "100.00", while
                // <payAmount/> adds nothing.
                Node payAmountNode = payAmountList.item(0);
                if (payAmountNode != null && payAmountNode.getFirstChild() != null) {
                    value.put("payAmount", payAmountNode.getFirstChild().getNodeValue());
                }
            }

            NodeList payeeNameList = doc.getElementsByTagName("payeeName");
            if (payeeNameList != null) {
                Node payeeNameNode = payeeNameList.item(0);
                if (payeeNameNode != null && payeeNameNode.getFirstChild() != null) {
                    value.put("payeeName", payeeNameNode.getFirstChild().getNodeValue());
                }
            }

            NodeList payeeAccountList = doc.getElementsByTagName("payeeAccount");
            if (payeeAccountList != null) {
                Node payeeAccountNode = payeeAccountList.item(0);
                if (payeeAccountNode != null && payeeAccountNode.getFirstChild() != null) {
                    value.put("payeeAccount", payeeAccountNode.getFirstChild().getNodeValue());
                }
            }

            NodeList payAccountList = doc.getElementsByTagName("payAccount");
            if (payAccountList != null) {
                Node payAccountNode = payAccountList.item(0);
                if (payAccountNode != null && payAccountNode.getFirstChild() != null) {
                    value.put("payAccount", payAccountNode.getFirstChild().getNodeValue());
                }
            }
        }
        return value;
    }
}
