/*
 * A flow page that lists activity phrases two per row, locks those not unlocked in the current
 * toy's profile, and plays a chosen phrase on the toy. Each attach binds views and registers for
 * the profile-download and toy-connected notifications. The first attach also connects to the toy
 * over BLE, reads the profile's phrase string and the default phrase list, and installs the
 * adapter. The adapter hands each MoreOptionsItemView row its two phrases, the profile string and
 * this view as listener, and a changed profile download refreshes the rows.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.android.Application;
import com.draletix.NotificationCenter;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MoreOptionsView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver, FlowPage, MoreOptionsItemView.PhraseSelectListener {

	final static String PLACEHOLDER_TEXT = "?";
	final static String TYPE_TEXT = "text";
	final static String TYPE_HIDDEN = "hidden";
	final static String TYPE_HANDLE = "handle";

	@Bind(R.id.backButton) ImageButton backButton;
	@Bind(R.id.titleLabel) TextView titleLabel;
	@Bind(R.id.subTitleLabel) TextView subTitleLabel;
	@Bind(R.id.optionsList) ListView optionsList;
	/**
	 * Null until setupViews; while null, the adapter reports zero rows.
	 */
	private ArrayList<String> phrases;
	private Handler handler;

	public MoreOptionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSaveEnabled(true);
	}
	/**
	 * Reused on every save; it holds the superclass state under this class's name, the key
	 * onRestoreInstanceState reads back.
	 */
	Bundle stateBundle = new Bundle();
    /**
     * Taken from CharacterManager when the view is built. It is replaced whenever
     * ToyConnectedNotification arrives.
     */
    private ToyDevice toy = CharacterManager.getInstance().getCurrentToy();
    /**
     * Guards setupViews so it runs once per instance, even though the view can be attached several
     * times.
     */
    private boolean viewsSetUp = false;
    /**
     * Null before setup and "" when the toy has no profile. Since neither contains a quoted index,
     * every phrase then shows as locked.
     */
    private String profilePhrases = null;

    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Binding happens on every attach because detach unbinds, and it must come before
		// setupViews, which uses the bound fields.
		ButterKnife.bind(this);
		if (!isInEditMode()) {
			NotificationCenter.getInstance().addObserver("kProfilesDownloadedNotification", this);
			NotificationCenter.getInstance().addObserver("ToyConnectedNotification", this);

			if (!viewsSetUp) {
				setupViews();
				viewsSetUp = true;
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// After this the bound fields are null until the next attach, and the notifications are no
		// longer received.
		ButterKnife.unbind(this);
		NotificationCenter.getInstance().removeObserver("kProfilesDownloadedNotification", this);
		NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
	}
	
	@Override
	protected void finalize() {
		AppLog.debug("More options view finalized");
	}
	
	@Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        stateBundle.putParcelable(getClass().getName(), super.onSaveInstanceState());
         return stateBundle;
    }
	
	public void setupViews() {
		titleLabel.setTypeface(Fonts.getTypeface(Fonts.TITLE_FONT));
		subTitleLabel.setTypeface(Fonts.getTypeface(Fonts.SUBTITLE_FONT));

		handler = new Handler();
		BleCentralProvider.getInstance().connectDevice(toy.getBleDeviceName(), true);

		// With no profile, the empty string passed to every row locks all phrases.
		if (toy.getProfile() == null) profilePhrases = "";
		else profilePhrases = toy.getProfile().getString("_phrases");
		phrases = MainActivity.getInstance().defaultActivityPhrases();
		// The divider height is scaled by AutoUtils from a percentage-of-width size.
		optionsList.setDividerHeight(AutoUtils.getPercentWidthSize(10));
		optionsList.setAdapter(optionsAdapter);
		optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
	    if (state instanceof Bundle) {
	    	Bundle b = (Bundle) state;
	    	state = b.getParcelable(getClass().getName());
	    }
	    super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
	    // Freezes only this view's own state, so child views do not save theirs separately; the
	    // thaw below mirrors it.
	    dispatchFreezeSelfOnly(container);
	}
	
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
	    dispatchThawSelfOnly(container);
	}

	@Override 
	public FlowManager.AnimationType getFlowEnterDirection() {
		return 	FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE;
	}

	@Override 
	public FlowManager.AnimationType getFlowExitDirection() {
		return FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE;
	}

	@Override public void onFlowShown() { }

	@Override 
	public void onFlowHidden() { 
		// Removes any toyNotFoundCheck still queued on the handler created in setupViews.
		handler.removeCallbacks(toyNotFoundCheck);
	}

	@Override
	public boolean allowsBackNavigation() {
		return true;
	}

	/**
	 * If the toy is still not connected when this runs, it re-enables interaction and shows the
	 * not-found dialog. onFlowHidden removes it so it cannot fire after leaving.
	 */
	private Runnable toyNotFoundCheck = new Runnable() {
		@Override public void run() {
			if(!toy.isConnected()) {
				MainActivity.setUserInteractionEnabled(true, null);
				AppUtils.showConfirmDialog("Error",getResources().getString(R.string.spidy_not_found_msg),
						null, getResources().getString(R.string.ok), null);
			}
		}
	};

	/**
	 * Goes back with the same animation that getFlowExitDirection reports.
	 */
	@OnClick(R.id.backButton) public void onBackClicked() { FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE); }

	@Override
	public void handleNotification(String name, final Object... args) {
		if(name.equals("ToyConnectedNotification")) {
			toy = CharacterManager.getInstance().getCurrentToy();
			// The field takes the new value, null included, and nothing else runs for this
			// notification.
			if(toy == null) return;
		} else if(name.equals("kProfilesDownloadedNotification")) {
            try {
                // Any failure here, such as a missing profile, is only logged. Empty or unchanged
                // phrase strings are ignored, so the previous unlock state stays.
                String updatedPhrases = toy.getProfile().getString("_phrases");
                if (!TextUtils.isEmpty(updatedPhrases) && !updatedPhrases.equals(profilePhrases)) {
                    profilePhrases = updatedPhrases;
                    // The adapter refresh is posted through runOnMainThread, and getView then
                    // rebuilds each row with the new profilePhrases.
                    Application.getInstance().runOnMainThread(new Runnable() {
                        @Override public void run() {
                            try {
                                optionsAdapter.notifyDataSetChanged();
                            } catch (Exception e) { }
                        }
                    });
                }
            } catch(Exception e) { AppLog.warn(e); }
		}
	}

	@Override public void onPhraseSelected(String phrase) {
		// The connection check uses the toy field, but the phrase is played on the toy
		// CharacterManager currently reports.
		if(toy.isConnected()) {
			try {
				CharacterManager.getInstance().getCurrentToy().playActivity(phrase);
			} catch(Exception e) {
				AppLog.warn(e);
			}
		} else AppUtils.showConfirmDialog("Error", "Toy is not connected at the moment, please try again later.", null, "OK", null);
	}

	private BaseAdapter optionsAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// Two phrases per row, rounded up; for example, 5 phrases give ceil(2.5) = 3 rows.
			return phrases != null ? (int)Math.ceil((double)phrases.size() / 2) : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is cast back and reconfigured; otherwise a new row is built with
			// MainActivity's context.
			MoreOptionsItemView item = (MoreOptionsItemView)convertView;
			if(item == null) item = new MoreOptionsItemView(MainActivity.getInstance());
			if(phrases != null && phrases.size() > 0) {
				// Row p shows phrases 2p and 2p+1. In the 5-phrase case, row 2 asks for index 5,
				// gets null, and hides its second slot.
				item.setOptions(getPhrase(position * 2), getPhrase(position * 2 + 1), profilePhrases, MoreOptionsView.this);
			}
			return item;
		}
	};

	public String getPhrase(int index) {
		// Out-of-range indexes give null, which setOptions treats as an empty slot. phrases must
		// not be null here.
		return index >= 0 && index < phrases.size() ? phrases.get(index) : null;
	}
}
