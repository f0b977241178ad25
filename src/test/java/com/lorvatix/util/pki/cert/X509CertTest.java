/*
 * Builds one RSA user certificate that carries most of the toolkit's extension encoders plus
 * several values made directly with Bouncy Castle. The tests check that X509Cert parses it from
 * DER, Base64, PEM and a split stream, read each extension back through its typed getter, and
 * check that parsed extensions re-encode to the stored bytes. Extensions without an X509Cert
 * getter are decoded from the raw extension value with Bouncy Castle or the toolkit's sequence
 * constructors. The certificate is made once in a @BeforeClass method and shared as DER bytes,
 * which no test modifies. Further tests cover unique identifiers and how some extension classes
 * encode their current state.
 */
package com.lorvatix.util.pki.cert;

import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.extension.*;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import static org.junit.Assert.*;

public class X509CertTest {

    private static final String ISSUER = "CN=Test Root,O=Test Bank,C=CN";
    private static final String SUBJECT = "CN=Zhang San,OU=Customers,O=Test Bank,C=CN";
    /**
     * getStringSerialNumber must return this exact hex text, upper case.
     */
    private static final BigInteger SERIAL = new BigInteger("1234567890ABCDEF", 16);
    private static final String OCSP = "1.3.6.1.5.5.7.48.1";
    private static final String NETSCAPE_CERT_TYPE = "2.16.840.1.113730.1.1";

    private static Session session;
    private static JKeyPair ca;
    private static JKeyPair user;
    /**
     * Signed certificate bytes that every test parses; set once in makeCertificate.
     */
    private static byte[] der;

