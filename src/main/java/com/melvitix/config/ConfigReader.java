/*
 * Loads config.properties from the classpath once, when the class is first used, into one static
 * Properties object. Each static getter looks up one fixed key and returns the raw string, or null
 * when the key is absent. Callers convert numbers such as the port, timeout or map coordinates
 * themselves. Loading happens in the static initializer, so no call order is needed, and all
 * callers share the same values for the life of the class loader.
 */
package com.melvitix.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigReader {

    /**
     * 读取config配置文件类
     */

    private static Properties properties;

    static {
        // A missing resource gives a null stream, and Properties.load then throws
        // NullPointerException. The catch below does not take that exception, so class
        // initialization fails and every getter call errors instead of returning null.
        InputStream inStr = ConfigReader.class.getClassLoader().getResourceAsStream("config.properties");
        properties = new Properties();
        try {
            // load(InputStream) reads the file as ISO 8859-1, so characters outside Latin-1, such
            // as Chinese text, must be written in the file as Unicode escapes.
            properties.load(inStr);
        } catch (IOException e) {
            // On a read error the stack trace is printed and any keys read before it remain, so
            // the missing settings show up later as null getter results.
            e.printStackTrace();
        }
    }

    public static String getUrlServer() {
        return properties.getProperty("UrlServer");
    }

    public static String getUrlMap() {
        return properties.getProperty("UrlMap");
    }

    public static String getUrlVersion() {
        return properties.getProperty("UrlVersion");
    }

    public static String getUrlServerIp() {
        return properties.getProperty("UrlServerIp");
    }

    public static String getSecurityPubKey() {
        return properties.getProperty("SecurityPubKey");
    }

    public static String getSecurityMode() {
        return properties.getProperty("SecurityMode");
    }

    public static String getSecurityEnable() {
        return properties.getProperty("SecurityEnable");
    }

    public static String getUrlPromote() {
        return properties.getProperty("UrlPromote");
    }

    public static String getNativeWebServerPort() {
        return properties.getProperty("NativeWebServerPort");
    }

    public static String getApplicationPackageName() {
        return properties.getProperty("ApplicationPackageName");
    }

    public static String getSAPasswordEditTextName() {
        return properties.getProperty("SAPasswordEditTextName");
    }

    public static String getSharedPreferencesName() {
        return properties.getProperty("SharedPreferencesName");
    }

    public static String getSDSourcePathName() {
        return properties.getProperty("SDSourcePathName");
    }

    public static String getBankName() {
        return properties.getProperty("BankName");
    }

    public static String getApplicationTimeOut() {
        return properties.getProperty("ApplicationTimeOut");
    }

    public static String getBankMapLatitude() {
        return properties.getProperty("BankMapLatitude");
    }

    public static String getBankMapLongitude() {
        return properties.getProperty("BankMapLongitude");
    }

    public static String getBankInfoUrl() {
        return properties.getProperty("BankInfoUrl");
    }

    public static String getUrlGetTimestamp() {
        return properties.getProperty("UrlGetTimestamp");
    }

    public static String getChineseBankName() {
        return properties.getProperty("ChineseBankName");
    }

    public static String getCopyRightYear() {
        return properties.getProperty("CopyRightYear");
    }

    /**
     * The map tiles' base: the text that comes before a layer's parameters in a tile URL.
     */
    public static String getUrlMapTiles() {
        return properties.getProperty("UrlMapTiles");
    }

}
