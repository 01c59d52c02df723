package com.obrivia.carinjt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrivia.carinjt.activity.R;

/**
 * A ListView whose first row is a header (layout pull_to_refresh_header). Pulling the list down
 * at its top by more than the header's height and letting go, or tapping the header, calls
 * OnRefreshListener.onRefresh(); onRefreshComplete() resets the header and scrolls it away.
 */
public class PullToRefreshListView extends ListView {
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener mOnRefreshListener;
	private View mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private int mRefreshState;
	private int mRefreshViewHeight;
	private int mRefreshOriginalTopPadding;
	private float mPullStartY = -1;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mRefreshView = LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_header, this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView
				.findViewById(R.id.pull_to_refresh_progress);
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		mRefreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRefreshState != REFRESHING) {
					prepareForRefresh();
					onRefresh();
				}
			}
		});
		addHeaderView(mRefreshView);
		resetHeader();
		mRefreshView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mRefreshViewHeight = mRefreshView.getMeasuredHeight();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (getCount() > 1)
			setSelection(1);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Touches are watched here rather than in onTouchEvent, because a touch that starts on the
	 * clickable header goes to the header first.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		boolean atTop = getFirstVisiblePosition() == 0 && mRefreshView.getTop() >= 0;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPullStartY = atTop ? y : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mRefreshState == REFRESHING || !atTop)
				break;
			if (mPullStartY < 0)
				mPullStartY = y;
			int pull = (int) (y - mPullStartY) / 2;
			if (pull <= 0)
				break;
			mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding
					+ pull, mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
			if (pull > mRefreshViewHeight)
				setHeader(RELEASE_TO_REFRESH, R.string.pull_to_refresh_release_label, 180);
			else
				setHeader(PULL_TO_REFRESH, R.string.pull_to_refresh_pull_label, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPullStartY = -1;
			if (mRefreshState == RELEASE_TO_REFRESH) {
				prepareForRefresh();
				onRefresh();
			} else if (mRefreshState == PULL_TO_REFRESH) {
				resetHeader();
				if (getCount() > 1)
					setSelection(1);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void setHeader(int state, int label, float rotation) {
		mRefreshState = state;
		mRefreshViewText.setText(label);
		mRefreshViewImage.setVisibility(View.VISIBLE);
		mRefreshViewImage.setRotation(rotation);
		mRefreshViewProgress.setVisibility(View.GONE);
	}

	private void resetHeader() {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		setHeader(TAP_TO_REFRESH, R.string.pull_to_refresh_tap_label, 0);
	}

	/**
	 * Shows the refreshing label and the progress bar; the caller then calls onRefresh().
	 */
	public void prepareForRefresh() {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		mRefreshState = REFRESHING;
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
	}

	public void onRefresh() {
		if (mOnRefreshListener != null)
			mOnRefreshListener.onRefresh();
	}

	/**
	 * Resets the header and, when it is still in view and the list has rows, scrolls it out of
	 * sight; a list read further down (a next page just added) stays where it is.
	 */
	public void onRefreshComplete() {
		resetHeader();
		if (getCount() > 1 && getFirstVisiblePosition() == 0)
			setSelection(1);
	}
}
