/*
 * Checks Parser's key conversions: software EC keys on prime256v1 into the device layout, an EC
 * key pair from the session through sign and verify, and an RSA private key from PKCS#8 to the raw
 * device form and back.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.util.Arrays;

import static org.junit.Assert.*;

public class ParserTest {

    /** The device layout: an 8-byte header, then the key bytes at fixed offsets. */
    @Test
    public void softEcKeysConvertToTheDeviceLayout() throws Exception {
        TestPKI.session(); // registers BC
        ECNamedCurveParameterSpec p256 = ECNamedCurveTable.getParameterSpec("prime256v1");
        KeyFactory kf = KeyFactory.getInstance("EC", "BC");
        // a private value whose top byte is zero, as about one key in 256 has
        BigInteger d = new BigInteger("00ff" + "11".repeat(30), 16);
        byte[] priv = Parser.softKey2HardKey("ECDES_Private",
                kf.generatePrivate(new ECPrivateKeySpec(d, p256)).getEncoded());
        // 8 header bytes plus 32 key bytes gives 40.
        assertEquals(40, priv.length);
        assertEquals(d, new BigInteger(1, Arrays.copyOfRange(priv, 8, 40)));

        // The matching public point is d times the generator.
        org.bouncycastle.math.ec.ECPoint q = p256.getG().multiply(d);
        byte[] pub = Parser.softKey2HardKey("ECDES_Public",
                kf.generatePublic(new ECPublicKeySpec(q, p256)).getEncoded());
        assertEquals(q.getX().toBigInteger(), new BigInteger(1, Arrays.copyOfRange(pub, 8, 40)));
        // X sits at 8 to 40 and Y 64 bytes later at 72 to 104; both coordinates are read as
        // unsigned.
        assertEquals(q.getY().toBigInteger(), new BigInteger(1, Arrays.copyOfRange(pub, 72, 104)));
    }

    @Test
    public void ecKeysConvertForSigning() throws Exception {
        Session session = TestPKI.session();
        JKeyPair pair = session.generateKeyPair(new Mechanism("EC"), 256);
        byte[] data = "transfer 100.00 CNY".getBytes("UTF-8");
        Mechanism mech = new Mechanism("SHA256withECDSA");
        // A signature made with the private key must verify with the public key under
        // SHA256withECDSA.
        assertTrue(session.verifySign(mech, pair.getPublicKey(), data, session.sign(mech, pair.getPrivateKey(), data)));
    }

    @Test
    public void rawDevicePrivateKeyIsWrappedIntoPkcs8() throws Exception {
        JKeyPair pair = TestPKI.rsa(TestPKI.session());
        byte[] pkcs8 = pair.getPrivateKey().getKey();
        byte[] raw = Parser.softKey2HardKey("RSA_Private", pkcs8);
        // Converting back must rebuild the original PKCS#8 encoding byte for byte.
        assertArrayEquals(pkcs8, Parser.writeDERObj2Bytes(Parser.hardPriKey2PKCS8(new Mechanism("RSA"), raw)));
    }
}
