/*
 * Round-trips a 20000-byte file through the media vault. The saved copy must be the file
 * getVaultFile names, with the same length but other bytes, and a .nomedia file beside it.
 * decryptFromVault must give the exact original bytes back, or null for a name never saved.
 */
package com.calvofen.app.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaVaultManagerTest {

    // Stored scrambled (hidden from the gallery), given back intact.
    @Test
    public void savesScrambledAndRestoresIntact() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] original = new byte[20000];
        // i % 251 gives a repeating, non-constant byte pattern, so the Arrays.equals check catches
        // a copy left unscrambled.
        for (int i = 0; i < original.length; i++) original[i] = (byte) (i % 251);
        File source = new File(context.getCacheDir(), "photo.jpg");
        Files.write(source.toPath(), original);

        File saved = MediaVaultManager.saveToVault(context, source, "photo.jpg");
        // The saved file is found again by its name alone, which is how decryptFromVault is called
        // below.
        assertEquals(MediaVaultManager.getVaultFile(context, "photo.jpg"), saved);
        byte[] stored = Files.readAllBytes(saved.toPath());
        // Equal length shows that scrambling neither pads nor adds a header.
        assertEquals(original.length, stored.length);
        assertFalse(Arrays.equals(original, stored));
        assertTrue(new File(saved.getParentFile(), ".nomedia").exists());

        File restored = MediaVaultManager.decryptFromVault(context, "photo.jpg");
        assertArrayEquals(original, Files.readAllBytes(restored.toPath()));
        assertNull(MediaVaultManager.decryptFromVault(context, "missing.jpg"));
    }
}
