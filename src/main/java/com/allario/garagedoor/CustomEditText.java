package com.allario.garagedoor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The type Custom edit text.
 */
public class CustomEditText extends androidx.appcompat.widget.AppCompatEditText {
    /**
     * The Context.
     */
    Context context;

    /**
     * Instantiates a new Custom edit text.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Back hides the soft keyboard. Returning false lets the key event continue to the input
     * method and the normal Back handling.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Hide the soft keyboard when Back is pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }
        return false;
    }
}
