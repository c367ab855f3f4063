/*
 * Turns touches into a pattern code and controls how the pad looks. onTouchEvent adds each newly
 * hit point to mPath and marks it selected; on release it locks the pad and passes the joined
 * codes to the callback. While locked, touches are ignored and no line follows the finger, so the
 * caller must answer with clearWithState, whose delayed reset clears mPath and mStates and unlocks
 * the pad. onDraw paints from mPath, mStates and the last touch position.
 */
package com.garvira.sportal.sdk.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garvira.comm.utils.SPIntentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 pattern pad. Points are numbered 1 to 9, row by row, in a square centred in the view.
 * A touch traces a path through the points it crosses, and on release their codes go to
 * GPCallback.OnGestureCode. Point states are SPGestureControl's NORMAL, SELECTED and WRONG, and 3
 * for a right pattern.
 */
public class SPGestureWidget extends View {
	public interface GPCallback {
		void OnGestureCode(String codes, SPGestureWidget widget);
	}

	public static final int POINT_STATE_RIGHT = 3;

	private final GPCallback mCallback;
	private final int[] mStates = new int[9];
	private final List<Integer> mPath = new ArrayList<Integer>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mLocked = false;
	private float mTouchX, mTouchY;

	public SPGestureWidget(Context context, GPCallback callback) {
		super(context);
		mCallback = callback;
	}

	/** Fills the container with the pad. */
	public void setParentViewGroup(ViewGroup parent) {
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The side of the square the pad occupies; a 600x900 view gives 600.
	 */
	private float side() {
		return Math.min(getWidth(), getHeight());
	}

	/**
	 * The column is i % 3, with centres one sixth of the side in from each cell edge; in a 600x900
	 * view, point index 4 sits at x 0 + 3*100 = 300.
	 */
	private float centerX(int i) {
		return (getWidth() - side()) / 2 + (i % 3 * 2 + 1) * side() / 6;
	}

	/**
	 * The row is i / 3, offset so the square is centred vertically; point index 4 in a 600x900
	 * view gives y 150 + 300 = 450.
	 */
	private float centerY(int i) {
		return (getHeight() - side()) / 2 + (i / 3 * 2 + 1) * side() / 6;
	}

	/**
	 * Returns the index 0 to 8 of the first point within 60% of half a cell, or -1; a side of 600
	 * gives a hit radius of 60, well under the 200 between centres, so hit areas never overlap.
	 */
	private int hit(float x, float y) {
		float radius = side() / 6 * 0.6f;
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX(i), dy = y - centerY(i);
			if (dx * dx + dy * dy <= radius * radius) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mLocked) {
			return true;
		}
		// Stored for onDraw, which draws the line from the last point to the finger.
		mTouchX = event.getX();
		mTouchY = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				int i = hit(mTouchX, mTouchY);
				// Each point joins the path at most once, so crossing a point again adds nothing.
				if (i >= 0 && !mPath.contains(i)) {
					mPath.add(i);
					mStates[i] = SPGestureControl.POINT_STATE_SELECTED;
				}
				break;
			case MotionEvent.ACTION_UP:
				// A release with no point hit sends nothing and leaves the pad unlocked.
				if (!mPath.isEmpty()) {
					StringBuilder codes = new StringBuilder();
					// Indices become 1-based single digits; path 0, 4, 8 gives "159".
					for (int p : mPath) {
						codes.append(p + 1);
					}
					// Locked before the callback so that no further touch can alter the path being
					// judged.
					mLocked = true;
					mCallback.OnGestureCode(codes.toString(), this);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				reset();
				break;
		}
		invalidate();
		return true;
	}

	/** Shows the drawn points in the state for delayMs, then clears the pad and runs after. */
	public void clearWithState(int state, long delayMs, final Runnable after) {
		// Locked here as well, so touches cannot change the shown state before the delayed reset
		// runs.
		mLocked = true;
		for (int p : mPath) {
			mStates[p] = state;
		}
		invalidate();
		SPIntentUtil.runOnMainThread(new Runnable() {
			public void run() {
				reset();
				if (after != null) {
					after.run();
				}
			}
		}, delayMs);
	}

	private void reset() {
		mPath.clear();
		for (int i = 0; i < 9; i++) {
			mStates[i] = SPGestureControl.POINT_STATE_NORMAL;
		}
		mLocked = false;
		invalidate();
	}

	private static int color(int state) {
		switch (state) {
			case SPGestureControl.POINT_STATE_SELECTED: return Color.rgb(0x13, 0xa0, 0xd6);
			case SPGestureControl.POINT_STATE_WRONG: return Color.rgb(0xe5, 0x39, 0x35);
			case POINT_STATE_RIGHT: return Color.rgb(0x43, 0xa0, 0x47);
			default: return Color.rgb(0x9e, 0x9e, 0x9e);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A side of 600 gives a dot radius of 35 and a stroke of 8.75; points in the normal state
		// are drawn at half that radius.
		float radius = side() / 6 * 0.35f;
		mPaint.setStrokeWidth(radius / 4);
		// Each segment takes the colour of the point it ends at.
		for (int n = 1; n < mPath.size(); n++) {
			mPaint.setColor(color(mStates[mPath.get(n)]));
			canvas.drawLine(centerX(mPath.get(n - 1)), centerY(mPath.get(n - 1)), centerX(mPath.get(n)), centerY(mPath.get(n)), mPaint);
		}
		if (!mLocked && !mPath.isEmpty()) {
			int last = mPath.get(mPath.size() - 1);
			mPaint.setColor(color(SPGestureControl.POINT_STATE_SELECTED));
			canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mPaint);
		}
		for (int i = 0; i < 9; i++) {
			mPaint.setColor(color(mStates[i]));
			canvas.drawCircle(centerX(i), centerY(i), mStates[i] == SPGestureControl.POINT_STATE_NORMAL ? radius / 2 : radius, mPaint);
		}
	}
}
