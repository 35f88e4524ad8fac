/*
 * A FrameLayout that paints a drawable over the system-window inset strips along its edges. The
 * constructors read the drawable from the insetForeground attribute. fitSystemWindows records the
 * insets, turns drawing on when a drawable exists and schedules a redraw. draw then fills the top,
 * bottom, left and right strips on top of the children. The drawable's callback is set only while
 * the view is attached to a window.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
    private Drawable statusBarBackground;
    private Rect lastInsets;
    private Rect tempRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * Shared by both constructors. defStyle is passed as the default style attribute.
     */
    private void loadAttributes(final Context context, final AttributeSet attrs, final int defStyle)
    {
        // insetForeground is read as the scrim drawable. Drawing stays off until
        // fitSystemWindows supplies insets.
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(array == null)
            return;
        statusBarBackground = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        // The strips are painted after super.draw, so they cover the children.
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (lastInsets != null && statusBarBackground != null)
        {
            final int sc = canvas.save();
            // Translating by the scroll offset keeps the strips at the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, lastInsets.top);
            // Example: in a 1080 by 1920 view with insets top 63 and bottom 126, the top strip is
            // (0,0,1080,63) and the bottom strip is (0,1794,1080,1920).
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            // Bottom
            tempRect.set(0, height - lastInsets.bottom, width, height);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            // Left
            tempRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            // The side strips run only between the top and bottom strips, so the corners are
            // painted once. An inset of 0 gives an empty strip.
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            // Right
            tempRect.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // The insets are copied, so the stored strips do not depend on the caller's Rect object.
        lastInsets = new Rect(insets);
        setWillNotDraw(statusBarBackground == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so the children are not padded for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (statusBarBackground != null)
        {
            // The drawable's invalidation requests reach this view only while it is attached. The
            // callback is cleared again on detach.
            statusBarBackground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (statusBarBackground != null)
        {
            statusBarBackground.setCallback(null);
        }
    }

    public interface InsetsCallback
    {

    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }
}
