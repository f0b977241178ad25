/*
 * Tests PKCS7EncryptedData for password-based and key-based content encryption. Each case builds
 * an EncryptedContentInfo and passes it through roundTrip, which writes it as ContentInfo DER and
 * parses it back. getContent then decrypts the result. In the password case, Bouncy Castle's JCE
 * PBE also decrypts the output using the salt and iteration count read from the written
 * parameters, which proves those are the values that were used. The key case checks the algorithm
 * OID given to each cipher and mode, and checks that an AES mechanism is refused.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.junit.Test;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import static org.junit.Assert.*;

public class PKCS7EncryptedDataTest {

    /**
     * 30 bytes, not a multiple of the 8-byte block, so padding is always needed.
     */
    private static final byte[] DATA = "salary list, March: 12 entries".getBytes();

    /** EncryptedData as it travels: ContentInfo DER, read back and turned into its EncryptedContentInfo. */
    private static EncryptedContentInfo roundTrip(PKCS7EncryptedData p7, EncryptedContentInfo eci) throws Exception {
        // Copies the three fields into an EncryptedData, wraps it as a ContentInfo and encodes it,
        // so that only what survives DER encoding is decrypted later.
        byte[] der = Parser.writeDERObj2Bytes(p7.generateEncryptedDataContent(
                new EncryptedData(eci.getContentType(), eci.getContentEncryptionAlgorithm(), eci.getEncryptedContent())));
        // Parses the DER, unwraps the EncryptedData and rebuilds an EncryptedContentInfo, which is
        // the type getContent takes.
        EncryptedData ed = p7.getEncryptedDataFromContent(ContentInfo.getInstance(Parser.writeBytes2DERObj(der)));
        return new EncryptedContentInfo(ed.getContentType(), ed.getEncryptionAlgorithm(), ed.getContent());
    }

    @Test
    public void passwordEncryptedDataRoundTripsAndCarriesItsSaltAndIterations() throws Exception {
        Session session = TestPKI.session();
        PKCS7EncryptedData p7 = new PKCS7EncryptedData(session);
        // The PBE key and the mechanism name the same algorithm; the same password later derives
        // the independent JCE key.
        JKey password = session.generatePBEKey(new Mechanism("PBEWithSHA1AndDES"), "s3cret".toCharArray());
        EncryptedContentInfo eci = roundTrip(p7, p7.generateEncryptedContentInfo(PKCS7EncryptedData.DATA,
                new Mechanism("PBEWithSHA1AndDES"), DATA, password));
        assertEquals(PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC, eci.getContentEncryptionAlgorithm().getObjectId());
        assertArrayEquals(DATA, p7.getContent(eci, password));

        // the salt and iteration count written out are the ones the content was encrypted with
        ASN1Sequence params = (ASN1Sequence) eci.getContentEncryptionAlgorithm().getParameters();
        // The BC provider is used directly, so this decryption does not depend on the toolkit's
        // session.
        Cipher jce = Cipher.getInstance("PBEWithSHA1AndDES", "BC");
        jce.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("PBEWithSHA1AndDES", "BC").generateSecret(new PBEKeySpec("s3cret".toCharArray())),
                new PBEParameterSpec(((DEROctetString) params.getObjectAt(0)).getOctets(),
                        ((DERInteger) params.getObjectAt(1)).getValue().intValue()));
        assertArrayEquals(DATA, jce.doFinal(eci.getEncryptedContent().getOctets()));

        // Both RC2 PBE variants are only required to round trip; their parameters are not
        // inspected.
        for (String rc2 : new String[]{"PBEWithSHA1AndRC2", "PBEWithMD5AndRC2"}) {
            JKey key = session.generatePBEKey(new Mechanism(rc2), "s3cret".toCharArray());
            assertArrayEquals(rc2, DATA, p7.getContent(roundTrip(p7, p7.generateEncryptedContentInfo(
                    PKCS7EncryptedData.DATA, new Mechanism(rc2), DATA, key)), key));
        }

        try {
            // A key from another password must raise PKIException with code 850618 instead of
            // returning any bytes.
            p7.getContent(eci, session.generatePBEKey(new Mechanism("PBEWithSHA1AndDES"), "wrong".toCharArray()));
            fail("a wrong password does not decrypt");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850618"));
        }
    }

    @Test
    public void keyEncryptedDataNamesItsCipher() throws Exception {
        Session session = TestPKI.session();
        PKCS7EncryptedData p7 = new PKCS7EncryptedData(session);
        // One 8-byte IV is used for both DESede and RC2, whose blocks are 8 bytes.
        CBCParam iv = new CBCParam();
        iv.setIv(new byte[]{8, 7, 6, 5, 4, 3, 2, 1});
        // 192 bits is a three-key triple DES key.
        JKey des3 = session.generateKey(new Mechanism("DESede"), 192);
        EncryptedContentInfo eci = roundTrip(p7, p7.generateEncryptedContentInfo(PKCS7EncryptedData.DATA,
                new Mechanism("DESede/CBC/PKCS7Padding", iv), DATA, des3));
        assertEquals(PKCSObjectIdentifiers.des3CBCEncryption, eci.getContentEncryptionAlgorithm().getObjectId());
        assertArrayEquals(DATA, p7.getContent(eci, des3));

        JKey rc2 = session.generateKey(new Mechanism("RC2"), 128);
        // RC2 in CBC mode is labelled rc2CBCEncryption; the next statement also decrypts it after
        // roundTrip.
        assertEquals(PKCSObjectIdentifiers.rc2CBCEncryption, p7.generateEncryptedContentInfo(PKCS7EncryptedData.DATA,
                new Mechanism("RC2/CBC/PKCS7Padding", iv), DATA, rc2).getContentEncryptionAlgorithm().getObjectId());
        assertArrayEquals(DATA, p7.getContent(roundTrip(p7, p7.generateEncryptedContentInfo(PKCS7EncryptedData.DATA,
                new Mechanism("RC2/CBC/PKCS7Padding", iv), DATA, rc2)), rc2));
        // RC2 in ECB mode, with no IV, is labelled rc2Encryption, which differs from the CBC OID.
        assertEquals(PKCSObjectIdentifiers.rc2Encryption, p7.generateEncryptedContentInfo(PKCS7EncryptedData.DATA,
                new Mechanism("RC2/ECB/PKCS7Padding"), DATA, rc2).getContentEncryptionAlgorithm().getObjectId());
        try {
            // An AES mechanism is expected to be refused with code 850610.
            p7.generateEncryptedContentInfo(PKCS7EncryptedData.DATA, new Mechanism("AES/ECB/PKCS7Padding"), DATA, rc2);
            fail("AES is not offered");
        } catch (PKIException e) {
            assertTrue(e.getMessage().startsWith("850610"));
        }
    }
}
