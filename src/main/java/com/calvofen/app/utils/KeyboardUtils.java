/*
 * Lets an EditText accept GIF, PNG and WebP images committed by the keyboard. addGifSupport stores
 * a commit-content callback in the view's tag, and createInputConnection reads that tag back,
 * declares the accepted MIME types on outAttrs and wraps the base connection with the callback.
 * addGifSupport has to run before the connection is created, or the plain connection comes back
 * unwrapped.
 */
package com.calvofen.app.utils;

import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

public class KeyboardUtils {
    public interface OnGifSelectedListener {
        void onGifSelected(Uri contentUri, String mimeType);
    }

    public static void addGifSupport(EditText editText, OnGifSelectedListener listener) {
        // The callback is kept as the view tag, so any other setTag call on this EditText replaces
        // it.
        editText.setTag((InputConnectionCompat.OnCommitContentListener) (inputContentInfo, flags, opts) -> {
            // On API 25 and above with the read-grant flag set, permission is requested before the
            // URI is read; if that request throws, returning false reports the content as not
            // accepted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    return false;
                }
            }

            if (listener != null) {
                // Only the first MIME type of the description is passed on.
                listener.onGifSelected(inputContentInfo.getContentUri(), inputContentInfo.getDescription().getMimeType(0));
            }

            return true;
        });
    }

    public static InputConnection createInputConnection(EditText editText, EditorInfo outAttrs, InputConnection ic) {
        if (ic == null) return null;

        String[] mimeTypeArray = new String[]{"image/gif", "image/png", "image/webp"};
        // The types are set before the tag check, so outAttrs declares them even when the plain
        // connection is returned.
        EditorInfoCompat.setContentMimeTypes(outAttrs, mimeTypeArray);

        InputConnectionCompat.OnCommitContentListener callback = (InputConnectionCompat.OnCommitContentListener) editText.getTag();

        if (callback == null) {
            return ic;
        }
        return InputConnectionCompat.createWrapper(ic, outAttrs, callback);
    }
}
