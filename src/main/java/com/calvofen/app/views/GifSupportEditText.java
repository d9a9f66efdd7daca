/*
 * An EditText that lets KeyboardUtils build its input connection from the one the base class
 * creates.
 */
package com.calvofen.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

import com.calvofen.app.utils.KeyboardUtils;

/** Message box whose input connection lets a keyboard commit GIFs/images to the KeyboardUtils listener. */
public class GifSupportEditText extends AppCompatEditText {

    public GifSupportEditText(Context context) {
        super(context);
    }

    public GifSupportEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifSupportEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The super call runs before KeyboardUtils receives outAttrs, so the helper sees the
        // attributes the base class already filled in.
        return KeyboardUtils.createInputConnection(this, outAttrs, super.onCreateInputConnection(outAttrs));
    }
}
