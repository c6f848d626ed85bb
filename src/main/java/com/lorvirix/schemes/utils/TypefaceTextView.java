/*
 * A TextView whose font is named by the customTypeface XML attribute and loaded from the assets
 * fonts folder. Loaded fonts are kept in a static cache shared by all instances. Only the
 * constructor used by XML inflation is defined.
 */
package com.lorvirix.schemes.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvirix.schemes.R;

public class TypefaceTextView extends TextView {
    /**
     * Holds up to 12 fonts keyed by the attribute value and evicts the least recently used one.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<>(12);

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray values = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TypefaceTextView, 0, 0);

        try {
            String typefaceAssetPath = values.getString(R.styleable.TypefaceTextView_customTypeface);
            // Skipped in the layout editor's preview and when the attribute is missing or empty,
            // which leaves the default font.
            if (!isInEditMode() && !TextUtils.isEmpty(typefaceAssetPath)) {
                Typeface typeface = typefaceCache.get(typefaceAssetPath);

                if (typeface == null) {
                    // For example, customTypeface Roboto-Light loads fonts/Roboto-Light.ttf.
                    typeface = Typeface.createFromAsset(context.getAssets(),
                            String.format("fonts/%s.ttf", typefaceAssetPath));
                    typefaceCache.put(typefaceAssetPath, typeface);
                }
                setTypeface(typeface);
                setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if loading the font throws.
            values.recycle();
        }
    }
}
