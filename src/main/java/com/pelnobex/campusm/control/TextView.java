/*
 * Lets layouts get AppCompat text behaviour through the app's own class name. It keeps only the
 * two constructors that code and XML inflation call.
 */
package com.pelnobex.campusm.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view, usable in layouts as com.pelnobex.campusm.control.TextView.
 */
public class TextView extends AppCompatTextView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
