package com.melvitix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigReaderTest {

    @Test
    public void readsConfigPropertiesFromTheAppClasspath() {
        assertEquals("com.melvitix.mobilebank", ConfigReader.getApplicationPackageName());
        assertEquals(8765, Integer.parseInt(ConfigReader.getNativeWebServerPort()));
        assertEquals("\u793a\u4f8b\u94f6\u884c", ConfigReader.getChineseBankName());
        assertTrue(ConfigReader.getUrlServer().startsWith("http://127.0.0.1:"));
        Float.parseFloat(ConfigReader.getBankMapLatitude());
    }
}
