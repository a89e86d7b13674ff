/*
 * When an animation ends, clears the main activity's marker-open flag and refreshes the taxi
 * display. It refreshes the nearest taxi time if the setting enables that display, otherwise the
 * available taxi count.
 */
package com.solteno;

import android.animation.Animator;

import com.solteno.util.AppSettings;

class TaxiAvailabilityAnimatorListener implements Animator.AnimatorListener {
	final MainActivity mainActivity;

	TaxiAvailabilityAnimatorListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		mainActivity.driverMarkerOpened = false;
		if(AppSettings.getEnableNearestTaxiTimeDisplay()) {
			mainActivity.refreshNearestTaxiTime();	
		}else {
			mainActivity.onGetAvailableTaxiNumber();
		}
		
		// This runs on both branches, so the nearest taxi time is requested even when the count
		// was shown.
		mainActivity.onGetNearestTaxiTime();
		
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
