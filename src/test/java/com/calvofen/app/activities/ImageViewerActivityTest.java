/*
 * Checks the image viewer: given parallel lists of image URLs and message ids plus a start
 * position, it must open on that page, show a one-based page count, and load a file from the media
 * vault when one exists for the page's message id, otherwise the URL. A helper reads the Glide
 * request behind a page to see which model it was given.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.calvofen.app.R;
import com.calvofen.app.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    /**
     * Base of the three image URLs the page models are compared against.
     */
    private static final String URL = "http://127.0.0.1:9/images/";

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    // Opens on the tapped image, counts "n of m", loads the vault copy first, closes.
    @Test
    public void opensOnTappedImageAndPrefersVaultCopy() throws Exception {
        // A file named after message m2 in media_vault under the app's files folder is what page 1
        // should load instead of its URL.
        File vault = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media_vault");
        vault.mkdirs();
        File kept = new File(vault, "m2.jpg");
        kept.createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putStringArrayListExtra("image_urls", new ArrayList<>(Arrays.asList(URL + "a.jpg", URL + "b.jpg", URL + "c.jpg")))
                .putStringArrayListExtra("message_ids", new ArrayList<>(Arrays.asList("m1", "m2", "m3")))
                .putExtra("current_position", 1);
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        TestSupport.idle();
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        TextView indicator = activity.findViewById(R.id.tvPageIndicator);

        // Position 1 selects the second page; the indicator counts from one, so it reads 2 of 3.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 3", indicator.getText().toString());
        assertTrue(modelShownAt(pager, 1).contains("model=" + kept.getPath() + ","));

        pager.setCurrentItem(2, false);
        TestSupport.idle();
        assertEquals("3 of 3", indicator.getText().toString());
        // No vault file exists for m3, so page 2 loads its URL.
        assertTrue(modelShownAt(pager, 2).contains("model=" + URL + "c.jpg,"));

        activity.findViewById(R.id.ivClose).performClick();
        assertTrue(activity.isFinishing());
    }

    // What Glide was asked to load into the page's image
    private static String modelShownAt(ViewPager2 pager, int position) {
        // ViewPager2 holds its pages in a RecyclerView as its first child; callers match the model
        // text followed by a comma, so one path cannot match a longer one.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        ImageView image = pages.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivViewerImage);
        return new DrawableImageViewTarget(image).getRequest().toString();
    }
}
