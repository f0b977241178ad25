/*
 * Builds and signs a version 2 X.509 CRL. Setters feed the issuer, update times, signature
 * algorithm and revoked entries into a Bouncy Castle V2TBSCertListGenerator, and extensions are
 * collected in a table keyed by OID. generateCRL then checks that the issuer, thisUpdate and
 * algorithm were set, builds and signs the TBS part through a Session, and wraps TBS, algorithm
 * and signature into the final DER bytes. Every setter must run before generateCRL, since the TBS
 * structure is built once at that point. main shows the full round trip, including parsing and
 * verifying the result with X509CRL.
 */
package com.lorvatix.util.pki.crl;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.X509Extension;
import com.lorvatix.util.pki.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;
import com.lorvatix.util.pki.extension.CRLNumberExt;
import com.lorvatix.util.pki.extension.Extension;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class X509CRLGenerator {
    /**
     * Reason codes follow the CRLReason enumeration of RFC 5280, where 7 is unassigned; they are
     * passed straight to addCRLEntry.
     */
    public static final int UNSPECIFIED = 0;
    public static final int KEY_COMPROMISE = 1;
    public static final int CA_COMPROMISE = 2;
    public static final int AFFILIATION_CHANGED = 3;
    public static final int SUPERSEDED = 4;
    public static final int CESSATION_OF_OPERATION = 5;
    public static final int CERTIFICATE_HOLD = 6;
    public static final int REMOVE_FROM_CRL = 8;
    public static final int PRIVILEGE_WITHDRAWN = 9;
    public static final int AA_COMPROMISE = 10;
    /**
     * mechanism and sigAlg are both set by setSignatureAlg: the first drives signing, the second
     * is written into the TBS part and the outer structure.
     */
    private Mechanism mechanism = null;
    private V2TBSCertListGenerator tbsCRLGen = null;
    private AlgorithmIdentifier sigAlg = null;
    /**
     * tbsCRL and signature are filled by generateSignature and read by constructCRL, so they hold
     * values only once generateCRL has run that far.
     */
    private TBSCertList tbsCRL = null;
    private DERBitString signature = null;
    /**
     * issuerName and thisUpdate repeat what was passed to the TBS generator and are kept for
     * generateCRL's presence checks.
     */
    private String issuerName = null;
    private Date thisUpdate = null;
    /**
     * Maps extension OID to X509Extension; adding a second extension with the same OID replaces
     * the first.
     */
    private Hashtable extensionSet = null;

    public X509CRLGenerator() {
        this.tbsCRLGen = new V2TBSCertListGenerator();
        this.extensionSet = new Hashtable();
    }

    /**
     * The element order TBS, algorithm, signature is the CertificateList SEQUENCE layout that
     * X509CRL parses back.
     */
    private byte[] constructCRL() throws PKIException {
        ASN1EncodableVector vector = new ASN1EncodableVector();

        vector.add(this.tbsCRL);

        vector.add(this.sigAlg);

        vector.add(this.signature);

        DERSequence sequence = new DERSequence(vector);

        byte[] encoded = null;
        try {
            encoded = Parser.writeDERObj2Bytes(sequence.getDERObject());
        } catch (Exception e) {
            throw new PKIException("850414", "CRL转byte[]失败", e);
        }

        return encoded;
    }

    private void generateSignature(JKey key, Session session) throws PKIException {
        // Extensions are attached only when at least one was added, so an empty table leaves the
        // extensions field out of the TBS part instead of encoding an empty one.
        if (this.extensionSet.size() > 0) {
            this.tbsCRLGen.setExtensions(new X509Extensions(this.extensionSet));
        }

        // Builds the TBS structure from everything set so far; entries or extensions added after
        // this call are not in the signed data.
        this.tbsCRL = this.tbsCRLGen.generateTBSCertList();

        byte[] tbsBytes = null;
        try {
            tbsBytes = Parser.writeDERObj2Bytes(this.tbsCRL.getDERObject());
        } catch (Exception e) {
            throw new PKIException("850415", "TBS CRL转byte[]数组失败", e);
        }
        byte[] signatureBytes = null;
        try {
            // Signs the DER bytes of the TBS part, the same encoding that X509CRL.getTBSCertList
            // produces for verification.
            signatureBytes = session.sign(this.mechanism, key, tbsBytes);
        } catch (Exception e) {
            throw new PKIException("05", "签名操作失败", e);
        }

        // The raw signature bytes become a BIT STRING with no unused bits.
        this.signature = new DERBitString(signatureBytes);
    }

    /**
     * Demo round trip: opens a session on the named provider, makes a 256-bit EC key pair, builds
     * a CRL with two entries and two extensions, writes it to a file, then parses and verifies it.
     */
    public static void main(String[] args) {
        X509CRLGenerator generator = new X509CRLGenerator();
        try {
            JCrypto crypto = JCrypto.getInstance();
            crypto.initialize("JHARD_LIB", null);
            Session session = crypto.openSession("JHARD_LIB");

            GenKeyAttribute keyAttribute = new GenKeyAttribute();
            keyAttribute.setIsExport(false);
            keyAttribute.setKeyNum(1);

            Mechanism keyMechanism = new Mechanism("EC");
            keyMechanism.setParam(keyAttribute);

            JKeyPair keyPair = session.generateKeyPair(keyMechanism, 256);

            JKey privateKey = keyPair.getPrivateKey();
            JKey publicKey = keyPair.getPublicKey();

            generator.setIssuer("CN=IDA,C=CN");

            generator.setThisUpdate(new Date());

            // 120 min × 60 s × 1000 ms = 7,200,000 ms, so the next update is two hours after now.
            generator.setNextUpdate(new Date(System.currentTimeMillis() + 120L * 60L * 1000L));

            generator.setSignatureAlg("SHA1withECDSA");

            // Reason 2 is CA_COMPROMISE; the second entry falls back to UNSPECIFIED.
            generator.addRevokeCert("a11111111111111", new Date(), 2);
            generator.addRevokeCert("b22222222222222", new Date());

            CRLNumberExt crlNumberExt = new CRLNumberExt();
            System.out.println(crlNumberExt.getOID());
            crlNumberExt.setCritical(true);
            crlNumberExt.SetCRLNumber(new BigInteger("500"));

            generator.addExtension(crlNumberExt);

            // The authority key identifier is derived from the public key whose private half signs
            // the list.
            AuthorityKeyIdentifierExt authorityKeyIdentifierExt = new AuthorityKeyIdentifierExt(publicKey);
            authorityKeyIdentifierExt.setAuthorityCertIssuer("cn=testca,o=exampleorg,c=cn");
            authorityKeyIdentifierExt.setAuthorityCertSerialNumber(new BigInteger("8888"));

            generator.addExtension(authorityKeyIdentifierExt);

            byte[] crlBytes = generator.generateCRL(privateKey, session);

            FileOutputStream fileOutput = new FileOutputStream("D:/TESTCRL.crl");
            fileOutput.write(crlBytes);
            fileOutput.flush();
            fileOutput.close();

            X509CRL crl = new X509CRL(crlBytes);
            crl.verify(keyPair.getPublicKey(), session);
            crl.getIssuer();
            crl.getSignatureAlgName();
            crl.getThisUpdate();
            // Matches the first entry added above, since both parse the same hex string.
            crl.isRevoke("a11111111111111");
        } catch (Exception e) {
        }
    }

    public void addExtension(Extension extension) throws PKIException {
        // The OID string becomes a DER identifier used as the table key.
        DERObjectIdentifier identifier = new DERObjectIdentifier(extension.getOID());
        extension.getCritical();
        byte[] encoded = null;
        try {
            // Only a PKIException from encode is rewrapped; other exceptions pass through
            // unchanged.
            encoded = extension.encode();
        } catch (PKIException e) {
            throw new PKIException("850410", "扩展域编码错误", e);
        }

        DEROctetString octetString = new DEROctetString(encoded);

        // The encoded value is wrapped in an OCTET STRING, the form that
        // X509CRL.getAuthorityKeyIdentifierExt unwraps.
        this.extensionSet.put(identifier, new X509Extension(extension.getCritical(), octetString));
    }

    public void addRevokeCert(String hexSerialNumber, Date revocationDate) {
        // Hex parsing works as in X509CRL.isRevoke(String); for example "0a" and "a" both give
        // serial 10.
        BigInteger serialNumber = new BigInteger(hexSerialNumber, 16);
        // UNSPECIFIED is reason 0.
        this.tbsCRLGen.addCRLEntry(new DERInteger(serialNumber), new Time(revocationDate), UNSPECIFIED);
    }

    public void addRevokeCert(String hexSerialNumber, Date revocationDate, int reason) {
        BigInteger serialNumber = new BigInteger(hexSerialNumber, 16);
        this.tbsCRLGen.addCRLEntry(new DERInteger(serialNumber), new Time(revocationDate), reason);
    }

    public void addRevokeCert(BigInteger serialNumber, Date revocationDate) {
        this.tbsCRLGen.addCRLEntry(new DERInteger(serialNumber), new Time(revocationDate), UNSPECIFIED);
    }


    public void addRevokeCert(BigInteger serialNumber, Date revocationDate, int reason) {
        this.tbsCRLGen.addCRLEntry(new DERInteger(serialNumber), new Time(revocationDate), reason);
    }

    public byte[] generateCRL(JKey key, Session session) throws PKIException {
        // The string check catches an issuer never set or set to empty; nextUpdate and revoked
        // entries are optional.
        if ((this.issuerName == null) || (this.issuerName.equals("")))
            throw new PKIException("850403", "颁发者不能为空");
        if (this.thisUpdate == null)
            throw new PKIException("850413", "CRL本次更新时间不能为空");
        if (this.sigAlg == null)
            throw new PKIException("850404", "签名算法不能为空");
        // generateSignature must precede constructCRL, which reads the tbsCRL and signature set
        // there.
        generateSignature(key, session);

        return constructCRL();
    }

    /**
     * Adds each Vector element the way addExtension does, keeping extensions already in the table;
     * an element that is not an Extension fails the cast with ClassCastException.
     */
    public void setExtension(Vector extensions) throws PKIException {
        int size = extensions.size();
        for (int i = 0; i < size; i++) {
            Extension extension = (Extension) extensions.get(i);
            DERObjectIdentifier identifier = new DERObjectIdentifier(extension.getOID());
            extension.getCritical();
            byte[] encoded = null;
            try {
                encoded = extension.encode();
            } catch (PKIException e) {
                throw new PKIException("850410", "扩展域编码错误", e);
            }
            DEROctetString octetString = new DEROctetString(encoded);
            this.extensionSet.put(identifier, new X509Extension(extension.getCritical(), octetString));
        }
    }

    public void setIssuer(String issuer) {
        this.issuerName = issuer;
        // X509Name parses a DN string such as CN=IDA,C=CN into its attribute sequence.
        X509Name name = new X509Name(issuer);
        this.tbsCRLGen.setIssuer(name);
    }

    public void setNextUpdate(Date nextUpdate) {
        this.tbsCRLGen.setNextUpdate(new Time(nextUpdate));
    }

    public void setSignatureAlg(String algName) throws PKIException {
        if (algName == null)
            throw new PKIException("850404", "签名算法不能为空");
        // The four RSA names must match exactly, while the others are accepted when the given name
        // ends with a known name.
        if (algName.equals("MD2withRSAEncryption"))
            this.mechanism = new Mechanism("MD2withRSAEncryption");
        else if (algName.equals("MD5withRSAEncryption"))
            this.mechanism = new Mechanism("MD5withRSAEncryption");
        else if (algName.equals("SHA1withRSAEncryption"))
            this.mechanism = new Mechanism("SHA1withRSAEncryption");
        else if (algName.equals("SHA256withRSAEncryption"))
            this.mechanism = new Mechanism("SHA256withRSAEncryption");
        else if (algName.endsWith("SHA1withECDSA"))
            this.mechanism = new Mechanism("SHA1withECDSA");
        else if (algName.endsWith("SHA256withECDSA"))
            this.mechanism = new Mechanism("SHA256withECDSA");
        else if (algName.endsWith("SCHwithECDSA"))
            this.mechanism = new Mechanism("SCHwithECDSA");
        else if (algName.endsWith("SHA1withDSA")) {
            this.mechanism = new Mechanism("SHA1withDSA");
        } else {
            throw new PKIException("850400", "不支持的签名算法: " + algName);
        }
        // The OID is looked up with the name exactly as given, not with the mechanism name chosen
        // above.
        DERObjectIdentifier identifier = (DERObjectIdentifier) PKIConstant.sigAlgName2OID.get(algName);

        this.sigAlg = new AlgorithmIdentifier(identifier);
        // The same AlgorithmIdentifier goes into the TBS signature field and, through
        // constructCRL, into the outer structure, so the two always agree.
        this.tbsCRLGen.setSignature(this.sigAlg);
    }

    public void setThisUpdate(Date thisUpdate) {
        this.thisUpdate = thisUpdate;
        this.tbsCRLGen.setThisUpdate(new Time(thisUpdate));
    }
}
