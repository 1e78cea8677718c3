/*
 * Sizes a TextureView to a chosen width-to-height ratio. setAspectRatio stores the ratio and asks
 * for a new layout, and onMeasure then shrinks one side of the space offered so the view keeps
 * that ratio inside it.
 */
package com.camera.samuel.wealth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {

    /**
     * When both ratio fields are 0, as here or after setAspectRatio(0, 0), fitting is off. A 0 in
     * either one is enough to turn it off.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView (Context context) {
        this(context, null);
    }
    public AutoFitTextureView (Context context, AttributeSet attrs) {
        this(context,attrs, 0);
    }

    public AutoFitTextureView (Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }
    public void setAspectRatio (int width, int height) {
        if (width < 0 || height< 0){
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

        @Override

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = View.MeasureSpec.getSize(widthMeasureSpec);

            int height = View.MeasureSpec.getSize(heightMeasureSpec);

            if (ratioWidth == 0 || ratioHeight == 0)
            {

                setMeasuredDimension(width, height);

            }
            else
            {

                // Integer math, truncating. With 1080x1920 offered and a 4:3 ratio, 1920*4/3 =
                // 2560 exceeds 1080, so the view takes 1080 x 1080*3/4 = 810.
                if (width < height * ratioWidth / ratioHeight)
                {

                    setMeasuredDimension(width, width * ratioHeight / ratioWidth);

            }
                else
                {

                    setMeasuredDimension(height * ratioWidth / ratioHeight, height);

                }

            }

        }

}
