/*
 * Shows one list row with up to two phrase options, each paired with a lock icon. setOptions
 * stores both phrases and the listener, then sets up each slot in one of three ways. An empty slot
 * is hidden, a phrase that is not unlocked shows blank text with its lock, and an unlocked phrase
 * shows its handle text. After that, the label text doubles as the lock state: a tap on a slot
 * with text passes its phrase to the listener, and a tap on a blank slot shows the locked-content
 * dialog.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.common.AppUtils;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class MoreOptionsItemView extends AutoRelativeLayout {

	private String phraseOne;
	private String phraseTwo;

	@Bind(R.id.optionOne) TextView optionOneLabel;
	@Bind(R.id.optionTwo) TextView optionTwoLabel;
	@Bind(R.id.lockOne) ImageView lockOneIcon;
	@Bind(R.id.lockTwo) ImageView lockTwoIcon;
	/**
	 * Null until setOptions runs, and while it is null both click handlers do nothing.
	 */
	PhraseSelectListener listener;

	public MoreOptionsItemView(Context context) {
		super(context);
		init();
	}

	public MoreOptionsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MoreOptionsItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Inflates the row layout into this view. Binding and fonts are skipped in the layout editor,
	 * and setupTypefaces must come after bind because it uses the bound labels.
	 */
	private void init() {
		inflate(getContext(), R.layout.v3_more_options_item, this);
		if(!isInEditMode()) {
			ButterKnife.bind(this);

			setupTypefaces();
		}
	}

	public void setupTypefaces() {
		optionOneLabel.setTypeface(Fonts.getTypeface(Fonts.ITEM_FONT));
		optionTwoLabel.setTypeface(Fonts.getTypeface(Fonts.ITEM_FONT));
	}

	@OnClick(R.id.optionOne) public void onOptionOneClicked() {
		if(listener != null) {
			// Blank text is the only sign of a locked slot here, so an unlocked phrase whose
			// handle lookup gave empty text also gets the locked dialog.
			if(!TextUtils.isEmpty(optionOneLabel.getText())) {
				listener.onPhraseSelected(phraseOne);
			} else {
				AppUtils.showConfirmDialog("Content locked", "Double press the spider button and guess a phrase to unlock hidden content. Try \"What time is it?\" or \"Do you know Peter Parker?\"",
										   null, "OK", null);
			}
		}
	}

	@OnClick(R.id.optionTwo) public void onOptionTwoClicked() {
		if(listener != null) {
			if(!TextUtils.isEmpty(optionTwoLabel.getText())) {
				listener.onPhraseSelected(phraseTwo);
			} else {
				AppUtils.showConfirmDialog("Content locked", "Double press the spider button and guess a phrase to unlock hidden content. Try \"What time is it?\" or \"Do you know Peter Parker?\"",
										   null, "OK", null);
			}
		}
	}

	/**
	 * Runs for new and recycled rows alike, so each branch sets both label and lock visibility
	 * explicitly. A null phrase counts as empty.
	 */
	public void setOptions(String phraseOne, String phraseTwo, String unlockedPhrases, PhraseSelectListener listener) {
		this.phraseOne = phraseOne;
		this.phraseTwo = phraseTwo;
		this.listener = listener;
		try {
			if(TextUtils.isEmpty(phraseOne)) {
				// INVISIBLE keeps the empty slot's space, so the other option stays in place.
				optionOneLabel.setVisibility(View.INVISIBLE);
				lockOneIcon.setVisibility(View.GONE);
			} else {
				optionOneLabel.setVisibility(View.VISIBLE);
				// a phrase is unlocked when its quoted index appears in the unlocked phrases
				boolean isLocked = (TextUtils.isEmpty(unlockedPhrases) || !unlockedPhrases.contains("\"" + MainActivity.getInstance().defaultActivityPhrases().indexOf(phraseOne) + "\""));
				// For example, if phraseOne is at index 3 of the default phrase list, it unlocks
				// only when unlockedPhrases contains "3" with its quotes. A phrase missing from
				// that list gets index -1 and would need "-1".
				if(isLocked) {
					optionOneLabel.setText("");
					lockOneIcon.setVisibility(View.VISIBLE);
				} else {
					optionOneLabel.setText(MainActivity.getInstance().defaultActivitiesHandlesMap().optString(phraseOne));
					lockOneIcon.setVisibility(View.GONE);
				}
			}
			
			if(TextUtils.isEmpty(phraseTwo)) {
				optionTwoLabel.setVisibility(View.INVISIBLE);
				lockTwoIcon.setVisibility(View.GONE);
			} else {
				optionTwoLabel.setVisibility(View.VISIBLE);
				boolean isLocked = !(!TextUtils.isEmpty(unlockedPhrases) && unlockedPhrases.contains("\"" + MainActivity.getInstance().defaultActivityPhrases().indexOf(phraseTwo) + "\""));
				if(isLocked) {
					optionTwoLabel.setText("");
					lockTwoIcon.setVisibility(View.VISIBLE);
				} else {
					optionTwoLabel.setText(MainActivity.getInstance().defaultActivitiesHandlesMap().optString(phraseTwo));
					lockTwoIcon.setVisibility(View.GONE);
				}
			}
		} catch(Exception e) {
			// An exception from the MainActivity lookups is only logged, and any slot not yet
			// reached keeps the state it had before.
			AppLog.warn(e);
		}
	}

	/**
	 * Implemented by MoreOptionsView. It receives the stored phrase itself, not the handle text
	 * shown in the label.
	 */
	interface PhraseSelectListener {
		void onPhraseSelected(String phrase);
	}
}