    /** A user certificate whose extension values come from the toolkit's own encoders. */
    @BeforeClass
    public static void makeCertificate() throws Exception {
        session = TestPKI.session();
        ca = TestPKI.rsa(session);
        user = TestPKI.rsa(session);
        // The linked map keeps insertion order for the extensions passed to TestPKI.cert. critical
        // collects the OIDs to mark critical, which are only key usage and basic constraints.
        Map<String, byte[]> ext = new LinkedHashMap<String, byte[]>();
        Set<String> critical = new HashSet<String>();

        // Five alternative names are added in this order: DNS, URI, directory name and two other
        // names. readsEveryExtension checks them by index, so reordering breaks it.
        SubjectAltNameExt san = new SubjectAltNameExt();
        san.setName(SubjectAltNameExt.DNS_TYPE_NAME, "www.bank.example");
        san.setName(SubjectAltNameExt.URI_TYPE_NAME, "https://bank.example/u/1");
        san.setName(SubjectAltNameExt.DN_TYPE_NAME, "CN=Alias,O=Test Bank,C=CN");
        san.setOtherName("1.3.6.1.4.1.311.20.2.3", "zhangsan@bank.example");
        san.setOtherName("1.3.6.1.4.1.311.25.1", "00112233445566778899aabbccddeeff");
        put(ext, san);
        KeyUsageExt ku = new KeyUsageExt();
        ku.addKeyUsage(KeyUsageExt.DIGITAL_SIGNATURE);
        ku.addKeyUsage(KeyUsageExt.KEY_ENCIPHERMENT);
        // decipherOnly is the last key-usage bit, index 8 in the JDK's boolean array, which
        // parsesDerBase64AndPem checks.
        ku.addKeyUsage(KeyUsageExt.DECIPHER_ONLY);
        put(ext, ku);
        critical.add(ku.getOID());
        ExtendedKeyUsageExt eku = new ExtendedKeyUsageExt();
        eku.addExtendedKeyUsage(ExtendedKeyUsageExt.CLIENT_AUTH);
        eku.addExtendedKeyUsage(ExtendedKeyUsageExt.ENCRYPTED_FILE_SYSTEM);
        put(ext, eku);
        put(ext, new SubjectKeyIdentifierExt(user.getPublicKey()));
        AuthorityKeyIdentifierExt aki = new AuthorityKeyIdentifierExt(ca.getPublicKey());
        aki.setAuthorityCertIssuer("CN=Upper,O=Test Bank,C=CN");
        aki.setAuthorityCertSerialNumber(BigInteger.valueOf(7));
        put(ext, aki);
        NameConstraintsExt nc = new NameConstraintsExt();
        // The argument after the base value is read back as the maximum. null reads back as -1,
        // and the 5 given to the next call reads back as 5.
        nc.addPermitted(NameConstraintsExt.DNSNAME, "bank.example", null, 0);
        nc.addExcluded(NameConstraintsExt.IPADDRESS, "10.0.0.0/255.0.0.0", 5, 0);
        nc.addExcluded(NameConstraintsExt.RFC822NAME, "evil.example", null, 0);
        put(ext, nc);
        // Read back unchanged as requireExplicitPolicy 2 and inhibitPolicyMapping -1.
        put(ext, new PolicyConstraintsExt(2, -1));
        PolicyMappingsExt pm = new PolicyMappingsExt();
        pm.addPolicyMapping("1.2.156.1.1", "1.2.156.1.2");
        put(ext, pm);
        PolicyInformationExt pi = new PolicyInformationExt("1.2.156.9999.1");
        pi.addPolicyQualifierinfo("https://bank.example/cps");
        // This qualifier becomes a user notice. The organization and notice numbers 1 and 2 form
        // the notice reference, and the last string is the explicit text in the chosen
        // display-text type.
        pi.addPolicyQualifierinfo(DisplayText.CONTENT_TYPE_UTF8STRING, "Test Bank",
                new Vector<Integer>(Arrays.asList(1, 2)), "测试用");
        // The policy information is wrapped in a one-element sequence to form the extension value,
        // which reads back as a single policy.
        ext.put(X509Extensions.CertificatePolicies.getId(), new DERSequence(pi.getSeqPolicyInformation()).getDEREncoded());
        put(ext, new TaxationNumberExt("913100001234567890"));
        put(ext, new OrganizationCodeExt("12345678-9"));
        put(ext, new InsuranceNumberExt("310000198001010011"));
        put(ext, new ICRegistrationNumberExt("310000000123456"));
        // The three identity numbers are read back in this order: resident card, officer card,
        // passport.
        put(ext, new IdentifyCodeExt("110101199001011234", "军字第0012号", "E12345678"));
        SelfDefExtension sd = new SelfDefExtension();
        sd.setOID("1.2.156.9999.2");
        sd.setEncoding("UTF-8 String");
        sd.setExtensionValue("自定义值");
        put(ext, sd);
        // no toolkit builder: values made with Bouncy Castle
        ext.put(X509Extensions.BasicConstraints.getId(), new BasicConstraints(true, 0).getDEREncoded());
        critical.add(X509Extensions.BasicConstraints.getId());
        GeneralNames crlUri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "http://crl.bank.example/ca.crl"));
        ext.put(X509Extensions.CRLDistributionPoints.getId(), new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(crlUri), null, null)}).getDEREncoded());
        ext.put(X509Extensions.AuthorityInfoAccess.getId(), new AuthorityInformationAccess(new DERObjectIdentifier(OCSP),
                new GeneralName(GeneralName.uniformResourceIdentifier, "http://ocsp.bank.example")).getDEREncoded());
        ext.put(X509Extensions.IssuerAlternativeName.getId(),
                new GeneralNames(new GeneralName(GeneralName.rfc822Name, "ca@bank.example")).getDEREncoded());
        // no X509Cert reader: read back below through Bouncy Castle
        NetscapeCertTypeExt ns = new NetscapeCertTypeExt();
        ns.addCertType(NetscapeCertTypeExt.SSL_CLIENT);
        ns.addCertType(NetscapeCertTypeExt.SMIME);
        put(ext, ns);
        // Its encoded value is read back later as a DER NULL.
        put(ext, new OCSPNoCheckExtension());
        SubjectDirectoryAttributesExt sda = new SubjectDirectoryAttributesExt();
        sda.addSubjectDirectoryAttribute("2.5.4.20", "+86-21-0000", SubjectDirectoryAttributesExt.PRINTABLESTRING);
        put(ext, sda);
        SubjectInformationAccessExt sia = new SubjectInformationAccessExt();
        AccessDescriptionExt ad = new AccessDescriptionExt();
        ad.setAccessMethod("1.3.6.1.5.5.7.48.5");
        ad.setAccessLocation("http://repo.bank.example/");
        // The location type tells the encoder to write the location as a URI general name.
        ad.setAccessLocationType(SubjectInformationAccessExt.URI_TYPE_NAME);
        sia.addAccessDescription(ad);
        put(ext, sia);

        // TestPKI.cert signs with the CA private key, so the certificate verifies only under the
        // CA public key.
        der = TestPKI.cert(SUBJECT, SERIAL, user.getPublicKey(), ISSUER, ca.getPrivateKey(), ext, critical);
    }

    private static void put(Map<String, byte[]> ext, Extension e) throws Exception {
        // Keyed by OID: a later extension with the same OID replaces the earlier one.
        ext.put(e.getOID(), e.encode());
    }

    @Test
    public void parsesDerBase64AndPem() throws Exception {
        String b64 = new String(Base64.encode(der));
        StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE-----\r\n");
        // PEM body: the Base64 text is split into 64-character lines, each ended with CRLF.
        for (int i = 0; i < b64.length(); i += 64) {
            pem.append(b64, i, Math.min(b64.length(), i + 64)).append("\r\n");
        }
        pem.append("-----END CERTIFICATE-----");
        // Four inputs with the same certificate. The stream case gives only 100 bytes per read at
        // first, so the reader must keep reading until the structure is complete.
        X509Cert[] certs = {new X509Cert(der), new X509Cert(b64.getBytes()),
                new X509Cert(new ByteArrayInputStream(pem.toString().getBytes())),
                // a stream that has only part of the certificate available at first
                new X509Cert(new SequenceInputStream(new ByteArrayInputStream(der, 0, 100),
                        new ByteArrayInputStream(der, 100, der.length - 100)))};
        // Every input form must yield identical DER and identical field values.
        for (X509Cert cert : certs) {
            assertArrayEquals(der, cert.getEncoded());
            assertEquals(SUBJECT, cert.getSubject());
            assertEquals(ISSUER, cert.getIssuer());
            assertEquals(SERIAL, cert.getSerialNumber());
            assertEquals("1234567890ABCDEF", cert.getStringSerialNumber());
            assertEquals(TestPKI.NOT_BEFORE, cert.getNotBefore());
            assertEquals(TestPKI.NOT_AFTER, cert.getNotAfter());
            // The version is counted from 1, so a v3 certificate reports 3.
            assertEquals(3, cert.getVersion());
            assertEquals("RSA_Public", cert.getPublicKey().getKeyType());
            assertArrayEquals(user.getPublicKey().getKey(), cert.getPublicKey().getKey());
            assertEquals("SHA256withRSAEncryption", cert.getSignatureAlgName());
            assertEquals("1.2.840.113549.1.1.11", cert.getSignatureAlgOID());
            // This certificate has no issuer unique identifier, so the getter returns null.
            assertNull(cert.getIssuerUniqueId());
        }
        X509Cert cert = certs[0];
        // the toolkit's extension encodings also parse in the JDK's own certificate reader
        java.security.cert.X509Certificate jdk = Parser.convertX509Cert(cert);
        // All five alternative names, including both other names, survive the JDK's parser.
        assertEquals(5, jdk.getSubjectAlternativeNames().size());
        assertTrue(jdk.getKeyUsage()[8]);
        // For a CA certificate the JDK returns the path length, here 0; a non-CA certificate would
        // give -1.
        assertEquals(0, jdk.getBasicConstraints());
        // Verification succeeds only under the issuing CA's key and returns false under the
        // subject's own key.
        assertTrue(cert.verify(ca.getPublicKey(), session));
        assertFalse(cert.verify(user.getPublicKey(), session));
        try {
            // Bytes that are neither DER, Base64 nor PEM raise PKIException with this prefix.
            new X509Cert("not a certificate".getBytes());
            fail();
        } catch (com.lorvatix.util.pki.PKIException e) {
            assertTrue(e.getMessage().startsWith("850411"));
        }
    }

    @Test
    public void uniqueIdsAreReadFromTheirOwnFields() throws Exception {
        AlgorithmIdentifier alg = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.1.11"), DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new DERInteger(SERIAL));
        tbs.setSignature(alg);
        tbs.setIssuer(new X509Name(ISSUER));
        tbs.setSubject(new X509Name(SUBJECT));
        tbs.setStartDate(new Time(TestPKI.NOT_BEFORE));
        tbs.setEndDate(new Time(TestPKI.NOT_AFTER));
        tbs.setSubjectPublicKeyInfo(Parser.key2SPKI(user.getPublicKey()));
        // Unique identifiers are set to different bit strings, so a reader that confused the two
        // fields would fail.
        tbs.setIssuerUniqueID(new DERBitString(new byte[] {1, 2}));
        tbs.setSubjectUniqueID(new DERBitString(new byte[] {3}));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs.generateTBSCertificate());
        v.add(alg);
        // The certificate is never verified here, so its signature field only needs to parse.
        v.add(new DERBitString(new byte[] {0}));
        X509Cert cert = new X509Cert(new X509CertificateStructure(new DERSequence(v)));
        assertArrayEquals(new byte[] {1, 2}, cert.getIssuerUniqueId());
        assertArrayEquals(new byte[] {3}, cert.getSubjectUniqueId());
    }

    @Test
    public void readsEveryExtension() throws Exception {
        X509Cert cert = new X509Cert(der);

        SubjectAltNameExt san = cert.getSubjectAltName();
        assertEquals(5, san.getNameCount());
        assertEquals("www.bank.example", san.getName(0));
        // 6 is the URI general-name tag. The two other names report 100 and 101, in the order they
        // were added.
        assertEquals(6, san.getNameType(1));
        assertEquals("https://bank.example/u/1", san.getName(1));
        assertEquals("CN=Alias,O=Test Bank,C=CN", san.getName(2));
        assertEquals(100, san.getNameType(3));
        assertEquals("zhangsan@bank.example", san.getName(3));
        assertEquals(101, san.getNameType(4));
        assertEquals("00112233445566778899aabbccddeeff", san.getName(4));

        KeyUsageExt ku = cert.getKeyUsage();
        // Key usage reads back as critical because its OID was in the critical set; extended key
        // usage was not.
        assertTrue(ku.getCritical());
        assertTrue(ku.getKeyUsageByName("digitalSignature"));
        assertTrue(ku.getKeyUsageByName("keyEncipherment"));
        assertTrue(ku.getKeyUsageByName("decipherOnly"));
        assertFalse(ku.getKeyUsageByName("nonRepudiation"));
        assertFalse(ku.getKeyUsageByName("encipherOnly"));

        ExtendedKeyUsageExt eku = cert.getExtendedKeyUsage();
        assertFalse(eku.getCritical());
        assertEquals(2, eku.getExtendedKeyUsageCount());
        // Extended key usages come back in the order they were added.
        assertEquals("1.3.6.1.5.5.7.3.2", eku.getExtendedKeyUsage(0));
        assertEquals("1.3.6.1.4.1.311.10.3.4", eku.getExtendedKeyUsage(1));

        // TestPKI.keyId must derive key identifiers the same way the identifier encoders do.
        assertArrayEquals(TestPKI.keyId(user.getPublicKey()), cert.getSubjectKeyIdentifier().getSubKeyIdentifier());
        AuthorityKeyIdentifierExt aki = cert.getAuthorityKeyIdentifier();
        assertArrayEquals(TestPKI.keyId(ca.getPublicKey()), aki.getKeyIdentifier());
        assertEquals("CN=Upper,O=Test Bank,C=CN", aki.getAuthorityCertIssuer());
        assertEquals(BigInteger.valueOf(7), aki.getAuthorityCertSerialNumber());

        NameConstraintsExt nc = cert.getNameConstraints();
        assertEquals(1, nc.getPermittedCount());
        assertEquals("bank.example", nc.getPermittedForBase(0));
        assertEquals(NameConstraintsExt.DNSNAME, nc.getPermittedForBaseType(0));
        // The permitted DNS name was given a null maximum, which reads back as -1.
        assertEquals(-1, nc.getPermittedForMaxmum(0));
        assertEquals(2, nc.getExcludedCount());
        assertEquals("10.0.0.0/255.0.0.0", nc.getExcludedForBase(0));
        assertEquals(5, nc.getExcludedForMaxmum(0));
        assertEquals("evil.example", nc.getExcludedForBase(1));

        PolicyConstraintsExt pc = cert.getPolicyConstraints();
        assertEquals(2, pc.getRequireExplicitPolicy());
        assertEquals(-1, pc.getInhibitPolicyMapping());
        PolicyMappingsExt pm = cert.getPolicyMappings();
        assertEquals(1, pm.getPolicyMappingCount());
        assertEquals("1.2.156.1.1", pm.getIssuerDomainPolicy(0));
        assertEquals("1.2.156.1.2", pm.getSubjectDomainPolicy(0));

        CertificatePoliciesExt cp = cert.getCertificatePolicies();
        assertEquals(1, cp.getPolicyInformationCount());
        PolicyInformationExt pi = cp.getPolicyInformation(0);
        assertEquals("1.2.156.9999.1", pi.GetID());
        assertEquals(2, pi.GetPolicyQualifierInfoCout());
        // The first qualifier is the CPS URI as an IA5String; the second is a user notice
        // sequence, decoded with Bouncy Castle.
        assertEquals("https://bank.example/cps", ((DERIA5String) pi.GetPolicyQualifierInfo(0).getQualifier()).getString());
        UserNotice notice = new UserNotice((ASN1Sequence) pi.GetPolicyQualifierInfo(1).getQualifier());
        assertEquals("测试用", notice.getExplicitText().getString());
        assertEquals("Test Bank", notice.getNoticeRef().getOrganization().getString());

        assertEquals("913100001234567890", cert.getTaxationNumber().GetTaxationNumber());
        assertEquals("12345678-9", cert.getOrganizationCode().GetOrganizationCode());
        assertEquals("310000198001010011", cert.getInsuranceNumber().GetInsuranceNumber());
        assertEquals("310000000123456", cert.getICRegistrationNumber().GetICRegistationNumber());
        IdentifyCodeExt id = cert.getIdentifyCode();
        assertEquals("110101199001011234", id.getResidenterCardNumber());
        assertEquals("军字第0012号", id.getMilitaryOfficerCardNumber());
        assertEquals("E12345678", id.getPassportNumber());
        SelfDefExtension sd = cert.getSelfDefExtension("1.2.156.9999.2");
        assertEquals("1.2.156.9999.2", sd.getOID());
        assertEquals("自定义值", sd.getExtensionValue());
        // An OID with no matching extension in the certificate yields null.
        assertNull(cert.getSelfDefExtension("1.2.156.9999.3"));

        BasicConstraintsExt bc = cert.getBasicConstraints();
        assertTrue(bc.getCritical());
        assertTrue(bc.isCA());
        assertEquals(0, bc.getPathLenConstraint());
        assertArrayEquals(new String[] {"http://crl.bank.example/ca.crl"},
                cert.getCRLDistributionPoints().getDistributionPointNames());
        // The access-location type reports the same URI constant that SubjectInformationAccessExt
        // defines.
        AccessDescriptionExt[] aia = cert.getAuthorityInfoAccess().getAccessDescription();
        assertEquals(1, aia.length);
        assertEquals(OCSP, aia[0].getAccessMethod());
        assertEquals("http://ocsp.bank.example", aia[0].getAccessLocation());
        assertEquals(SubjectInformationAccessExt.URI_TYPE_NAME, aia[0].getAccessLocationType());
        assertEquals(X509Extensions.AuthorityInfoAccess.getId(), cert.getAuthorityInfoAccess().getOID());
        IssuerAlternativeNamesExt ian = cert.getIssuerAlternativeNames();
        // The issuer alternative name reports the rfc822 general-name tag.
        assertEquals(GeneralName.rfc822Name, ian.getNameType(0));
        assertEquals("ca@bank.example", ian.getName(0));
    }

    @Test
    public void parsedExtensionsEncodeToTheSameValue() throws Exception {
        X509Cert cert = new X509Cert(der);
        // Twelve parsed extensions are each re-encoded and compared with the raw value octets
        // stored under their OID.
        Extension[] parsed = {cert.getBasicConstraints(), cert.getCRLDistributionPoints(), cert.getAuthorityInfoAccess(),
                cert.getIssuerAlternativeNames(), cert.getCertificatePolicies(), cert.getAuthorityKeyIdentifier(),
                cert.getSubjectAltName(), cert.getPolicyConstraints(), cert.getExtendedKeyUsage(),
                cert.getSubjectKeyIdentifier(), cert.getPolicyMappings(), cert.getSelfDefExtension("1.2.156.9999.2")};
        for (Extension e : parsed) {
            // The OID is the assert message, so a failure names the extension that changed.
            assertArrayEquals(e.getOID(), value(cert, e.getOID()), e.encode());
        }
    }

    @Test
    public void extensionsWithoutReaderDecode() throws Exception {
        X509Cert cert = new X509Cert(der);
        DERBitString ns = DERBitString.getInstance(object(cert, NETSCAPE_CERT_TYPE));
        // The bit string's integer value is the OR of the two Netscape flags that were added.
        assertEquals(NetscapeCertType.sslClient | NetscapeCertType.smime, ns.intValue());
        assertEquals(DERNull.INSTANCE, object(cert, "1.3.6.1.5.5.7.48.1.5"));
        Attribute attr = Attribute.getInstance(
                new SubjectDirectoryAttributes((ASN1Sequence) object(cert, "2.5.29.9")).getAttributes().get(0));
        assertEquals("2.5.4.20", attr.getAttrType().getId());
        assertEquals("+86-21-0000", attr.getAttrValues().getObjectAt(0).toString());
        // The toolkit class decodes the raw sequence, and its getOID reports the
        // subject-information-access OID.
        SubjectInformationAccessExt sia = new SubjectInformationAccessExt((ASN1Sequence) object(cert, "1.3.6.1.5.5.7.1.11"));
        assertEquals("1.3.6.1.5.5.7.48.5", sia.getAccessDescription()[0].getAccessMethod());
        assertEquals("http://repo.bank.example/", sia.getAccessDescription()[0].getAccessLocation());
        assertEquals("1.3.6.1.5.5.7.1.11", sia.getOID());
        // The same value also parses as AuthorityInformationAccess because both extensions are a
        // sequence of access descriptions; the location carries the URI tag.
        AccessDescription ad = AuthorityInformationAccess.getInstance(object(cert, "1.3.6.1.5.5.7.1.11")).getAccessDescriptions()[0];
        assertEquals(GeneralName.uniformResourceIdentifier, ad.getAccessLocation().getTagNo());
    }

    @Test
    public void extensionsEncodeWhatTheyHold() throws Exception {
        KeyUsageExt ku = new KeyUsageExt();
        ku.addKeyUsage(KeyUsageExt.DIGITAL_SIGNATURE);
        ku.addKeyUsage(KeyUsageExt.KEY_CERT_SIGN);
        // The second encode must reflect the removed bit rather than reuse the first result, so
        // encoding follows the current key-usage set.
        ku.encode();
        ku.getKeyUsage().remove(KeyUsageExt.KEY_CERT_SIGN);
        KeyUsageExt kuRead = new KeyUsageExt((DERBitString) read(ku.encode()));
        assertTrue(kuRead.getKeyUsageByName(KeyUsageExt.DIGITAL_SIGNATURE));
        assertFalse(kuRead.getKeyUsageByName(KeyUsageExt.KEY_CERT_SIGN));

        NameConstraintsExt nc = new NameConstraintsExt();
        // With no excluded subtrees added, the encoding holds only the permitted part.
        nc.addPermitted(NameConstraintsExt.DNSNAME, "bank.example", null, null);
        ASN1Sequence ncSeq = (ASN1Sequence) read(nc.encode());
        assertEquals(1, ncSeq.size()); // no empty excluded subtrees
        assertEquals("bank.example", new NameConstraintsExt(ncSeq).getPermittedForBase(0));

        // a policy with its identifier only
        DERSequence policies = new DERSequence(new DERSequence(new DERObjectIdentifier("2.5.29.32.0")));
        // A policy with no qualifiers parses to a qualifier count of 0 and re-encodes to the input
        // bytes.
        CertificatePoliciesExt cp = new CertificatePoliciesExt(policies);
        assertEquals("2.5.29.32.0", cp.getPolicyInformation(0).GetID());
        assertEquals(0, cp.getPolicyInformation(0).GetPolicyQualifierInfoCout());
        assertArrayEquals(policies.getDEREncoded(), cp.encode());

        SubjectInformationAccessExt sia = new SubjectInformationAccessExt();
        AccessDescriptionExt ad = new AccessDescriptionExt();
        ad.setAccessMethod("1.3.6.1.5.5.7.48.5");
        // With the IP type, the dotted address text is read back unchanged after an encode and
        // parse.
        ad.setAccessLocation("192.168.10.1");
        ad.setAccessLocationType(SubjectInformationAccessExt.IPADDRESS_TYPE_NAME);
        sia.addAccessDescription(ad);
        SubjectInformationAccessExt siaRead = new SubjectInformationAccessExt((ASN1Sequence) read(sia.encode()));
        assertEquals("192.168.10.1", siaRead.getAccessDescription()[0].getAccessLocation());
    }

    /**
     * Returns the first ASN.1 object in the bytes.
     */
    private static DERObject read(byte[] der) throws Exception {
        return new ASN1InputStream(der).readObject();
    }

    /**
     * Raw octets of an extension value taken from the TBS certificate. A missing OID makes
     * getExtension return null, and the chained call then throws.
     */
    private static byte[] value(X509Cert cert, String oid) {
        return cert.getCertStructure().getTBSCertificate().getExtensions()
                .getExtension(new DERObjectIdentifier(oid)).getValue().getOctets();
    }

    /**
     * Parses an extension's raw value into its ASN.1 object.
     */
    private static DERObject object(X509Cert cert, String oid) throws Exception {
        return read(value(cert, oid));
    }
}
