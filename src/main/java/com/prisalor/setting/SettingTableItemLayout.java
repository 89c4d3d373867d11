/*
 * A settings row built on BZCommonTableItemLayout that can tint its icon and take a colour through
 * the BZStylable interface. setIconColor stores the colour, tints the square icon only when the
 * row is not in circle mode, then refreshes the row with updateUI. apply hands the colour to
 * BZStyleManager together with both the square and the circular icon views.
 */
package com.prisalor.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.prisalor.common.activities.CommonBackgroundFragmentActivity;
import com.prisalor.common.components.BZCommonTableItemLayout;
import com.prisalor.common.style.BZImageViewStyle;
import com.prisalor.common.style.BZStylable;
import com.prisalor.common.style.BZStyleManager;

public class SettingTableItemLayout extends BZCommonTableItemLayout implements BZStylable<Integer> {
	
	/**
	 * Last colour given to setIconColor; it is stored even when circle mode skips the tint.
	 */
	private int mIconColor;
	
	public SettingTableItemLayout(Context context) {
		super(context);
	}
	
	public SettingTableItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SettingTableItemLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SettingTableItemLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	
	public void setIconColor(int color) {
		this.mIconColor = color;
		if (mIsCircle) {
			// the circular profile icon keeps its own colors
		}
		else {
			BZImageViewStyle.getInstance(getContext()).apply(mIconColor, mIVProfile);
		}
		updateUI();
	}
	
	@Override
	public void apply(CommonBackgroundFragmentActivity activity, Integer color) {
		BZStyleManager.getInstance(mActivity).applyColor(color, this, true, new View[]{mIVProfile, mIVCircleProfile});
	}
}
