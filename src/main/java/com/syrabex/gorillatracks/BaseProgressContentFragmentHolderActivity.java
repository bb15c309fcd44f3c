/*
 * Shows or hides a progress overlay, with an optional title, for content-holding activities, using
 * the views that setup() looks up. Each method skips any view that is absent from the layout, and
 * leaving the screen through goBackInActivity hides the overlay first.
 */
package com.syrabex.gorillatracks;

import android.view.View;
import android.widget.TextView;

import com.app.gorillasafety.R;

public abstract class BaseProgressContentFragmentHolderActivity extends BaseContentFragmentHolderActivity {

	private View mProgress;
	private TextView mProgressTtitle;

	/**
	 * Does not call super.setup(), so only the two progress views are initialized here.
	 */
	@Override
	protected void setup() {
		mProgress = findViewById(R.id.lyt_progress);
		mProgressTtitle = (TextView) findViewById(R.id.txt_progress_title);
	}

	@Override
	public void showProgress() {
		if (mProgress != null) mProgress.setVisibility(View.VISIBLE);
		// The untitled variant hides any title left over from an earlier titled call.
		if (mProgressTtitle != null) mProgressTtitle.setVisibility(View.GONE);
	}

	@Override
	protected void goBackInActivity() {
		hideProgress();
		super.goBackInActivity();
	}

	@Override
	public void showProgress(int titleId) {
		if (mProgress != null) mProgress.setVisibility(View.VISIBLE);
		if (mProgressTtitle != null) {
			mProgressTtitle.setVisibility(View.VISIBLE);
			mProgressTtitle.setText(titleId);
		}
	}

	@Override
	public void showProgress(String title) {
		if (mProgress != null) mProgress.setVisibility(View.VISIBLE);
		if (mProgressTtitle != null) {
			mProgressTtitle.setVisibility(View.VISIBLE);
			mProgressTtitle.setText(title);
		}
	}

	@Override
	public void hideProgress() {
		// Only the overlay is hidden; the title keeps its visibility until the next showProgress
		// call sets it.
		if (mProgress != null) mProgress.setVisibility(View.GONE);
	}
}
