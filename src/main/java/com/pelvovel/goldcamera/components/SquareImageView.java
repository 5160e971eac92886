/*
 * An ImageView that always makes its height equal to its measured width, so it is drawn as a
 * square.
 */
package com.pelvovel.goldcamera.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView{

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SquareImageView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Overrides the measured height with the width, so a 300×500 measurement becomes 300×300
        // whatever the height spec says.
        setMeasuredDimension(width, width);
    }

}
