/*
 * A LinearLayout whose corners are cut by a CommonCornerLayout. draw passes the canvas to the
 * helper, which calls superDraw for the normal rendering and then erases the corners.
 */
package com.prisalor.common.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.prisalor.layout.R;

public class RoundedCornerLinearLayout extends LinearLayout implements CommonCornerLayoutInterface {

    private CommonCornerLayout mCornerLayout = new CommonCornerLayout();

    public RoundedCornerLinearLayout(Context context) {
        super(context);

        init(context,null,0);
    }

    public RoundedCornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context,attrs,0);
    }

    public RoundedCornerLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context,attrs,defStyle);
    }

    private void init(Context context,AttributeSet attrs, int defStyle) {

        // Uses the RoundedCornerRelativeLayout styleable's cornerRadiusSize in whole pixels,
        // falling back to CORNER_RADIUS when it is not set.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedCornerRelativeLayout);
        int cornerRadius = typedArray.getDimensionPixelSize(R.styleable.RoundedCornerRelativeLayout_cornerRadiusSize, CommonCornerLayout.CORNER_RADIUS);

        typedArray.recycle();

        setCornerRadius(cornerRadius);
    }

    /**
     * invalidate triggers a redraw, during which the helper remakes its mask for the new radius.
     */
    public void setCornerRadius(float radius) {
        mCornerLayout.setCornerRadius(radius);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        mCornerLayout.draw(this, canvas);
    }

    /**
     * Exposes LinearLayout's own draw to the helper. Routing through draw instead would re-enter
     * the helper endlessly.
     */
    @Override
    public void superDraw(Canvas canvas) {
        super.draw(canvas);
    }
}
