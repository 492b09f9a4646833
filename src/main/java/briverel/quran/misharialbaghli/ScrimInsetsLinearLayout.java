/*
 * Paints a scrim drawable over the inset strips at the four edges of a LinearLayout, after its
 * children are drawn. The insets arrive through fitSystemWindows, which also enables drawing when
 * a scrim exists; draw then fills full-width top and bottom strips and left and right strips
 * between them, while attach and detach connect and disconnect the drawable's callback.
 */
package briverel.quran.misharialbaghli;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * Comes from the insetForeground attribute; a null value means nothing is painted.
     */
    private Drawable scrimDrawable;

    /**
     * One Rect reused for all four strips, avoiding allocation during draw.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Stays null until the first fitSystemWindows call, and no scrim is painted until then.
     */
    private Rect insets;

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        initAttributes(context, attrs, defaultStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, so all three scrim layouts take the same
        // attribute, insetForeground, as the scrim drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // The view starts not drawing itself; fitSystemWindows switches drawing on if a scrim
        // drawable was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        final Drawable scrimDrawable = this.scrimDrawable;
        if (null != insets && null != scrimDrawable) {
            int sc = canvas.save();
            // Translating by the scroll position pins the strips to the visible edges;
            // restoreToCount removes the translation afterwards.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy without calling super, so the layout gets no padding from the insets, and
        // returning true reports them consumed.
        this.insets = new Rect(insets);

        setWillNotDraw(null == scrimDrawable);
        ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (null != scrimDrawable) {
            // With this view as callback the drawable can trigger redraws; the link is removed on
            // detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (null != scrimDrawable) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }

    public interface InsetsCallback {
    }
}
