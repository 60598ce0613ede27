/*
 * Shows an integer setting as a dialog with a message, a large value label and a seek bar, and
 * saves the choice while the bar moves. The constructor reads the message, suffix, default and
 * maximum from the android-namespace XML attributes. The dialog view is built once, and each
 * showing resets the bar's range and position from mMax and mValue. The stored value is the raw
 * bar progress starting at 0, while the label shows progress plus mMin, so with max 100 the bar
 * runs 0 to 99 and the label 1 to 100.
 */
package jp.co.calnonex.crystalwallpaperfree;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final String androidns="http://schemas.android.com/apk/res/android";
	private static final int LAYOUT_PADDING = 10;
	
	private SeekBar seekbar;
	private TextView mSplashText, mValueText;
	private Context mContext;
	
	private String mDialogMessage, mSuffix;
	private int mDefault, mMin, mMax, mValue = 0;
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context,attrs); 
		mContext = context;
		
		mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");
		mSuffix = attrs.getAttributeValue(androidns,"text");
		mDefault = attrs.getAttributeIntValue(androidns,"defaultValue", 0); 
		// mMin is not read from XML; the bar's range is shifted by it, so the label always shows
		// progress + 1.
		mMin = 1; // 最低レベル1 
		mMax = attrs.getAttributeIntValue(androidns,"max", 100); 
	}
    
	/**
	 * Asks the change listener on every change, including mid-drag, and keeps and persists the
	 * value only if it accepts, so the stored value follows the thumb before the dialog closes.
	 */
	public void onProgressChanged(SeekBar seek,int value, boolean fromTouch) {
		// The label adds mMin and the optional suffix, so progress 4 with suffix "%" reads "5%".
		String t = String.valueOf(value+mMin);
		mValueText.setText(mSuffix == null? t: t.concat(mSuffix));
		if(callChangeListener(new Integer(value))) {
			mValue = value;
			if(shouldPersist()) {
				persistInt(value);
			}
		}
	}
	
	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
	
	@Override 
	protected View onCreateDialogView() { 
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(mContext); 
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(LAYOUT_PADDING,LAYOUT_PADDING,LAYOUT_PADDING,LAYOUT_PADDING);
		
		mSplashText = new TextView(mContext);
		if(mDialogMessage != null) {
			mSplashText.setText(mDialogMessage);
			mSplashText.setTextColor(Color.WHITE);
		}
		layout.addView(mSplashText);
		
		// The value label must exist before the listener is attached and the progress set, because
		// onProgressChanged writes to it.
		mValueText = new TextView(mContext);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setTextSize(32);
		mValueText.setTextColor(Color.WHITE);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                               LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(mValueText, params);
		
		seekbar = new SeekBar(mContext);
		seekbar.setOnSeekBarChangeListener(this);
		
		// Reads the saved progress, falling back to the XML default, before the bar is positioned.
		if(shouldPersist()) {
			mValue = getPersistedInt(mDefault);
		}
        
		// The range is mMax - mMin so that the top progress maps back to mMax in the label.
		seekbar.setMax(mMax-mMin);
		seekbar.setProgress(mValue);
		layout.addView(seekbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				                                              LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override 
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v); 
		// Reapplied on every showing so that values changed through setMax or setProgress after
		// the view was built take effect.
		seekbar.setMax(mMax-mMin);
		seekbar.setProgress(mValue);
	}
	
	@Override 
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// When restoring, a preference that does not persist starts at 0; otherwise the
		// framework's default must be an Integer.
		if(restore) {
			mValue = shouldPersist()? getPersistedInt(mDefault): 0; 
		} else {
			mValue = (Integer)defaultValue;
		}
	}

	public void setMax(int max) {
		mMax = max; 
	}

	public int getMax() {
		return mMax; 
	}

	public void setProgress(int progress) { 
		mValue = progress;
		// Before the dialog view is first built there is no bar, so only mValue changes and
		// onBindDialogView applies it later.
		if(seekbar != null) {
			seekbar.setProgress(progress);
		}
	}

	public int getProgress() { 
		return mValue; 
	}
}
