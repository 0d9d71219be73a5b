package com.velradex.my.face3d;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app-name label of a row in the share grid.
 */
public class CustomText extends TextView {
    /**
     * Both constructors only pass through; the attribute one is what layout inflation calls.
     */
    public CustomText(Context context) {
        super(context);
    }

    public CustomText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
