/*
 * A vertical two-state switch whose thumb sits at the top for headphone (true) or at the bottom
 * for telephone (false). Touches either tap the switch to a side or drag the thumb within bounds
 * computed in onLayout. On release the thumb animates to a side, and the animator listener swaps
 * the icon and notifies OnChangeStateListener only when that animation ends. setState moves the
 * thumb at once and notifies no one.
 */
package com.jalbevex.listeningdevice.ui.customs;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.jalbevex.listeningdevice.R;

import java.util.Calendar;

/**
 * Purpose: custom toggle-button
 */
public class MicSwitcher extends RelativeLayout implements View.OnTouchListener
{
	private static final int DURATION = 150;

	private ImageView mIvBackground;
	private ImageView mIvThumb;
	private OnChangeStateListener mListener;
	private boolean mState = false;   // true - headphone, false - telephone
	private boolean mFlagEnable = true;
	/**
	 * Time of ACTION_DOWN, compared on ACTION_UP against DURATION to tell a tap from a drag.
	 */
	private long startClickTime = 0;
	private float mDownY = 0;
	private float mCurrentY;
	private float mTopMaxY, mBottomMaxY;
	/**
	 * Fires for every thumb animation started through animate(), so each tap or drag release ends
	 * with the icon matching mState and one listener call.
	 */
	private final Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animator)
		{

		}

		@Override
		public void onAnimationEnd(Animator animator)
		{
			mIvThumb.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
					mState ? R.drawable.ic_svg_switch_mic_circle_headphone : R.drawable.ic_svg_switch_mic_circle_telephone, null));
			if (mListener != null)
				mListener.onChange(mState);
		}

		@Override
		public void onAnimationCancel(Animator animator)
		{

		}

		@Override
		public void onAnimationRepeat(Animator animator)
		{

		}
	};

	public MicSwitcher(Context context)
	{
		super(context);
		init(context);
	}

	public MicSwitcher(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public MicSwitcher(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_mic_switcher, this);

		mIvBackground = findViewById(R.id.iv_background);
		mIvThumb = findViewById(R.id.iv_thumb);
		// View.animate() returns the same animator each time, so this listener set once covers
		// every later animate() call on the thumb.
		mIvThumb.animate().setListener(mAnimatorListener);

		setClickable(true);
		setOnTouchListener(this);
	}

	private float getNewY(float newY)
	{
		// Moves the thumb by the finger's change since the last event, then clamps it. Example:
		// thumb at 40, last finger y 100, new y 90 gives 30, kept within 0 to mBottomMaxY.
		newY = newY - mCurrentY + mIvThumb.getY();
		newY = newY < mTopMaxY ? mTopMaxY : newY;
		newY = newY > mBottomMaxY ? mBottomMaxY : newY;
		return newY;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		mTopMaxY = 0;
		// Example: height 120 and thumb 48 give a travel of 0 to 72. setState reapplies the
		// translation because these bounds are 0 before the first layout.
		mBottomMaxY = getHeight() - mIvThumb.getHeight();
		setState(mState);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (!mFlagEnable)
			return true;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mCurrentY = mDownY = event.getY();
				startClickTime = Calendar.getInstance().getTimeInMillis();
				return true;
			case MotionEvent.ACTION_UP:
				// a short touch counts as a click, a longer one as a drag
				if (Calendar.getInstance().getTimeInMillis() - startClickTime < DURATION)
				{
					// A tap is judged by where the finger went down compared with mBottomMaxY:
					// with a bottom of 72, a tap at y 50 chooses headphone and one at 100 chooses
					// telephone.
					if (mBottomMaxY > mDownY)
					{
						mState = true;
						mIvThumb.animate().translationY(mTopMaxY).setDuration(100).start();
					}
					else
					{
						mState = false;
						mIvThumb.animate().translationY(mBottomMaxY).setDuration(100).start();
					}
				}
				else
				{
					// Distance of the thumb from the bottom. Example: bottom 72 and thumb at 30
					// give 42, over half of 72 (36), so the thumb snaps up to headphone.
					float newInvY = mBottomMaxY - getNewY(event.getY());
					if (newInvY > mBottomMaxY / 2.0f)
					{
						mState = true;
						mIvThumb.animate().translationY(mTopMaxY).setDuration(100).start();
					}
					else
					{
						mState = false;
						mIvThumb.animate().translationY(mBottomMaxY).setDuration(100).start();
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled drag puts the thumb back on the unchanged state.
				setState(mState);
				return true;
			case MotionEvent.ACTION_MOVE:
				mIvThumb.setY(getNewY(event.getY()));
				mCurrentY = event.getY();
				return true;
		}
		// Other actions are consumed too, so the view handles the whole gesture itself.
		return true;
	}

	public void setOnChangeStateListener(OnChangeStateListener listener)
	{
		mListener = listener;
	}

	public void setEnable(boolean flagEnable)
	{
		mFlagEnable = flagEnable;
		// A disabled switch only changes look here; onTouch then consumes and ignores every touch.
		if (!flagEnable)
		{
			mIvBackground.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_svg_switch_mic_background_disable, null));
			mIvThumb.setAlpha(0.5f);
		}
		else
		{
			mIvBackground.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_svg_switch_mic_background, null));
			mIvThumb.setAlpha(1.0f);
		}
	}

	/**
	 * Used on layout and on cancel as well, so it must not call the listener; only finished
	 * animations report a change.
	 */
	public void setState(boolean state)
	{
		mState = state;
		if (mState)
			mIvThumb.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_svg_switch_mic_circle_headphone, null));
		else
			mIvThumb.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_svg_switch_mic_circle_telephone, null));
		mIvThumb.setTranslationY(mState ? mTopMaxY : mBottomMaxY);
	}

	public boolean getState()
	{
		return mState;
	}

	public interface OnChangeStateListener
	{
		void onChange(boolean state);
	}
}
