/*
 * Plays a completion animation: a main badge grows from nothing, then its image spins continuously
 * while a checkmark wipes in from left to right and six small sparkle images pulse in turn. The
 * layout is inflated in the constructor. Views are looked up and shrunk to zero scale in
 * onFinishInflate. onLayout places every child inside a centered square and starts the sequence
 * once. Sparkles are driven by a background Timer whose ticks are posted back through a Handler.
 * stopAnimation clears pending Handler work, the spin, the timer and the checkmark animator.
 */
package com.prisalor.loyalty;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prisalor.common.style.BZImageViewStyle;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LoyaltyCompletionView extends ViewGroup {

	/**
	 * Durations are in milliseconds. Sparkles take 500 ms to grow or shrink, shorter than the 800
	 * ms timer period, so each pulse finishes before the next tick.
	 */
	private final int SPARKLE_ANIMATION_TIME = 500;
	private final int CHECKMARK_ANIMATION_TIME = 600;
	private final int CHECKMARK_SPIN_TIME = 8000;
	
	/**
	 * When true, the first layout with a non-zero size starts the animation; otherwise callers
	 * must call beginAnimation themselves.
	 */
	public boolean autoStart = true;
	
	private ViewGroup mVGMain;
	private ImageView mIVMain;
	
	private ViewGroup mVGCheckmark;
	private ImageView mIVCheckmark;
	
	private ArrayList<ImageView> mSmallImageViews = new ArrayList<ImageView>();
	
	private Timer mSparkleTimer;
	private ValueAnimator mCheckmakAnimator;
	
	/**
	 * Guards onLayout so repeated layout passes do not restart the sequence.
	 */
	private boolean mAnimationStarted = false;
	private boolean mNeedAnimationStop;
	/**
	 * Sparkle counter. After the first tick it stays between the list size and twice the size
	 * minus one, so index - 1 is never negative.
	 */
	private int mAnimationIndex = 0;
	/**
	 * Created on the constructing thread, normally the UI thread. Timer ticks post here so view
	 * changes run on that thread.
	 */
	private Handler mHandler = new Handler();;
	
	public LoyaltyCompletionView(Context context) {
		this(context, null);
	}
	
	public LoyaltyCompletionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoyaltyCompletionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		initializeViews(context);
	}
	
	private void initializeViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.loyalty_completion, this);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mVGMain = findViewById(R.id.vgMain);
		mIVMain = findViewById(R.id.ivMain);
		mVGCheckmark = findViewById(R.id.vgCheckmarkHolder);
		mIVCheckmark = findViewById(R.id.ivCheckmark);
		
		ImageView ivSmall1 = findViewById(R.id.ivSmall1);
		mSmallImageViews.add(ivSmall1);
		ImageView ivSmall2 = findViewById(R.id.ivSmall2);
		mSmallImageViews.add(ivSmall2);
		ImageView ivSmall3 = findViewById(R.id.ivSmall3);
		mSmallImageViews.add(ivSmall3);
		ImageView ivSmall4 = findViewById(R.id.ivSmall4);
		mSmallImageViews.add(ivSmall4);
		ImageView ivSmall5 = findViewById(R.id.ivSmall5);
		mSmallImageViews.add(ivSmall5);
		ImageView ivSmall6 = findViewById(R.id.ivSmall6);
		mSmallImageViews.add(ivSmall6);
		
		initializeViews();
	}
	
	/**
	 * Everything starts invisible at zero scale. Badge and sparkles only appear through the scale
	 * animations.
	 */
	private void initializeViews() {
		mVGMain.setScaleX(0);
		mVGMain.setScaleY(0);
		
		for (ImageView iv : mSmallImageViews) {
			iv.setScaleX(0);
			iv.setScaleY(0);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getMeasuredWidth() - getPaddingRight();
        int paddingBottom = getMeasuredHeight() - getPaddingBottom();

        int contentWidth = paddingRight - paddingLeft;
        int contentHeight = paddingBottom - paddingTop;
        
        // Side of the largest centered square that fits inside the padding. For 300×200 content it
        // is 200, and startX is paddingLeft + 50.
        int radius = Math.min(contentWidth, contentHeight);
        int startX = paddingLeft + (contentWidth - radius) / 2;
        int startY = paddingTop + (contentHeight - radius) / 2;
        
        RelativeLayout.LayoutParams checkmarkLayoutParams = (RelativeLayout.LayoutParams) mVGCheckmark.getLayoutParams();
        checkmarkLayoutParams.width = radius / 5;
        checkmarkLayoutParams.height = radius / 5;
        mVGCheckmark.requestLayout();
        
        // The badge is half the square's side and is offset by a quarter, so it sits in the
        // middle. The image pivot at a quarter of the side is the badge's own center.
        resizeView(mVGMain, startX + radius / 4, startY  + radius / 4, radius / 2, radius / 2);
        mIVMain.setPivotX(radius / 4);
        mIVMain.setPivotY(radius / 4);
        
        // Sparkles sit at fixed fractions of the square around the badge. List positions do not
        // follow the ivSmall numbering, which sets the order in which they pulse.
        resizeView(mSmallImageViews.get(3), startX + (radius - radius / 10) / 2, startY  + radius / 15, radius / 10, radius / 10);
        
        resizeView(mSmallImageViews.get(1), startX + radius * 5 / 6, startY  + radius / 2, radius / 12, radius / 12);
        resizeView(mSmallImageViews.get(4), startX + radius * 5 / 8, startY  + radius * 23 / 28, radius / 14, radius / 14);
        resizeView(mSmallImageViews.get(2), startX + radius / 4, startY  + radius * 13 / 16, radius / 16, radius / 16);
        resizeView(mSmallImageViews.get(5), startX + radius / 10, startY  + radius * 7 / 36, radius / 18, radius / 18);
        resizeView(mSmallImageViews.get(0), startX + (radius / 10) + (radius / 40), startY  + radius * 7 / 36, radius / 20, radius / 20);
        
        // The size check waits for a real measured size, since the rotation pivot and checkmark
        // matrix depend on view sizes.
        if (autoStart && !mAnimationStarted && radius > 0) {
        	mAnimationStarted = true;
        	beginAnimation();
        }
	}

	/**
	 * The start is delayed by 1000 ms on the Handler, so stopAnimation can still cancel it before
	 * anything moves.
	 */
	public void beginAnimation() {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				internalBeginAnimation();
			}
		}, 1000);
	}
	
	/**
	 * The flag stops the sparkle timer from being created if the badge's grow animation is still
	 * running when this is called.
	 */
	public void stopAnimation() {
		mHandler.removeCallbacksAndMessages(null);
		mIVMain.clearAnimation();
		
		mNeedAnimationStop = true;
		
		if (mSparkleTimer != null) {
			mSparkleTimer.cancel();
			mSparkleTimer = null;
		}
		
		if (mCheckmakAnimator != null) {
			mCheckmakAnimator.cancel();
		}
	}
	
	public void applyStyle(Context context, UiSettings uiSettings) {
		BZImageViewStyle.getInstance(context).apply(uiSettings.getButtonBgColor(), mIVMain, 
				mSmallImageViews.get(0),
				mSmallImageViews.get(1),
				mSmallImageViews.get(2),
				mSmallImageViews.get(3),
				mSmallImageViews.get(4),
				mSmallImageViews.get(5));
		
		BZImageViewStyle.getInstance(context).apply(uiSettings.getButtonTextColor(), mIVCheckmark);
	}
	
	/**
	 * Measures the child with AT_MOST limits, places it at (x, y), and centers its pivot so scale
	 * animations grow from the middle.
	 */
	private void resizeView(View view, int x, int y, int maxWidth, int maxHeight) {
		view.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
		int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
		view.layout(x, y, x + width, y + height);
		view.setPivotX(width / 2);
		view.setPivotY(height / 2);
	}
	
	/**
	 * Resets the checkmark to fully hidden (percent 0) before the badge grows. Only after the grow
	 * ends do the checkmark, spin and sparkles start.
	 */
	private void internalBeginAnimation() {
		mIVCheckmark.setImageMatrix(calculateCheckmarkMatrix(0f));
		mNeedAnimationStop = false;
		
		final RotateAnimation rotateAnimation = new RotateAnimation(0, 360, mVGMain.getWidth() / 2, mVGMain.getHeight() / 2);
		rotateAnimation.setDuration(CHECKMARK_SPIN_TIME);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		
		mVGMain.animate()
		.scaleX(1.0f)
		.scaleY(1.0f)
		.setDuration(CHECKMARK_ANIMATION_TIME)
		.setInterpolator(new LinearInterpolator())
		.withEndAction(new Runnable() {
			
			@Override
			public void run() {
				animateCheckmark();
				mIVMain.startAnimation(rotateAnimation);
		        
				// The timer is replaced rather than added, so only one sparkle cycle runs. It
				// fires immediately and then every 800 ms.
				if (!mNeedAnimationStop) {
					if (mSparkleTimer != null) {
						mSparkleTimer.cancel();
					}
					
					mSparkleTimer = new Timer();
					mSparkleTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									animateSparkle();
								}
							});
						}
					}, 0, 800);
				}
			}
		});
	}
	
	/**
	 * Any running checkmark animator is cancelled first so two animators never update the same
	 * matrix.
	 */
	private void animateCheckmark() {
	    if (mCheckmakAnimator != null) {
	    	mCheckmakAnimator.cancel();
	    }

		mCheckmakAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(CHECKMARK_ANIMATION_TIME);
		mCheckmakAnimator.addUpdateListener(new AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float newValue = (Float) animation.getAnimatedValue();
				mIVCheckmark.setImageMatrix(calculateCheckmarkMatrix(newValue));
				mIVCheckmark.postInvalidate();
			}
		});
		
		mCheckmakAnimator.start();
	}
	
	/**
	 * percent runs from 0 (hidden) to 1 (fully shown). Right padding hides the unrevealed part.
	 * With a 100 px holder and percent 0.25 the padding is 75, so the drawable's left quarter is
	 * fitted into the remaining 25 px.
	 */
	private Matrix calculateCheckmarkMatrix(float percent) {
		Matrix matrix = mIVCheckmark.getImageMatrix();
		int viewWidth = mVGCheckmark.getWidth();
		int viewHeight = mVGCheckmark.getHeight();
		int drawableWidth = mIVCheckmark.getDrawable().getIntrinsicWidth();
		int drawableHeight = mIVCheckmark.getDrawable().getIntrinsicHeight();
		
		mVGCheckmark.setPadding(0, 0, (int) (viewWidth * (1.0f - percent)), 0);
		mVGCheckmark.requestLayout();
		
		// Reads back the padding just set, so the target rectangle covers only the revealed width.
		viewWidth -= mVGCheckmark.getPaddingRight();

		RectF drawableRect = new RectF(0, 0, drawableWidth * percent, drawableHeight);
		RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
		
		// CENTER keeps the aspect ratio of the cropped drawable slice while fitting it into the
		// visible area.
		matrix.setRectToRect(drawableRect, viewRect, ScaleToFit.CENTER);
		
		return matrix;
	}
	
	private void animateSparkle() {
		// On the first tick there is no earlier sparkle to shrink.
		if (mAnimationIndex > 0) {
			hideSparkle(mAnimationIndex - 1);
		}
		
		showSparkle(mAnimationIndex);
		
		// Adding the size keeps the counter at size or above. With six sparkles: 0 → 7, 7 → 8, …,
		// 11 → 6, 6 → 7, and the modulo in show/hide maps these back to 0–5.
		mAnimationIndex = (mAnimationIndex + 1) % mSmallImageViews.size() + mSmallImageViews.size();
	}
	
	private void showSparkle(int index) {
		ImageView iv = mSmallImageViews.get(index % mSmallImageViews.size());
		iv.clearAnimation();
		iv.animate()
		.scaleX(1.0f)
		.scaleY(1.0f)
		.setDuration(SPARKLE_ANIMATION_TIME);
	}
	
	/**
	 * Shrinks to 0.01 rather than 0.
	 */
	private void hideSparkle(int index) {
		ImageView iv = mSmallImageViews.get(index % mSmallImageViews.size());
		iv.clearAnimation();
		iv.animate()
		.scaleX(0.01f)
		.scaleY(0.01f)
		.setDuration(SPARKLE_ANIMATION_TIME);
	}
}
