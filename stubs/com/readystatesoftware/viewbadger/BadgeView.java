// Stand-in for ViewBadger's BadgeView: a small red count label drawn over a target view. The target
// is wrapped in a FrameLayout that takes its place (and layout params) in its parent, and the badge
// sits in that frame over it, hidden until show().
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_CENTER = 5;

	private int badgePosition = POSITION_TOP_RIGHT;
	/**
	 * Margins start at 0 here, so a top-right badge sits flush in its corner until setBadgeMargin;
	 * ViewBadger's own default margin is 5dp.
	 */
	private int horizontalMargin;
	private int verticalMargin;

	public BadgeView(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (5 * density);
		setPadding(padding, 0, padding, 0);
		setMinWidth((int) (18 * density));
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setTypeface(Typeface.DEFAULT_BOLD);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(9 * density);
		setBackgroundDrawable(background);
		setVisibility(View.GONE);
		if (target != null && target.getParent() instanceof ViewGroup) {
			wrap(target);
		}
	}

	private void wrap(View target) {
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeViewAt(index);
		FrameLayout frame = new FrameLayout(getContext());
		parent.addView(frame, index, params);
		frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		applyPosition();
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
		applyPosition();
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		horizontalMargin = horizontal;
		verticalMargin = vertical;
		applyPosition();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private void applyPosition() {
		if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
			return;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		boolean center = badgePosition == POSITION_CENTER;
		lp.gravity = center ? Gravity.CENTER : Gravity.TOP | Gravity.RIGHT;
		// The margins move a corner badge in from its corner; a centred badge takes none.
		lp.setMargins(0, center ? 0 : verticalMargin, center ? 0 : horizontalMargin, 0);
		setLayoutParams(lp);
	}
}
