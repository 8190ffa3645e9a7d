package com.belverel.xdfplus.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belverel.xdfplus.R;

/**
 * Page slider of the reader: a SeekBar (seekPage) and a page label (pageTextView) from
 * xdf_page_slide.<br>
 * Progress is taken as given: the reader uses it 1-based (progress - 1 is the page it opens), and
 * the label shows "progress / max".
 */
public class ProgressViewWidget extends LinearLayout {
	private SeekBar mSeekBar;
	private TextView mPageTextView;

	public ProgressViewWidget(Context context) {
		super(context);
		init(context);
	}

	public ProgressViewWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		inflate(context, R.layout.xdf_page_slide, this);
		mSeekBar = (SeekBar) findViewById(R.id.seekPage);
		mPageTextView = (TextView) findViewById(R.id.pageTextView);
		update();
	}

	public void setMax(int max) {
		mSeekBar.setMax(max);
		update();
	}

	public void setProgress(int progress) {
		mSeekBar.setProgress(progress);
	}

	/**
	 * The listener receives the inner SeekBar, so seekBar.getProgress() is this widget's progress.
	 */
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		mSeekBar.setOnSeekBarChangeListener(listener);
	}

	/**
	 * Refreshes the page label after the progress or the maximum has changed.
	 */
	public void update() {
		mPageTextView.setText(mSeekBar.getProgress() + " / " + mSeekBar.getMax());
	}
}
