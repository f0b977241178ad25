/*
 * Exercises SignatureUtil's PKCS#1 and PKCS#7 signing and verification over byte arrays, files and
 * precomputed hashes. Each PKCS#7 result is also checked with Bouncy Castle's CMS reader, so the
 * toolkit is not judged only by its own verifier. One CA key pair issues two signer certificates
 * once per class, and all tests share those keys, the Session and a class-wide temporary folder.
 * Several tests cover the state a SignatureUtil instance keeps after a verification: the signed
 * content, the signer certificates and a MAC-address attribute. The in-memory methods take and
 * return Base64, while the file signers write raw DER, which the tests encode before handing it to
 * Bouncy Castle.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.ini.MACAddressUtil;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import static org.junit.Assert.*;

public class SignatureUtilTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] DATA = "pay 100.00 CNY to 6222 0210 0000 1234".getBytes();
    private static final String SHA1_RSA = SignatureUtil.SHA1_RSA;

    private static Session session;
    private static JKeyPair user;
    private static JKeyPair second;
    private static X509Cert userCert;
    private static X509Cert secondCert;

    @BeforeClass
    public static void makeSigners() throws Exception {
        session = TestPKI.session();
        JKeyPair ca = TestPKI.rsa(session);
        user = TestPKI.rsa(session);
        second = TestPKI.rsa(session);
        userCert = TestPKI.issue("CN=Zhang San,O=Test Bank,C=CN", 11, user, ca);
        secondCert = TestPKI.issue("CN=Li Si,O=Test Bank,C=CN", 12, second, ca);
    }

    /** BC's own reader checks every signer of a Base64 PKCS#7 and returns how many there are. */
    private static int verifiedByBouncyCastle(byte[] p7Base64, byte[] detachedContent) throws Exception {
        // When detachedContent is null, the content must be inside the structure. Otherwise the
        // given bytes are supplied as the signed content, which is how detached and by-hash
        // signatures are checked.
        CMSSignedData sd = detachedContent == null ? new CMSSignedData(Base64.decode(p7Base64))
                : new CMSSignedData(new CMSProcessableByteArray(detachedContent), Base64.decode(p7Base64));
        int n = 0;
        // n advances only after a signer's body has run, so the return value counts signers that
        // all verified. A failing signer ends the method with an AssertionError instead of a lower
        // count.
        for (Iterator it = sd.getSignerInfos().getSigners().iterator(); it.hasNext(); n++) {
            SignerInformation signer = (SignerInformation) it.next();
            // Each signer's certificate is picked from those embedded in the message by matching
            // its signer identifier, so a signature whose certificate is not attached would fail
            // here.
            X509Certificate cert = (X509Certificate) sd.getCertificatesAndCRLs("Collection", "BC")
                    .getCertificates(signer.getSID()).iterator().next();
            assertTrue(signer.verify(cert, "BC"));
        }
        return n;
    }

    /** Flips one bit in the middle of the first occurrence of part in whole. */
    private static byte[] tamper(byte[] whole, byte[] part) {
        // The caller's array stays unchanged. The first match, scanning from the start, gets the
        // low bit of its middle byte flipped. For example, a 256-byte part found at offset 40
        // changes byte 168. If the part never occurs, the helper fails the test rather than return
        // an untouched copy.
        byte[] copy = whole.clone();
        for (int i = 0; i + part.length <= copy.length; i++) {
            if (java.util.Arrays.equals(part, java.util.Arrays.copyOfRange(copy, i, i + part.length))) {
                copy[i + part.length / 2] ^= 1;
                return copy;
            }
        }
        throw new AssertionError("part not found");
    }

    private static File file(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    private static String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void pkcs1SignsMessageAndHashAndRejectsTamperingOrWrongCertificate() throws Exception {
        SignatureUtil util = new SignatureUtil();
        byte[] signature = util.p1SignMessage(DATA, SHA1_RSA, user.getPrivateKey(), session);
        byte[] hash = util.hash(DATA, SignatureUtil.SHA1, session);
        // PKCS#1 v1.5 is deterministic: signing the SHA-1 value gives the same signature as the message
        assertArrayEquals(signature, util.p1SignByHash(hash, SHA1_RSA, user.getPrivateKey(), session));
        assertTrue(util.p1VerifySignMessage(DATA, signature, SHA1_RSA, userCert, session));
        assertTrue(util.p1VerifySignByHash(hash, signature, SHA1_RSA, userCert, session));

        byte[] changed = DATA.clone();
        changed[0] ^= 1;
        // Flipping one bit of the message makes both verify forms return false rather than throw.
        assertFalse(util.p1VerifySignMessage(changed, signature, SHA1_RSA, userCert, session));
        assertFalse(util.p1VerifySignByHash(util.hash(changed, SignatureUtil.SHA1, session), signature, SHA1_RSA,
                userCert, session));
        // With the other signer's certificate, message verification returns false, but by-hash
        // verification throws PKIException. Callers of the two methods must therefore handle
        // different outcomes for the same mismatch.
        assertFalse(util.p1VerifySignMessage(DATA, signature, SHA1_RSA, secondCert, session));
        try {
            util.p1VerifySignByHash(hash, signature, SHA1_RSA, secondCert, session);
            fail("the wrong public key does not unwrap the signature");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850201"));
        }
        // The SHA-256 variant is checked the same way. Its expected hash comes straight from
        // Session.digest and is then Base64-encoded.
        byte[] sha256 = util.p1SignMessage(DATA, SignatureUtil.SHA256_RSA, user.getPrivateKey(), session);
        assertTrue(util.p1VerifySignMessage(DATA, sha256, SignatureUtil.SHA256_RSA, userCert, session));
        assertTrue(util.p1VerifySignByHash(Base64.encode(session.digest(new Mechanism("SHA256"), DATA)), sha256,
                SignatureUtil.SHA256_RSA, userCert, session));
        assertFalse(util.p1VerifySignMessage(changed, sha256, SignatureUtil.SHA256_RSA, userCert, session));
    }

    @Test
    public void pkcs7MessagesAndFilesAreSignedWithSha256() throws Exception {
        // Passing true embeds the content in the PKCS#7, so the message verifies without separate
        // data.
        byte[] p7 = new SignatureUtil().p7SignMessage(true, DATA, SignatureUtil.SHA256_RSA, user.getPrivateKey(),
                new X509Cert[]{userCert}, session);
        assertTrue(new SignatureUtil().p7VerifySignMessage(p7, session));
        assertEquals(1, verifiedByBouncyCastle(p7, null));
        SignerInformation signer = (SignerInformation) new CMSSignedData(Base64.decode(p7)).getSignerInfos()
                .getSigners().iterator().next();
        // Reading the signer through Bouncy Castle confirms that SHA-256 is the recorded digest
        // algorithm, not only that the signature verifies.
        assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, signer.getDigestAlgOID());

        String src = file("sha256.txt", DATA).getPath();
        // p7SignFile writes raw DER, so the file is parsed below without Base64 decoding.
        // p7VerifySignFile writes the content it extracts to its first path argument.
        new SignatureUtil().p7SignFile(true, src, path("sha256.p7"), 16, SignatureUtil.SHA256_RSA,
                user.getPrivateKey(), userCert, session);
        assertTrue(new SignatureUtil().p7VerifySignFile(path("sha256-out.txt"), path("sha256.p7"), 16, session));
        signer = (SignerInformation) new CMSSignedData(Files.readAllBytes(new File(path("sha256.p7")).toPath()))
                .getSignerInfos().getSigners().iterator().next();
        assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, signer.getDigestAlgOID());
    }

    @Test
    public void signerCertificatesAreThoseOfTheLastVerification() throws Exception {
        // One verifier object handles both checks. Its signer certificate list must be replaced by
        // the second verification, not kept from the first.
        SignatureUtil verifier = new SignatureUtil();
        assertTrue(verifier.p7VerifySignMessage(new SignatureUtil().p7SignMessage(true, DATA, SHA1_RSA,
                user.getPrivateKey(), new X509Cert[]{userCert}, session), session));
        assertEquals(userCert.getSubject(), verifier.getSigerCert()[0].getSubject());

        String src = file("last.txt", DATA).getPath();
        new SignatureUtil().p7SignFile(true, src, path("last.p7"), 16, SHA1_RSA, second.getPrivateKey(), secondCert,
                session);
        assertTrue(verifier.p7VerifySignFile(path("last-out.txt"), path("last.p7"), 16, session));
        assertEquals(secondCert.getSubject(), verifier.getSigerCert()[0].getSubject());
    }

    @Test
    public void pkcs7AttachedDetachedAndByHashInMemory() throws Exception {
        X509Cert[] certs = {userCert};
        byte[] attached = new SignatureUtil().p7SignMessage(true, DATA, SHA1_RSA, user.getPrivateKey(), certs, session);
        SignatureUtil verifier = new SignatureUtil();
        assertTrue(verifier.p7VerifySignMessage(attached, session));
        // After verifying an attached message, the verifier holds the carried content and the
        // signer certificates. getSignedMAC is null because no MAC attribute was signed.
        assertArrayEquals(DATA, verifier.getSignedContent());
        assertEquals(userCert.getSubject(), verifier.getSigerCert()[0].getSubject());
        assertNull(verifier.getSignedMAC());
        assertEquals(1, verifiedByBouncyCastle(attached, null));

        // Passing false leaves the content out, so both verifiers must be given DATA separately.
        byte[] detached = new SignatureUtil().p7SignMessage(false, DATA, SHA1_RSA, user.getPrivateKey(), certs, session);
        assertTrue(new SignatureUtil().p7VerifySignMessageDetached(DATA, detached, session));
        assertEquals(1, verifiedByBouncyCastle(detached, DATA));
        byte[] changed = DATA.clone();
        changed[3] ^= 1;
        assertFalse(new SignatureUtil().p7VerifySignMessageDetached(changed, detached, session));

        byte[] hash = new SignatureUtil().hash(DATA, SignatureUtil.SHA1, session);
        byte[] byHash = new SignatureUtil().p7SignByHash(hash, SHA1_RSA, user.getPrivateKey(), certs, session);
        assertTrue(new SignatureUtil().p7VerifySignByHash(hash, byHash, session));
        // Bouncy Castle accepts the by-hash signature against DATA itself. This shows that the
        // structure signs the digest of the data, not the digest of its Base64 text.
        assertEquals(1, verifiedByBouncyCastle(byHash, DATA));
        assertFalse(new SignatureUtil().p7VerifySignByHash(new SignatureUtil().hash(changed, "SHA1", session), byHash,
                session));
    }

    @Test
    public void pkcs7MacAttributeIsSignedAndReadBack() throws Exception {
        byte[] p7 = new SignatureUtil().p7SignMessageWithMAC(false, DATA, SHA1_RSA, user.getPrivateKey(),
                new X509Cert[]{userCert}, session);
        SignatureUtil verifier = new SignatureUtil();
        assertTrue(verifier.p7VerifySignMessageDetached(DATA, p7, session));
        // The expected value is read on this machine at test time, so signing and verifying must
        // run on the same host for this assert to hold.
        assertEquals(MACAddressUtil.getMacAddress(), verifier.getSignedMAC());
        assertEquals(1, verifiedByBouncyCastle(p7, DATA));
    }

    @Test
    public void pkcs7ResignAddsSecondSignerAndTamperedSecondSignatureFails() throws Exception {
        SignatureUtil util = new SignatureUtil();
        byte[] first = util.p7SignMessage(true, DATA, SHA1_RSA, user.getPrivateKey(), new X509Cert[]{userCert}, session);
        // Re-signing takes the finished message and adds the second signer to it. The verifier
        // then reports two certificates, and Bouncy Castle checks both signatures.
        byte[] both = util.p7ReSignMessage(first, SHA1_RSA, second.getPrivateKey(), new X509Cert[]{secondCert}, session);
        SignatureUtil verifier = new SignatureUtil();
        assertTrue(verifier.p7VerifySignMessage(both, session));
        assertEquals(2, verifier.getSigerCert().length);
        assertEquals(2, verifiedByBouncyCastle(both, null));

        byte[] detached = util.p7SignMessage(false, DATA, SHA1_RSA, user.getPrivateKey(), new X509Cert[]{userCert},
                session);
        // The detached form needs the original content again because the message does not carry
        // it.
        byte[] bothDetached = util.p7ReSignMessageDetached(DATA, detached, SHA1_RSA, second.getPrivateKey(),
                new X509Cert[]{secondCert}, session);
        assertEquals(2, verifiedByBouncyCastle(bothDetached, DATA));
        assertTrue(new SignatureUtil().p7VerifySignMessageDetached(DATA, bothDetached, session));

        byte[] hash = util.hash(DATA, SignatureUtil.SHA1, session);
        // For by-hash re-signing, the first signature is made inline from the same Base64 hash.
        byte[] byHash = util.p7ReSignByHash(hash, util.p7SignByHash(hash, SHA1_RSA, user.getPrivateKey(),
                new X509Cert[]{userCert}, session), SHA1_RSA, second.getPrivateKey(), new X509Cert[]{secondCert}, session);
        assertEquals(2, verifiedByBouncyCastle(byHash, DATA));

        // a broken signature fails the whole verification, whichever signer it belongs to
        byte[] der = Base64.decode(both);
        // Each pass corrupts one signer's signature bytes in a fresh copy of the DER, then
        // re-encodes it to Base64 for the toolkit.
        for (Iterator it = new CMSSignedData(der).getSignerInfos().getSigners().iterator(); it.hasNext();) {
            byte[] broken = tamper(der, ((SignerInformation) it.next()).getSignature());
            assertFalse(new SignatureUtil().p7VerifySignMessage(Base64.encode(broken), session));
        }
    }

    @Test
    public void pkcs7FilesAttachedAndDetached() throws Exception {
        String src = file("contract.txt", DATA).getPath();
        SignatureUtil util = new SignatureUtil();
        util.p7SignFile(true, src, path("attached.p7"), 16, SHA1_RSA, user.getPrivateKey(), userCert, session);
        SignatureUtil verifier = new SignatureUtil();
        assertTrue(verifier.p7VerifySignFile(path("out.txt"), path("attached.p7"), 16, session));
        assertArrayEquals(DATA, Files.readAllBytes(new File(path("out.txt")).toPath()));
        assertEquals(userCert.getSubject(), verifier.getSigerCert()[0].getSubject());
        assertNull(verifier.getSignedMAC());
        assertEquals(1, verifiedByBouncyCastle(Base64.encode(Files.readAllBytes(new File(path("attached.p7")).toPath())),
                null));

        util.p7SignFile(false, src, path("detached.p7"), 16, SHA1_RSA, user.getPrivateKey(), userCert, session);
        assertTrue(new SignatureUtil().p7VerifySignFileDetached(src, path("detached.p7"), 16, session));
        // p7SignFileDetachedOutMsg returns the signature in memory rather than writing a file. The
        // result is Base64, since it is later handed to verifiedByBouncyCastle without encoding.
        byte[] msg = util.p7SignFileDetachedOutMsg(src, 16, SHA1_RSA, user.getPrivateKey(), userCert, session);
        assertTrue(new SignatureUtil().p7VerifySignFileDetachedOutMsg(src, msg, 16, session));
        // the toolkit's message verifier reads the file signature too
        assertTrue(new SignatureUtil().p7VerifySignMessageDetached(DATA, msg, session));

        String changed = file("changed.txt", "pay 900.00 CNY to 6222 0210 0000 1234".getBytes()).getPath();
        try {
            // For a changed file, this verifier throws, whereas p7VerifySignMessageDetached
            // returns false for changed data. The message must carry the expected prefix and
            // mention the digest.
            new SignatureUtil().p7VerifySignFileDetached(changed, path("detached.p7"), 16, session);
            fail("changed content does not match the signed digest");
        } catch (PKIException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("850914") && e.getMessage().contains("digest"));
        }
    }

    @Test
    public void pkcs7FilesWithMacAttribute() throws Exception {
        String src = file("mac.txt", DATA).getPath();
        String mac = MACAddressUtil.getMacAddress();
        SignatureUtil util = new SignatureUtil();
        util.p7SignFileWithMAC(true, src, path("mac.p7"), 16, SHA1_RSA, user.getPrivateKey(), userCert, session);
        SignatureUtil verifier = new SignatureUtil();
        assertTrue(verifier.p7VerifySignFile(path("mac-out.txt"), path("mac.p7"), 16, session));
        // The MAC attribute is read back from a file signature as well as from a message.
        assertEquals(mac, verifier.getSignedMAC());

        byte[] msg = util.p7SignFileDetachedOutMsgWithMAC(src, 16, SHA1_RSA, user.getPrivateKey(), userCert, session);
        verifier = new SignatureUtil();
        assertTrue(verifier.p7VerifySignFileDetachedOutMsg(src, msg, 16, session));
        assertEquals(mac, verifier.getSignedMAC());
    }

    @Test
    public void pkcs7FilesResignKeepsFirstSigner() throws Exception {
        String src = file("resign.txt", DATA).getPath();
        SignatureUtil util = new SignatureUtil();
        util.p7SignFile(true, src, path("one.p7"), 16, SHA1_RSA, user.getPrivateKey(), userCert, session);
        // p7ReSignFile reads the one-signer file and writes a new file that holds the content and
        // both signatures.
        util.p7ReSignFile(path("one.p7"), path("two.p7"), 16, SHA1_RSA, second.getPrivateKey(), secondCert, session);
        SignatureUtil verifier = new SignatureUtil();
        assertTrue(verifier.p7VerifySignFile(path("two-out.txt"), path("two.p7"), 16, session));
        assertEquals(2, verifier.getSigerCert().length);
        assertArrayEquals(DATA, Files.readAllBytes(new File(path("two-out.txt")).toPath()));

        util.p7SignFile(false, src, path("one-d.p7"), 16, SHA1_RSA, user.getPrivateKey(), userCert, session);
        // The detached file re-signer needs the source file again, since neither signature file
        // holds the content.
        util.p7ReSignFileDetached(src, path("one-d.p7"), path("two-d.p7"), 16, SHA1_RSA, second.getPrivateKey(),
                secondCert, session);
        assertTrue(new SignatureUtil().p7VerifySignFileDetached(src, path("two-d.p7"), 16, session));
        assertEquals(2, verifiedByBouncyCastle(Base64.encode(Files.readAllBytes(new File(path("two-d.p7")).toPath())),
                DATA));

        byte[] msg = util.p7SignFileDetachedOutMsg(src, 16, SHA1_RSA, user.getPrivateKey(), userCert, session);
        // The message form of re-signing takes and returns Base64 bytes, with the content read
        // from src.
        byte[] two = util.p7ReSignFileDetachedOutMsg(src, msg, 16, SHA1_RSA, second.getPrivateKey(), secondCert,
                session);
        assertTrue(new SignatureUtil().p7VerifySignFileDetachedOutMsg(src, two, 16, session));
        assertEquals(2, verifiedByBouncyCastle(two, DATA));
    }

    @Test
    public void timestampTokenIsVerifiedAndItsSigningTimeRead() throws Exception {
        // A fixed instant keeps the expected time string reproducible.
        Date when = new Date(1714564800000L); // 2024-05-01T12:00:00Z
        Hashtable attrs = new Hashtable();
        // The signing time goes in as a signed attribute. getTimeFromTimeStamp is expected to
        // return exactly this value.
        attrs.put(CMSAttributes.signingTime, new Attribute(CMSAttributes.signingTime, new DERSet(new Time(when))));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSigner(Parser.convertPrivateKey(user.getPrivateKey()), Parser.convertX509Cert(userCert),
                CMSSignedDataGenerator.DIGEST_SHA1, new AttributeTable(attrs), null);
        gen.addCertificatesAndCRLs(java.security.cert.CertStore.getInstance("Collection",
                new java.security.cert.CollectionCertStoreParameters(
                        java.util.Collections.singletonList(Parser.convertX509Cert(userCert))), "BC"));
        // The content type is the TSTInfo identifier, but the content is only the DER of an
        // arbitrary identifier. Verification and the time read must therefore succeed without a
        // TSTInfo body to parse.
        byte[] token = gen.generate(PKCSObjectIdentifiers.id_ct_TSTInfo.getId(),
                new CMSProcessableByteArray(new DERObjectIdentifier("1.2.3.4").getEncoded()), true, "BC").getEncoded();

        SignatureUtil util = new SignatureUtil();
        assertTrue(util.verifyTimeStamp(Base64.encode(token), session));
        assertEquals(userCert.getSubject(), util.getSigerCert()[0].getSubject());
        // The expected string is formatted in the test JVM's default time zone with this pattern.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when), util.getTimeFromTimeStamp(Base64.encode(token)));

        SignerInformation signer = (SignerInformation) new CMSSignedData(token).getSignerInfos().getSigners()
                .iterator().next();
        // A bit flipped inside the signer's signature must make verifyTimeStamp return false
        // rather than throw.
        assertFalse(new SignatureUtil().verifyTimeStamp(Base64.encode(tamper(token, signer.getSignature())), session));
    }
}
