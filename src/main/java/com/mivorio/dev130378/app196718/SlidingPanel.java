/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation when constructed. hideAnimationListener sets the panel to GONE when an animation ends,
 * and SavedState carries one integer through a Parcel for view state saving.
 */
package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private Animation animation = null;
	private boolean isShowing = false;
	private int duration = 300;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ScrimStyleables.SlidingPanel, 0, 0);
		// Falls back to 300 ms when the attribute is not set.
		duration = a.getInt(0, 300);
		a.recycle();

		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Hides the panel only after the animation finishes, so the fade stays visible while it runs.
	 */
	Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(View.GONE);
		}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}
	};

	/**
	 * Writes the superclass state first and savedValue after it; the Parcel constructor reads in
	 * the same order.
	 */
	static class SavedState extends BaseSavedState {
		int savedValue;

		private SavedState(Parcel in) {
			super(in);
			savedValue = in.readInt();
		}		
		/**
		 * The byte argument only distinguishes this package-visible constructor, used by CREATOR,
		 * from the private one.
		 */
		SavedState(Parcel in, byte v) {	
			this(in);
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        out.writeInt(savedValue);
		}
		public static final Parcelable.Creator<SavedState> CREATOR
        	= new Parcelable.Creator<SavedState>() {
				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in, (byte)0);
				}
				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
	}
}
