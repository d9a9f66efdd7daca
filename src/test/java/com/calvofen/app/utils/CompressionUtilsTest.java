/*
 * Checks the image compressor. A 1600×1200 PNG of random pixels must come back as a JPEG in the
 * cache directory that is smaller than the input and scaled to 1280×960. A file that does not
 * exist must give null.
 */
package com.calvofen.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CompressionUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void largeImageComesOutAsASmallerJpegInTheCache() throws Exception {
        BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        // The fixed seed makes the pixels, and so both file sizes, the same on every run. Random
        // noise keeps the PNG large, which makes the smaller-output check meaningful.
        Random random = new Random(1);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, random.nextInt(0xffffff));
            }
        }
        File input = new File(context.getFilesDir(), "photo.png");
        ImageIO.write(image, "png", input);

        File output = CompressionUtils.compressImage(context, Uri.fromFile(input));

        assertNotNull(output);
        assertEquals(context.getCacheDir(), output.getParentFile());
        byte[] bytes = Files.readAllBytes(output.toPath());
        assertTrue(bytes.length > 0 && bytes.length < input.length());
        // 0xFF followed by 0xD8 is the JPEG start-of-image marker, so these two checks prove the
        // output is JPEG whatever its file name.
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xD8, bytes[1] & 0xFF);
        BufferedImage decoded = ImageIO.read(output);
        // 1600×1200 scaled by 0.8 gives 1280×960, which keeps the 4:3 aspect ratio.
        assertEquals(1280, decoded.getWidth());
        assertEquals(960, decoded.getHeight());
    }

    @Test
    public void unreadableImageGivesNull() {
        File missing = new File(context.getFilesDir(), "gone.jpg");
        assertNull(CompressionUtils.compressImage(context, Uri.fromFile(missing)));
    }
}
