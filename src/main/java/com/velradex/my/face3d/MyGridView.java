package com.velradex.my.face3d;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * GridView that expands to its full content height when its height is wrap_content, so it can sit
 * inside a scrolling parent without scrolling itself.
 */
public class MyGridView extends GridView {
    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context,AttributeSet attributeSet){
        super(context,attributeSet);
    }

    public MyGridView(Context context,AttributeSet attributeSet, int defstyle){
        super(context,attributeSet,defstyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpec;

        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
        {
            // The two leftmost bits in the measure spec hold the mode,
            // so the largest size is shifted right by two
            heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
        }
        else
        {
            // Any other height should be respected as is.
            heightSpec = heightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, heightSpec);

    }


}
