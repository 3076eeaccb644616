/*
 * Shows a web page inside the app flow, with a progress bar. On attach it binds its views and
 * calls loadTerms, which reads the url and exit listener from the current TermsWebViewScreen path,
 * enables JavaScript, keeps link navigation inside this WebView and shows progress until loading
 * reaches 100. Back presses walk the page history before the flow may go back. When the flow hides
 * the page, it drops the chrome client and notifies the exit listener.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.AnimatedFlowView;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.v3.screens.TermsWebViewScreen;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

@SuppressLint("NewApi")
public class TermsWebView extends AutoRelativeLayout implements AnimatedFlowView, FlowPage
{
	@Bind(R.id.termsWebView)		WebView			termsWebView;
	@Bind(R.id.progress)			ProgressBar 	progressBar;
    Bundle savedState = new Bundle();
    private String url;
	private ExitListener exitListener;

	public TermsWebView( Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setSaveEnabled(true);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		ButterKnife.bind(this);
		if (!isInEditMode()) {
			loadTerms();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		ButterKnife.unbind(this);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		super.onSaveInstanceState();
		savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());
		return savedState;
	}

	public void loadTerms()
	{
		// The cast assumes the current path for this context is a TermsWebViewScreen; any other
		// path type throws ClassCastException here.
		TermsWebViewScreen webViewScreen = (TermsWebViewScreen) Path.getPath(getContext());
		url = webViewScreen.getUrl();
		exitListener = webViewScreen.getViewMode();
		// With a null or empty url nothing is configured or loaded, and the progress bar keeps its
		// layout visibility.
		if (!TextUtils.isEmpty(url)) {
			termsWebView.getSettings().setJavaScriptEnabled(true);
			termsWebView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public void onProgressChanged(WebView view, int progress)
				{
					try {
						progressBar.setProgress(progress);
						// At 100 the bar is hidden and the client removed, so later progress
						// callbacks no longer touch the bar.
						if (progress == 100) {
							progressBar.setVisibility(View.GONE);
							termsWebView.setWebChromeClient(null);
						}
					}
					catch (Exception ex) {
                        // Exceptions while updating the bar are logged and swallowed, so page
                        // loading goes on.
                        AppLog.warn(ex);
					}
				}
			});
			termsWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Every link loads in this same WebView and true is returned, so navigation
					// stays inside the page.
					view.loadUrl(url);
					return true;
				}
			});
			progressBar.setVisibility(View.VISIBLE);
			termsWebView.loadUrl(url);
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		Bundle bundle;
		if (state instanceof Bundle) {
			bundle = (Bundle)state;
			state = bundle.getParcelable(getClass().getName());
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
	{
		dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
	{
		dispatchThawSelfOnly(container);
	}

	@Override
	public FlowManager.AnimationType getFlowEnterDirection()
	{
		return FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE;
	}

	@Override
	public FlowManager.AnimationType getFlowExitDirection()
	{
		return FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE;
	}

	@Override
	public void onFlowShown()
	{
	}

	@Override
	public void onFlowHidden()
	{
        // Clearing the chrome client first stops progress callbacks once the page is hidden.
        termsWebView.setWebChromeClient(null);
		if (exitListener != null) {
			exitListener.onExit();
		}
	}

	@Override
	public boolean allowsBackNavigation()
	{
		return true;
	}

	@Override
	public boolean onBackPressed()
	{
		boolean consumedEvent = false;
		// Returns true only when the WebView had history to step back through; false lets the
		// caller handle the back press.
		if (termsWebView.canGoBack()) {
			termsWebView.goBack();
			consumedEvent = true;
		}
		return consumedEvent;
	}

	/**
	 * Set from TermsWebViewScreen.getViewMode() in loadTerms; onExit runs from onFlowHidden.
	 */
	public interface ExitListener
	{
		void onExit();
	}
}
