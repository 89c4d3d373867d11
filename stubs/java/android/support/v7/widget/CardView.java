// Stands in for android.support.v7.widget.CardView of the Android support library.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    private final GradientDrawable mCardBackground = new GradientDrawable();

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the color from android:background; the support CardView reads its own
        // cardBackgroundColor attribute instead.
        mCardBackground.setColor(getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.WHITE);
        setBackground(mCardBackground);
        setClipToOutline(true);
    }

    public void setCardBackgroundColor(int color) {
        mCardBackground.setColor(color);
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
    }

    public void setRadius(float radius) {
        mCardBackground.setCornerRadius(radius);
    }
}
