/*
 * Checks ProFile at its edges: a profile without sections writes zero bytes to a stream and to a
 * file, even after loading an empty file, and clear removes stored sections so lookups return
 * null.
 */
package com.lorvatix.util.ini;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.*;

public class ProFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void profileWithoutSectionsWritesNothing() throws Exception {
        ProFile empty = new ProFile();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        empty.writeToOutputStream(out);
        assertEquals(0, out.size());

        // Loading an existing but empty file adds no sections, so writing it back leaves it empty.
        File ini = tmp.newFile("pkibase.ini"); // exists and is empty
        empty.load(ini.getPath());
        empty.writeToFile(ini.getPath());
        assertEquals(0, ini.length());
    }

    @Test
    public void clearDropsStoredSections() throws Exception {
        ProFile profile = new ProFile();
        profile.storeValue("PKIBASE", "DeviceID", "Device2");
        // clear removes the stored section itself, not just its values.
        profile.clear();
        assertFalse(profile.isExistsSection("PKIBASE"));
        assertNull(profile.getValue("PKIBASE", "DeviceID"));
    }
}
