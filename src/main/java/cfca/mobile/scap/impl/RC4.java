/*
 * Wraps a Bouncy Castle RC4 engine: engineInitEncrypt must key it before engineUpdate runs, and
 * each engineUpdate continues the keystream from where the previous call stopped.
 */
package cfca.mobile.scap.impl;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * RC4流密码(Bouncy Castle的RC4Engine), used to decrypt the PIN.
 */
class RC4 {
    private final RC4Engine engine = new RC4Engine();

    void engineInitEncrypt(byte[] key) {
        engine.init(true, new KeyParameter(key));
    }

    void engineUpdate(byte[] in, int inOff, int len, byte[] out, int outOff) {
        engine.processBytes(in, inOff, len, out, outOff);
    }
}
