package com.bh.premium.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A <code>TextView</code> that will adjust its text size to fit within the
 * bounds of its container.
 */
public class AutoScaleTextView extends TextView {

    /**
     * In pixels. It is read with getDimension and defaults to 10 when the attribute is absent.
     */
    private float minTextSize;
    private float preferredTextSize;
    // Cache for ultimate speed.
    private Paint textPaint = new Paint();

    public AutoScaleTextView(Context context) {
        this(context, null);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.autoScaleTextViewStyle);
    }

    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Grabbing the text size attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView,
                defStyle, 0);

        // Don't reduce text size below this value.
        minTextSize = a.getDimension(R.styleable.AutoScaleTextView_minTextSize, 10f);

        // The TypedArray must be recycled once it is read. minTextSize is taken out before this.
        a.recycle();

        // Saving this for later, it's the textsize with which we'll begin our
        // attempt at re-scaling the view.
        preferredTextSize = this.getTextSize();
    }

    /**
     * Set the lower text size limit. This will just take the value of the
     * Dimension and set it as the MinTextSize.
     * 
     * @param minTextSize
     *            the minimum size to use when scaling the text.
     * 
     * @attr R.styleable#AutoScaleTextView_minTextSize
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }

    /**
     * Resize the text size to fit the given width.
     * 
     * @param text
     *            the text to fit
     * @param textWidth
     *            the width available to the view
     */
    private void refitText(String text, int textWidth) {
        // If we don't get a valid size for our TextView, there is no point to
        // continuing.
        if (textWidth <= 0 || text == null || text.length() == 0) {
            // With no width yet or no text, the current size stays as it is.
            return;
        }

        // Get the textview's alloted width (minus padding, as autoscale is only
        // concerned about the text width).
        int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();

        // Measures with a copy of the view's paint so trial sizes never change the paint used for
        // drawing.
        textPaint.set(this.getPaint());

        // Binary search between minTextSize and preferredTextSize until they are within 0.5 px.
        // With bounds 10 and 40 the first trial is 25, then 17.5 or 32.5, and so on. The final
        // size is applied in pixels. The search works on copies, so every refit starts again
        // from the full range.
        float lower = minTextSize, upper = preferredTextSize;
        while ((upper - lower) > 0.5f) {

            float size = (upper + lower) / 2;

            textPaint.setTextSize(size);

            // Text as wide as the space or wider lowers the upper bound. Text that fits raises the
            // lower bound, so lower always holds the largest size measured to fit.
            if (textPaint.measureText(text) >= availableWidth) {
                upper = size; // shrinkup
            } else {
                lower = size; // expand down
            }
        }

        // We are now as small as we can get, either due to going below max
        // size, or not being able to shrink any more. We'll take lower,
        // since it is guaranteed to fit within the TextView.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lower);
    }


    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
            final int after) {
        // getWidth() is 0 before layout, so this returns early and onSizeChanged fits the text
        // once the width is known.
        refitText(text.toString(), this.getWidth());
        
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only width changes refit. A height-only change does not.
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }

}
