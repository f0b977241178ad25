package com.lorvatix.util.pki.cipher;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;
import java.security.Security;

/**
 * 密码设备入口：初始化设备并打开会话。
 * JSOFT_LIB 为纯软件实现（JSoftLib，使用名为 "BC" 的 Bouncy Castle 提供者）；
 * JHARD_LIB 为硬件密码设备，本工具包中没有它的实现。
 */
public class JCrypto {

    public static final String JSOFT_LIB = "JSOFT_LIB";

    public static final String JHARD_LIB = "JHARD_LIB";

    private static JCrypto instance = null;

    private JCrypto() {
    }

    public static synchronized JCrypto getInstance() {
        if (instance == null) {
            instance = new JCrypto();
        }
        return instance;
    }

    /**
     * 初始化设备
     *
     * @param deviceName 设备名称 JSOFT_LIB 或 JHARD_LIB
     * @param param      设备参数，软件库不使用
     * @return 初始化成功返回true
     * @throws PKIException 设备不支持
     */
    public boolean initialize(String deviceName, Object param) throws PKIException {
        checkDevice(deviceName);
        // JSoftLib asks every JCE engine for provider "BC": it must be this Bouncy Castle. A
        // provider of that name from elsewhere (such as a platform's own repackaged copy) is
        // replaced.
        Provider provider = Security.getProvider("BC");
        if (provider == null || !BouncyCastleProvider.class.getName().equals(provider.getClass().getName())) {
            if (provider != null) {
                Security.removeProvider("BC");
            }
            Security.addProvider(new BouncyCastleProvider());
        }
        return true;
    }

    /**
     * 打开会话
     *
     * @param deviceName 设备名称
     * @return 会话
     * @throws PKIException 设备不支持
     */
    public Session openSession(String deviceName) throws PKIException {
        checkDevice(deviceName);
        return new JSoftLib();
    }

    private void checkDevice(String deviceName) throws PKIException {
        if (JHARD_LIB.equals(deviceName)) {
            throw new PKIException("850100", "不支持的密码设备 " + deviceName + ": 没有硬件密码设备的实现");
        }
        if (!JSOFT_LIB.equals(deviceName)) {
            throw new PKIException("850100", "不支持的密码设备 " + deviceName);
        }
    }
}
