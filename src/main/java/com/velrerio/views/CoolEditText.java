/*
 * An EditText built from layout XML; layout inflation calls this two-argument constructor.
 */
package com.velrerio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The friend entry field of the create-stream screen.
 */
public class CoolEditText extends EditText {
    public CoolEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
