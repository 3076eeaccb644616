/*
 * Builds a row of four activity toggles: each constructor inflates the v4_activities_row layout
 * into the view, binds the toggles to fields, and calls a hook, after which setDataSources assigns
 * one Pack per toggle. A null Pack hides its toggle, so the row shows anywhere from zero to four
 * entries.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.draletix.Pack;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class ActivitiesRowView extends AutoRelativeLayout {

	/**
	 * Filled by ButterKnife.bind in init and left null in edit mode, when binding is skipped.
	 */
	@Bind(R.id.toggleOne) ActivityToggleView firstToggle;
	@Bind(R.id.toggleTwo) ActivityToggleView secondToggle;
	@Bind(R.id.toggleThree) ActivityToggleView thirdToggle;
	@Bind(R.id.toggleFour) ActivityToggleView fourthToggle;
	
	
	public ActivitiesRowView(Context context) {
		super(context);
		init();
	}

	public ActivitiesRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActivitiesRowView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Inflation must come first so the toggle ids exist when bind looks them up; the layout editor
	 * runs in edit mode, where binding and the hook are skipped.
	 */
	private void init() {
		inflate(getContext(), R.layout.v4_activities_row, this);
		if(!isInEditMode()) {
			ButterKnife.bind(this);
			onViewsBound();
		}
	}

	// Hook called once the toggles are bound.
	public void onViewsBound(){
		
	}

	// Shows each toggle with its pack, or hides it when no pack is given.
	public void setDataSources(Pack firstPack, Pack secondPack, Pack thirdPack, Pack fourthPack){
		// A non-null pack resets visibility, so a toggle hidden by an earlier call is shown
		// again.
		if(firstPack != null){
			firstToggle.setVisibility(View.VISIBLE);
			firstToggle.setDataSource(firstPack);
		}else{
			// GONE, unlike INVISIBLE, takes the toggle out of layout, so its space is not kept.
			firstToggle.setVisibility(View.GONE);
		}
		
		if(secondPack != null){
			secondToggle.setVisibility(View.VISIBLE);
			secondToggle.setDataSource(secondPack);
		}else{
			secondToggle.setVisibility(View.GONE);
		}
		
		if(thirdPack != null){
			thirdToggle.setVisibility(View.VISIBLE);
			thirdToggle.setDataSource(thirdPack);
		}else{
			thirdToggle.setVisibility(View.GONE);
		}
		
		if(fourthPack != null){
			fourthToggle.setVisibility(View.VISIBLE);
			fourthToggle.setDataSource(fourthPack);
		}else{
			fourthToggle.setVisibility(View.GONE);
		}
	}
	
}
