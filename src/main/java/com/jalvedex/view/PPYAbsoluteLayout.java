package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * Places each child at the x and y of its layout params, sized by its own measure.
 */
public class PPYAbsoluteLayout extends ViewGroup {

	public static class LayoutParams extends AbsoluteLayout.LayoutParams {
		public LayoutParams(int width, int height, int x, int y) {
			super(width, height, x, y);
		}
	}

	public PPYAbsoluteLayout(Context context) {
		super(context);
	}

	public PPYAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
		// Any AbsoluteLayout.LayoutParams is accepted, not only this class's subclass, because
		// onMeasure and onLayout cast only to that type.
		return params instanceof AbsoluteLayout.LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
		// Converted params keep their width and height but start at 0, 0.
		return new LayoutParams(params.width, params.height, 0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = 0;
		int maxHeight = 0;
		// Children are measured against this layout's whole spec, whatever their x and y.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
				// The size reaches the far edge of every visible child: a child at x 10 measured
				// 50 wide needs width 60.
				maxWidth = Math.max(maxWidth, lp.x + child.getMeasuredWidth());
				maxHeight = Math.max(maxHeight, lp.y + child.getMeasuredHeight());
			}
		}
		// resolveSize lets an EXACTLY spec override the computed size and an AT_MOST spec cap it.
		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
				// Children are placed from the padded corner at their own measured size, not
				// limited by r and b.
				int left = getPaddingLeft() + lp.x;
				int top = getPaddingTop() + lp.y;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
	}
}
