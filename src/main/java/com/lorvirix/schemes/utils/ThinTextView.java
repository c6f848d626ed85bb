/*
 * A TextView that sets its typeface to the Roboto Thin font from the app's assets in every
 * constructor, so the font applies whether the view is created in code or from XML.
 */
package com.lorvirix.schemes.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class ThinTextView extends TextView {
    public ThinTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyThinTypeface();
    }

    public ThinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThinTypeface();
    }

    public ThinTextView(Context context) {
        super(context);
        applyThinTypeface();
    }

    /**
     * Loads the asset again for each view, without the cache that TypefaceTextView keeps.
     */
    public void applyThinTypeface() {
        Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Roboto-Thin.ttf");
        this.setTypeface(tf);
    }
}
