/*
 * Animates a view's layout height from start to end over continueTime ms by driving a value from 1
 * to 100 and turning each frame's value into an interpolation fraction.
 */
package com.solverix.sports.animation;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.view.View;

public class HeightAnimation {
	
	
	public static void rectHeightAnimation(final View target,int continueTime, final int start, final int end){
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 100.0f);
		valueAnimator.addUpdateListener(new AnimatorUpdateListener() {
			private IntEvaluator mEvaluator = new IntEvaluator();

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Truncation makes the fraction move in hundredths from 0.01: with start 0 and end
				// 200, the first frame sets height 2 and the last sets 200.
				int currentValue = (int) Float.parseFloat(animation
						.getAnimatedValue().toString());
				float fraction = currentValue / 100f;
				target.getLayoutParams().height = mEvaluator.evaluate(fraction,
						start, end);
				target.requestLayout();
			}
		});
		valueAnimator.setDuration(continueTime).start();
	}

}
