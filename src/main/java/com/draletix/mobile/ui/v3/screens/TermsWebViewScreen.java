/*
 * Screen key for the v3_terms_webview layout that carries a URL string and a
 * TermsWebView.ExitListener to whatever reads the getters. Equality and hashing ignore both and
 * use only state. Two screens opened on different URLs with the same State therefore compare
 * equal.
 */
package com.draletix.mobile.ui.v3.screens;

import android.annotation.SuppressLint;

import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.ScreenLayout;
import com.draletix.mobile.ui.v3.views.TermsWebView;
import com.bravelio.spiderman.R;

@SuppressLint("NewApi")
@ScreenLayout(R.layout.v3_terms_webview)
public class TermsWebViewScreen extends Path {

    public enum State {
        DEFAULT
    }
    private State state;
    private String url = null;
    private TermsWebView.ExitListener viewMode;

    /**
     * Url and viewMode both remain null here.
     */
    public TermsWebViewScreen() {
        state = State.DEFAULT;
    }

    public TermsWebViewScreen(State state) {
        this.state = state;
    }
    /**
     * State is fixed to DEFAULT, so the URL and listener passed in do not affect equality or the
     * hash.
     */
    public TermsWebViewScreen(String url, TermsWebView.ExitListener viewMode) {
        state = State.DEFAULT;
        this.url = url;
        this.viewMode = viewMode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TermsWebViewScreen other = (TermsWebViewScreen) obj;
        if (state != other.state)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null state from the one-argument constructor makes this throw.
        return state.hashCode();
    }
    public String getUrl() {
        // Returns null unless the two-argument constructor supplied a URL.
        return url;
    }
    public TermsWebView.ExitListener getViewMode() {
        return viewMode;
    }
}
