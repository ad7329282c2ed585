/*
 * Makes a ListView as wide as the widest child row measured so far, while its height comes from
 * the normal ListView measurement.
 */
package com.bravitor.user.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 *  宽度随最宽子项变化的 ListView
 */
public class WrapListView extends ListView{

	/** Fields */
	private int mWidth = 0;

	/** Constructor */
	public WrapListView(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
	}

	public WrapListView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = getMeasuredHeight();
		// Only rows currently attached as children are measured here, so the width reflects the
		// visible rows, not the whole adapter.
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		for (int i = 0; i < getChildCount(); i++){
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			// mWidth only grows across measure passes: rows of 120 and 200 pixels and then a later
			// row of 150 keep it at 200, unless setListWidth resets it.
			mWidth = Math.max(mWidth, childWidth);
		}
		setMeasuredDimension(mWidth, height);
	}


	protected void setListWidth(int width) {
		mWidth = width;
		System.out.println("setWidth");
	}

}
