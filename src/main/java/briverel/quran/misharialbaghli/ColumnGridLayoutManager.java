package briverel.quran.misharialbaghli;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A special GridLayoutManager that automatically computes the SpanCount
 * using a preferred column width and the view's measured width.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Weak, so the layout manager does not keep a detached RecyclerView alive. While it is empty,
	 * computeSpanCount returns its argument unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;
	protected int columnCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * spanCount must be above 0, since it divides the screen width. On large screens this tries
	 * spanCount to spanCount+8 columns and keeps the count whose column width is closest to
	 * screenWidth / spanCount. Example: screen 1200 and spanCount 3 give a preferred width of 400.
	 * A 2000-wide container gives widths 666, 500, 400, 333, so 5 columns are chosen and the loop
	 * stops at 6.
	 */
	protected final int computeSpanCount(int spanCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		if (null == recyclerView) return spanCount;

		if(recyclerView.getWidth() == 0)
		{
			// not laid out yet, compute again once the width is known
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			// A new listener is added on each call while the width is 0; each one removes itself
			// after one layout.
			return spanCount;
		}

		Context c = recyclerView.getContext();

		if(ThemeUtils.isLargeScreen(c))
		{
			// need container width and column width and compute new span count
			int containerWidth = recyclerView.getWidth();
			int preferredColumnWidth = ThemeUtils.getScreenWidth(c) / spanCount;
			int newSpans = spanCount;
			int smallestDifference = Integer.MAX_VALUE;

			int prevDiff = smallestDifference;
			// try up to 8 more columns, stop once the column width moves away from the preferred one
			for(int s = 0; s < 9; s++)
			{
				int spans = spanCount + s;
				int w = containerWidth / spans;
				int d = Math.abs(w - preferredColumnWidth);

				if(d < smallestDifference)
				{
					newSpans = spans;
					smallestDifference = d;
				}
				else if(d > prevDiff)
				{
					break;
				}
				prevDiff = d;
			}

			spanCount = newSpans;
		}

		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<>(recyclerView);
		super.setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view,
									 RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// columnCount follows the count given from outside, the constructor's among them. The
		// recomputes apply theirs through super, so each starts from it, not from the last result.
		columnCount = spanCount;
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			// Before Jelly Bean, only the older removeGlobalOnLayoutListener exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
		}
	}
}
