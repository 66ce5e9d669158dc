/*
 * An ImageView that, after the normal measure pass, recomputes one side from the other by an
 * aspect ratio. The adjust_dimension attribute picks the side: 0, the default, derives width from
 * height, and any other value derives height from width. The ratio starts at 1.0, a square, until
 * setAspectRatio changes it.
 */
package com.evrelio.nativeapp.tdiflipbook.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.evrelio.nativeapp.R;

public class FlipbookAspectImageView extends AppCompatImageView {

    private float aspectRatio;
    private int adjust_dimension;
    private static final int DIMENSION_HEIGHT = 1;
    private static final int DIMENSION_WIDTH = 0;

    public FlipbookAspectImageView(Context context) {
        super(context);
        adjust_dimension = DIMENSION_WIDTH;
        aspectRatio = 1.0f;
    }

    /**
     * Width mode is used in the layout editor, without attributes, or when the value cannot be
     * read as an integer.
     */
    public FlipbookAspectImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode() && attrs != null) {
            try {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlipbookAspectImageView);
                adjust_dimension = a.getInt(R.styleable.FlipbookAspectImageView_adjust_dimension, DIMENSION_WIDTH);
                a.recycle();
            } catch (NumberFormatException e) {
                adjust_dimension = DIMENSION_WIDTH;
            }
        } else {
            adjust_dimension = DIMENSION_WIDTH;
        }
        aspectRatio = 1.0f;
    }

    /**
     * Unlike the two-argument constructor, this one reads the attribute even in the layout editor.
     */
    public FlipbookAspectImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            try {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlipbookAspectImageView);
                adjust_dimension = a.getInt(R.styleable.FlipbookAspectImageView_adjust_dimension, DIMENSION_WIDTH);
                a.recycle();
            } catch (NumberFormatException e) {
                adjust_dimension = DIMENSION_WIDTH;
            }
        } else {
            adjust_dimension = DIMENSION_WIDTH;
        }
        aspectRatio = 1.0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width mode with height 400 and ratio 1.5 gives width round(600) = 600, and height mode
        // with width 300 and ratio 0.75 gives height 225. The measure spec limits are not
        // reapplied.
        if (!isInEditMode()) {
            if (adjust_dimension == DIMENSION_WIDTH) {
                setMeasuredDimension(Math.round(getMeasuredHeight() * aspectRatio), getMeasuredHeight());
            } else {
                setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredWidth() * aspectRatio));
            }

        }
    }

    /**
     * Sets the aspect ratio that you wish to be used for this image view
     *
     * @param ratio Multiplier of the dimension that you want to show.
     *              For eg. In order to occupy 2x the height, use 2.
     */
    public void setAspectRatio(float ratio) {
        // No relayout is requested, so the ratio applies from the next measure pass.
        aspectRatio = ratio;
    }
}
