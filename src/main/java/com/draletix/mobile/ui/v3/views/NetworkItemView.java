/*
 * Shows one row of a network list. setNetwork fills in the name and a signal icon whose drawable
 * level comes from parsing the capabilities argument. It shows a lock when WifiConnectionManager
 * judges the address argument secured, and a check mark when the name equals connectedNetwork. A
 * row flagged as other hides the lock and signal and shows a forward arrow instead.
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

import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.draletix.wifi.WifiConnectionManager;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class NetworkItemView extends AutoRelativeLayout {

	public static final String OTHER_NETWORK_LABEL = "OTHER NETWORK";

	@Bind(R.id.nameLabel) CustomTextView nameLabel;
	@Bind(R.id.checkMark) TextView checkMark;
	@Bind(R.id.signalStrength) ImageView signalStrength;
	@Bind(R.id.forwardArrow) ImageView forwardArrow;
	@Bind(R.id.lock) ImageView lockIcon;
	private String networkName;
	private String networkAddress;
	/**
	 * Fallback level, used when capabilities does not parse as an integer.
	 */
	private int signalLevel = 4;

	public NetworkItemView(Context context) {
		super(context);
		init();
	}

	public NetworkItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NetworkItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Inflates the row layout. Binding and the font are skipped in the layout editor, and the font
	 * must come after bind.
	 */
	private void init() {
		inflate(getContext(), R.layout.v3_network_item, this);
		if(!isInEditMode()) {
			ButterKnife.bind(this);

			setupTypeface();
		}
	}

	public void setupTypeface() { nameLabel.setTypeface(Fonts.getTypeface(Fonts.ITEM_FONT)); }

	public void setNetwork(String name, String address, boolean isOther, String capabilities, String connectedNetwork) {
		networkName = name;
		networkAddress = address;
		try {
			// For example, "2" gives level 2. Null or non-numeric text throws, is logged and
			// resets the level to 4, so a recycled row never keeps an old level.
			signalLevel = Integer.parseInt(capabilities);
		} catch(Exception e) {
			AppLog.warn(e);
			signalLevel = 4;
		}
		nameLabel.setText(name);
		if(isOther) {
			lockIcon.setVisibility(View.GONE);
			// INVISIBLE hides the signal icon but keeps its space.
			signalStrength.setVisibility(View.INVISIBLE);
			forwardArrow.setVisibility(View.VISIBLE);
		} else {
			// The security check runs on the address argument, and a null or empty address counts
			// as open.
			if(!TextUtils.isEmpty(address) && WifiConnectionManager.isSecuredCapabilities(address)) {
				lockIcon.setVisibility(View.VISIBLE);
			} else {
				lockIcon.setVisibility(View.GONE);
			}
			signalStrength.setVisibility(View.VISIBLE);
			forwardArrow.setVisibility(View.INVISIBLE);
			signalStrength.setImageLevel(signalLevel);
		}
		// Names must match exactly and case-sensitively. A null or empty connectedNetwork always
		// hides the check mark.
		if(!TextUtils.isEmpty(connectedNetwork) && connectedNetwork.equals(name)) {
			checkMark.setVisibility(View.VISIBLE);
		} else {
			checkMark.setVisibility(View.GONE);
		}
	}
}
