/*
 * Shrinks media picked through a content Uri into new temporary files in the app's cache
 * directory. Images are read twice: once for their bounds and once to decode at a power-of-two
 * subsample. They are then scaled exactly so the longer side is at most 1280, and written as
 * quality-70 JPEG on the calling thread, with null on any failure. Videos are copied byte for byte
 * on a new thread. Progress, success and failure are posted to the main looper through
 * VideoCompressionCallback.
 */
package com.calvofen.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressionUtils {
    private static final String TAG = "CompressionUtils";
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 70;

    public interface VideoCompressionCallback {
        void onProgress(float progressPercentage);
        void onSuccess(File compressedVideo);
        void onFailure(String error);
    }

    /** Scales the image so its longer side is at most MAX_SIDE and saves it as a JPEG in the cache; null when unreadable. */
    public static File compressImage(Context context, Uri imageUri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass allocates no pixels and only fills
            // outWidth/outHeight. The stream is used up by it, so the second decode opens the Uri
            // again.
            try (InputStream is = context.getContentResolver().openInputStream(imageUri)) {
                if (is == null) return null;
                BitmapFactory.decodeStream(is, null, bounds);
            }
            // A stream that is not a decodable image leaves the bounds non-positive, so it ends
            // here as null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            // Coarse power-of-two subsampling first, exact scaling after
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size only while the decoded longer side stays at least MAX_SIDE,
            // so decoding never goes below the target. Example: 4000x3000 gives 4000/2=2000 ≥
            // 1280, so the size becomes 2; then 4000/4=1000 < 1280 stops the loop, and the decode
            // is about 2000x1500.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream is = context.getContentResolver().openInputStream(imageUri)) {
                if (is == null) return null;
                bitmap = BitmapFactory.decodeStream(is, null, options);
            }
            if (bitmap == null) return null;

            int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longer > MAX_SIDE) {
                // Continuing the example, 1280/2000 = 0.64 gives 1280x960. Math.max(1, …) keeps a
                // very thin image from rounding to a zero dimension.
                float scale = (float) MAX_SIDE / longer;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // createScaledBitmap may return the same instance, and recycling it would then
                // break the bitmap about to be used.
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }

            File out = File.createTempFile("img_", ".jpg", context.getCacheDir());
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
            } finally {
                // The bitmap is recycled whether or not compress or the write succeeds; the
                // exception then reaches the catch below.
                bitmap.recycle();
            }
            return out;
        } catch (Exception e) {
            Log.e(TAG, "Image compression failed", e);
            return null;
        }
    }

    /** No transcoder is available: copies the video into a cache file on a worker thread; callbacks on the main thread. */
    public static void compressVideo(Context context, Uri videoUri, VideoCompressionCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The worker thread holds only the application context, not the caller's context.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            File out = null;
            try (InputStream is = appContext.getContentResolver().openInputStream(videoUri)) {
                if (is == null) {
                    mainHandler.post(() -> callback.onFailure("Cannot read video"));
                    return;
                }
                // available() serves as the size estimate; when it reports 0, no progress is
                // posted at all.
                long total = is.available();
                out = File.createTempFile("vid_", ".mp4", appContext.getCacheDir());
                try (OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[64 * 1024];
                    long copied = 0;
                    int lastPercent = -1;
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                        copied += read;
                        if (total > 0) {
                            // Example: 3 MiB copied of a 10 MiB estimate gives 30. The min caps
                            // the value at 100 if more bytes arrive than estimated.
                            int percent = (int) Math.min(100, copied * 100 / total);
                            // Posting only on a change in the whole-number percent limits progress
                            // callbacks to at most 101.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                mainHandler.post(() -> callback.onProgress(percent));
                            }
                        }
                    }
                }
                // An effectively final copy of out for the lambda, since out is reassigned.
                File result = out;
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                Log.e(TAG, "Video compression failed", e);
                // A partly written cache file is removed before failure is reported.
                if (out != null) out.delete();
                // Some exceptions carry no message, so their toString is sent instead.
                String error = e.getMessage() != null ? e.getMessage() : e.toString();
                mainHandler.post(() -> callback.onFailure(error));
            }
        }).start();
    }
}
