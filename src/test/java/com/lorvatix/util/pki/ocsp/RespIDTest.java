/*
 * Tests RespID in both forms: built from a public key it holds that key's identifier and no name,
 * and built from a string it holds only the name. Equality is by value, and encoding to a
 * ResponderID and decoding again must keep both equality and hash code.
 */
package com.lorvatix.util.pki.ocsp;

import com.lorvatix.util.pki.TestPKI;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.junit.Test;

import static org.junit.Assert.*;

public class RespIDTest {

    @Test
    public void responderIdByKeyAndByName() throws Exception {
        Session session = TestPKI.session();
        JKeyPair pair = TestPKI.rsa(session);

        RespID byKey = new RespID(pair.getPublicKey());
        assertArrayEquals(TestPKI.keyId(pair.getPublicKey()), byKey.getIDByKey());
        assertNull(byKey.getIDByName());
        // Two ids built from the same key are equal. One from a different pair's key is not.
        assertEquals(byKey, new RespID(pair.getPublicKey()));
        assertFalse(byKey.equals(new RespID(TestPKI.rsa(session).getPublicKey())));

        RespID byName = new RespID("CN=OCSP Responder,O=Test Bank,C=CN");
        assertEquals("CN=OCSP Responder,O=Test Bank,C=CN", byName.getIDByName());
        assertNull(byName.getIDByKey());

        // both forms survive encoding as a ResponderID CHOICE
        for (RespID id : new RespID[] {byKey, byName}) {
            // The decoded id must match the original in both equals and hashCode, so it can be
            // used as a map key.
            byte[] der = id.toASN1Object().getDEREncoded();
            RespID decoded = new RespID(ResponderID.getInstance(new ASN1InputStream(der).readObject()));
            assertEquals(id, decoded);
            assertEquals(id.hashCode(), decoded.hashCode());
        }
    }
}
