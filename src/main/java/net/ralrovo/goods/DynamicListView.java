/*
 * Turns vertical drags into refresh and load-more requests for two optional listeners. The down
 * event saves the finger's y and whether the list is at its top. The up event compares the
 * distance moved with a density-scaled threshold. onScroll can also ask for more whenever the last
 * row shows. A busy flag for each kind drops further requests until the listener returns true or
 * doneRefresh or doneMore is called.
 */
package net.ralrovo.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks for a refresh when it is dragged down from its top, and for more rows when
 * it is dragged up at its end (or, with setDoMoreWhenBottom(true), as soon as its last row shows).
 * It adds no header or footer rows, so item positions stay indexes into the adapter.
 */
public class DynamicListView extends ListView implements AbsListView.OnScrollListener {

	public interface DynamicListViewListener {
		/**
		 * @return true when the work is already done; false when doneRefresh or doneMore will
		 *         end it later.
		 */
		boolean onRefreshOrMore(DynamicListView dynamicListView, boolean isRefresh);
	}

	// How far, in dp, a drag must go before it counts.
	private static final int DRAG_DP = 40;

	private DynamicListViewListener onRefreshListener;
	private DynamicListViewListener onMoreListener;
	private boolean doMoreWhenBottom = false;
	/**
	 * One flag for each kind of request; while it is set, doRefresh or doMore returns without
	 * calling the listener.
	 */
	private boolean isRefreshing = false;
	private boolean isMoreing = false;
	private float downY;
	/**
	 * Saved at the down event, so a drag that begins mid-list never refreshes, even if it reaches
	 * the top.
	 */
	private boolean downAtTop;

	public DynamicListView(Context context) {
		this(context, null);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(DynamicListViewListener listener) {
		onRefreshListener = listener;
	}

	public void setOnMoreListener(DynamicListViewListener listener) {
		onMoreListener = listener;
	}

	public void setDoMoreWhenBottom(boolean doMoreWhenBottom) {
		this.doMoreWhenBottom = doMoreWhenBottom;
	}

	public void doneRefresh() {
		isRefreshing = false;
	}

	public void doneMore() {
		isMoreing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			downAtTop = isAtTop();
			break;
		case MotionEvent.ACTION_UP:
			float dy = ev.getY() - downY;
			// Example: at density 2.0 the threshold is 80 px, so a lift 100 px below the down
			// point refreshes, and one exactly 80 px below does nothing because the test is
			// strict.
			float drag = DRAG_DP * getResources().getDisplayMetrics().density;
			if (dy > drag && downAtTop) {
				doRefresh();
			} else if (dy < -drag && isAtEnd()) {
				doMore();
			}
			break;
		}
		// The event always reaches ListView as well, so the drag still scrolls and taps still
		// click rows.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first visible 16, 4 visible, 20 in all gives 20 >= 20 and asks for more. This
		// fires on every scroll while the end shows, so the busy flag keeps the repeats from the
		// listener.
		if (doMoreWhenBottom && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			doMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private boolean isAtTop() {
		// A list with no rows counts as at its top, just as isAtEnd counts it as at its end, so
		// drags on an empty list still send requests.
		return getChildCount() == 0
				|| (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}

	private boolean isAtEnd() {
		return getChildCount() == 0
				|| (getLastVisiblePosition() == getCount() - 1
						&& getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
	}

	private void doRefresh() {
		if (isRefreshing || onRefreshListener == null) {
			return;
		}
		isRefreshing = true;
		// A true reply means the work finished inside the call, so the flag clears at once; false
		// leaves it set for doneRefresh.
		if (onRefreshListener.onRefreshOrMore(this, true)) {
			isRefreshing = false;
		}
	}

	private void doMore() {
		if (isMoreing || onMoreListener == null) {
			return;
		}
		isMoreing = true;
		if (onMoreListener.onRefreshOrMore(this, false)) {
			isMoreing = false;
		}
	}
}
