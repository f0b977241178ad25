/*
 * Loads PKI settings once, when the class is first used, from pkibase.ini in the working directory
 * or its config subdirectory, and then from the PKCS#11 properties file that the INI names. Global
 * flags come from the PKIBASE section, while device keys come from the section whose name is the
 * DeviceID value, so one INI can hold several devices and select one. All results sit in static
 * fields that the getters only read, and nothing reloads them. Most INI getters throw PKIException
 * "8599" when no INI was found, and the PKCS#11 getters throw it when the named properties file is
 * missing.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.ini.ProFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PKIBaseConfig {
    /**
     * Section that holds the device-independent flags and the DeviceID key; every other INI key is
     * read from the section that DeviceID names.
     */
    private static final String     PKIBASE                 = "PKIBASE";                // INI文件段名.
    private static final String     VERIFY_P10              = "VerifyP10Signature";     // 标识是否验证P10签名.
    private static final String     REVERSE_DN              = "ReverseDN";              // 标识是否将DN值反转输出.
    private static final String     DEVICE_ID               = "DeviceID";               // 设备名称.
    private static final String     JNI_LIB_FILE            = "JNILibFile";             // 硬件JNI文件路径或名称.
    private static final String     P11_LIB_FILE            = "P11LibFile";             // 硬件PKCS11文件路径或名称.
    private static final String     P11_CONFIG_FILE         = "P11ConfigFile";          // PKCS11配置文件路径.
    private static final String     MASTERKEY_ENC           = "MasterKeyEnc";           // 导出软密匙标识.
    private static final String     MASTERKEY_TYPE          = "MasterKeyType";          // 保护导出软密匙的硬密匙算法类型.
    private static final String     MASTERKEY_VALUE         = "MasterKeyValue";         // 保护导出软密匙的硬密匙索引.
    private static final String     NOEXPORT_RSA_KEYTYPE    = "NoExportRSAKeyType";     // 不可导出RSA密匙算法类型.
    private static final String     NOEXPORT_RSA_KEYVALUE   = "NoExportRSAKeyValue";    // 不可导出RSA密匙别名.
    private static final String     NOEXPORT_RSA_PUBKEYVALUE   = "NoExportRSAPubKeyValue";    // 不可导出RSA签名密钥对ID.
    private static final String     NOEXPORT_RSA_PRVKEYVALUE   = "NoExportRSAPriKeyValue";    // 不可导出RSA加密密钥对ID.
    private static final String     NOEXPORT_ECC_PUBKEYVALUE   = "NoExportECCPubKeyValue";    // 不可导出ECC签名密钥对ID.
    private static final String     NOEXPORT_ECC_PRVKEYVALUE   = "NoExportECCPriKeyValue";    // 不可导出ECC加密密钥对ID.
    private static final String     P11_PASSWORD            = "P11Password";            // 不可导出RSA密匙别名密码.
    private static final String     ISNOTENCEXP             = "IsNotEncExp";            // 标识是否对由PKCS11 Provider生成的PKCS#7加密数据进行特殊处理.
    private static final String     ISNOTEXPORTGENKEY       = "IsNotExportGenKey";      // 标识是否对由PKCS11 Provider系统生成的密钥不进行导出.
    /**
     * This key and the three after it are read with java.util.Properties from the file named by
     * P11ConfigFile, not from the INI.
     */
    private static final String     P11_CFG_NAME            = "name";                   // PKCS11 Provider别名.
    private static final String     P11_CFG_LIBRARY         = "library";                // PKCS11文件路径或名称.
    private static final String     P11_CFG_DESCRIPTION     = "description";            // PKCS11 Provider描述.
    private static final String     P11_CFG_SLOTLISTINDEX   = "slotListIndex";          // 指定启用硬件密码设备在Slot列表中的索引号.
    private static final String     CERT_ZH_ENCODE          = "X509CertZHEncode";       // 标识是否将证书中的中文编码成UTF8String.

    /**
     * verifyP10Signature, reverseDN and useUTF8String keep these defaults unless the INI overrides
     * them, and useUTF8String is cleared by any INI value other than UTF8String.
     */
    private static boolean              verifyP10Signature      = false;
    private static boolean              reverseDN               = true;
    private static boolean              useUTF8String           = true;
    /**
     * Default device section name; the DeviceID value replaces it whenever the INI is present, and
     * getJniUse returns it even without an INI.
     */
    private static String               deviceID                = "Device1";
    private static String               jniLibFile              = null;
    private static String               p11File                 = null;
    private static String               p11Config               = null;
    private static String               masterKeyEnc            = null;
    private static String               masterKeyType           = null;
    private static String               masterKeyValue          = null;
    private static String               noExportRSAKeyType      = null;
    private static String               noExportRSAPubKeyValue  = null;
    private static String               noExportRSAPriKeyValue  = null;
    private static String               noExportECCPubKeyValue  = null;
    private static String               noExportECCPriKeyValue  = null;
    private static String               noExportRSAKeyValue     = null;
    private static String               p11Password             = null;
    private static String               p11ProviderName         = null;
    private static String               p11Description          = null;
    private static String               p11SlotListIndex        = null;
    /**
     * Starts empty rather than null and keeps that value if reading the PKCS#11 properties file
     * fails with an IOException.
     */
    private static String               p11Library              = "";
    private static String               p11IsNotEncExp          = null;
    private static String               p11IsNotExportGenKey    = null;
    /**
     * Cleared by the static block when neither INI location holds a file; once it is false, most
     * getters throw PKIException 8599.
     */
    private static boolean              iniExists               = true;
    /**
     * Cleared only after the INI was read and its P11ConfigFile path does not exist; without an
     * INI it stays true, so the PKCS#11 getters return their unset values instead of throwing.
     */
    private static boolean              p11ConfigExists         = true;

    static {
        // 1. 判断是否存在INI文件.
        boolean hasPKIBaseInIndir = new File("./pkibase.ini").exists();
        // The working directory is checked first; the config subdirectory is used only when
        // ./pkibase.ini is absent.
        if (!hasPKIBaseInIndir && !new File("./config/pkibase.ini").exists())  {
            iniExists = false;
        }

        // 2. 存在INI文件则执行.
        if (iniExists) {
            // 2.1. 加载INI文件内容.
            ProFile profile = new ProFile();
            if (hasPKIBaseInIndir) {
                profile.load("./pkibase.ini");
            } else {
                profile.load("./config/pkibase.ini");
            }

            // 2.2. 判断是否验证P10签名.
            String input = profile.getValue(PKIBASE, VERIFY_P10);
            // Only a case-insensitive true enables P10 signature checks; any other value leaves
            // the default false.
            if (input.equalsIgnoreCase("true")) {
                verifyP10Signature = true;
            }

            // 2.3. 判断是否将DN值反转输出.
            input = profile.getValue(PKIBASE, REVERSE_DN);
            // Reversal stays on for every value except a case-insensitive false.
            if (input.equalsIgnoreCase("false")) {
                reverseDN = false;
            }

            // 2.4. 判断是否将中文字符串编码成UTF8String.
            input = profile.getValue(PKIBASE, CERT_ZH_ENCODE);
            // Unlike the two flags above, this one turns off for any value other than UTF8String
            // (ignoring case), so an INI with a different setting disables it.
            if (!input.equalsIgnoreCase("UTF8String")) {
                useUTF8String = false;
            }

            // The DeviceID value becomes the section name for every device key that follows; for
            // example, DeviceID=Device2 makes JNILibFile be read from section Device2.
            deviceID = profile.getValue(PKIBASE, DEVICE_ID);
            jniLibFile = profile.getValue(deviceID, JNI_LIB_FILE);
            if (jniLibFile != null) {
                jniLibFile.replaceAll("\\\\\\\\", "/");
            }

            p11File = profile.getValue(deviceID, P11_LIB_FILE);
            if (p11File != null) {
                p11File.replaceAll("\\\\\\\\", "/");
            }

            // P11ConfigFile names a properties file that is read further down; the remaining keys
            // are stored as raw strings for the getters.
            p11Config = profile.getValue(deviceID, P11_CONFIG_FILE);
            masterKeyEnc = profile.getValue(deviceID, MASTERKEY_ENC);
            masterKeyType = profile.getValue(deviceID, MASTERKEY_TYPE);
            masterKeyValue = profile.getValue(deviceID, MASTERKEY_VALUE);
            noExportRSAKeyType = profile.getValue(deviceID, NOEXPORT_RSA_KEYTYPE);
            noExportRSAPubKeyValue = profile.getValue(deviceID, NOEXPORT_RSA_PUBKEYVALUE);
            noExportRSAPriKeyValue = profile.getValue(deviceID, NOEXPORT_RSA_PRVKEYVALUE);
            noExportECCPubKeyValue = profile.getValue(deviceID, NOEXPORT_ECC_PUBKEYVALUE);
            noExportECCPriKeyValue = profile.getValue(deviceID, NOEXPORT_ECC_PRVKEYVALUE);
            noExportRSAKeyValue = profile.getValue(deviceID, NOEXPORT_RSA_KEYVALUE);
            p11Password = profile.getValue(deviceID, P11_PASSWORD);
            p11IsNotEncExp = profile.getValue(deviceID, ISNOTENCEXP);
            p11IsNotExportGenKey = profile.getValue(deviceID, ISNOTEXPORTGENKEY);

            // 2.5. 若存在P11配置文件则执行.
            if (!(new File(p11Config).exists())) {
                p11ConfigExists = false;
            }

            // A relative P11ConfigFile path resolves against the working directory. Provider keys
            // are loaded only when the file exists, and an IOException while reading is swallowed,
            // which leaves every provider field as initialised.
            if (p11ConfigExists) {
                Properties p11Prop = new Properties();
                try {
                    p11Prop.load(new FileInputStream(p11Config));
                    p11ProviderName = p11Prop.getProperty(P11_CFG_NAME);
                    p11Library = p11Prop.getProperty(P11_CFG_LIBRARY);
                    p11Description = p11Prop.getProperty(P11_CFG_DESCRIPTION);
                    p11SlotListIndex = p11Prop.getProperty(P11_CFG_SLOTLISTINDEX);
                    if (p11Library != null) {
                        p11Library.replaceAll("\\\\\\\\\\\\", "/");
                    }
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Returns the JNI library path from the device section, following the pattern most getters
     * share: return the stored value while iniExists holds, else throw PKIException with code
     * 8599.
     */
    public static String getJniLibFile() throws PKIException {
        if (iniExists) {
            return jniLibFile;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    /**
     * Returns the selected device section name without checking iniExists, so it yields Device1
     * when no INI was found.
     */
    public static String getJniUse() {
        return deviceID;
    }

    public static String getMasterKeyEnc() throws PKIException {
        if (iniExists) {
            return masterKeyEnc;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getMasterKeyType() throws PKIException {
        if (iniExists) {
            return masterKeyType;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getMasterKeyValue() throws PKIException {
        if (iniExists) {
            return masterKeyValue;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getNoExportECCPriKeyValue() throws PKIException {
        if (iniExists) {
            return noExportECCPriKeyValue;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getNoExportECCPubKeyValue() throws PKIException {
        if (iniExists) {
            return noExportECCPubKeyValue;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    /**
     * Builds a key alias by appending the index to NoExportRSAKeyValue; for example, alias RSAKey
     * with keyIndex 3 gives RSAKey3.
     */
    public static String getNoExportRSAKey(int keyIndex) throws PKIException {
        if (iniExists) {
            return noExportRSAKeyValue + keyIndex;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getNoExportRSAKeyType() throws PKIException {
        if (iniExists) {
            return noExportRSAKeyType;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getNoExportRSAKeyValue() throws PKIException {
        if (iniExists) {
            return noExportRSAKeyValue;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getNoExportRSAPriKeyValue() throws PKIException {
        if (iniExists) {
            return noExportRSAPriKeyValue;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getNoExportRSAPubKeyValue() throws PKIException {
        if (iniExists) {
            return noExportRSAPubKeyValue;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getP11Config() throws PKIException {
        if (iniExists) {
            return p11Config;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    /**
     * Guards on p11ConfigExists only, so the exception names the P11ConfigFile path rather than
     * the INI.
     */
    public static String getP11Description() throws PKIException {
        if (p11ConfigExists) {
            return p11Description;
        } else {
            throw new PKIException("8599", "couldn't find '" + p11Config + "' file");
        }
    }

    public static String getP11File() throws PKIException {
        if (iniExists) {
            return p11File;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getP11IsNotEncExp() throws PKIException {
        if (iniExists) {
            return p11IsNotEncExp;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getP11IsNotExportGenKey() throws PKIException {
        if (iniExists) {
            return p11IsNotExportGenKey;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static String getP11Library() throws PKIException {
        if (p11ConfigExists) {
            return p11Library;
        } else {
            throw new PKIException("8599", "couldn't find '" + p11Config + "' file");
        }
    }

    public static String getP11Password() throws PKIException {
        if (iniExists) {
            return p11Password;
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    /**
     * Prefixes the configured name with SunPKCS11-, the form the JDK SunPKCS11 provider uses for
     * its registered name; for example, name=HSM gives SunPKCS11-HSM.
     */
    public static String getP11ProviderName() throws PKIException {
        if (p11ConfigExists) {
            return "SunPKCS11-" + p11ProviderName;
        } else {
            throw new PKIException("8599", "couldn't find '" + p11Config + "' file");
        }
    }

    public static String getP11SlotListIndex() throws PKIException {
        if (p11ConfigExists) {
            return p11SlotListIndex;
        } else {
            throw new PKIException("8599", "couldn't find '" + p11Config + "' file");
        }
    }

    /**
     * Compares, by string equality, the library entry of the PKCS#11 properties file with
     * P11LibFile from the INI. Both files are required, and the INI is checked first.
     */
    public static boolean isReLoaded() throws PKIException {
        if (iniExists) {
            if (p11ConfigExists) {
                return p11Library.equals(p11File);
            } else {
                throw new PKIException("8599", "couldn't find '" + p11Config + "' file");
            }
        } else {
            throw new PKIException("8599", "couldn't find 'pkibase.ini' file");
        }
    }

    public static boolean isReverseDN() {
        return reverseDN;
    }

    /**
     * True when no INI exists or when its X509CertZHEncode value is UTF8String.
     */
    public static boolean isUseUTF8String() {
        return useUTF8String;
    }

    public static boolean isVerifyP10Signature() {
        return verifyP10Signature;
    }

}
