/*
 * Supplies an abstract activity base whose SmartToyDelegate callbacks are mostly no-ops or fixed
 * defaults, so a subclass overrides only the hooks it needs. The low-disk alert is the only
 * callback that does real work. It shows a dialog whose positive button reaches back into
 * ThumbnailCache. showToastWithTitle gives subclasses a toast helper they can call from any
 * thread.
 */
package com.draletix.mobile.activity;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.draletix.StatKeys;
import com.draletix.ThumbnailCache;
import com.draletix.android.Application;
import com.draletix.mobile.common.AppUtils;
import com.bravelio.spiderman.R;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MobileActivity extends AppCompatActivity implements Application.SmartToyDelegate
{
    @Override
    public void putDeviceToSleep() {
    }

    /**
     * Reports full volume (1.0) by default, and setVolumePercent ignores its argument, so here the
     * reported level stays at 1.0 unless a subclass overrides both.
     */
    @Override
    public float getVolumePercent() {
        return 1.0f;
    }

    @Override
    public void setVolumePercent(float pos) {
    }

    @Override
    public void installFirmWareUpgrade() {
    }

    @Override
    public void performFactoryReset() {
    }

    @Override
    public void listeningStarted() {
    }

    @Override
    public void listeningStopped() {
    }

    @Override
    public boolean isToyInSetupMode() {
        return false;
    }

    @Override
    public void wakeToyFromSleep() {
    }

    @Override
    public void setWakeHandle(String s) {
    }

    @Override
    public String getWakeHandle() {
        return null;
    }

    @Override
    public void updateItemsIfNeeded(JSONArray val) {
    }

    @Override
    public void registerUserWithAnalytics() {
    }

    @Override
    public void scheduleNotificationAfterTime(String name, int timeInSeconds) {
    }

    @Override
    public void refreshBrightness(float pos) {
    }

    @Override
    public void unlockItem(String itemKey) {
    }

    @Override
    public void activateItem(String itemKey) {
    }

    @Override
    public void deactivateItem(String itemKey) {
    }

    /**
     * Reports every item as locked by default, whatever unlockItem was called with.
     */
    @Override
    public boolean isItemUnlocked(String itemKey) {
        return false;
    }
    @Override
    public void updateForNewProfile() {
    }

    @Override
    public void showAlert(int tag, String title, String message) {
    	
    }

	@Override
	public void showMessage(int tag, String title, String message) {
	}

    /**
     * Shows a confirm dialog built from the localized low-disk strings and returns true right
     * after asking for it, without waiting for the user's choice. Only the OK label is passed, and
     * the last argument is null.
     */
    @Override
    public boolean showLowDiskSpaceAlert() {
        AppUtils.showConfirmDialog(AppUtils.getLocalizedString(R.string.low_disk_space),
                                   AppUtils.getLocalizedString(R.string.low_disk_space_msg),
                            new AppUtils.ActionCallback() {

				@Override
				public void onNegative() {
					
				}

				// Confirming resets ThumbnailCache's low-disk alert; dismissing leaves it as it
				// was.
				@Override
				public void onPositive() {
					ThumbnailCache.resetLowDiskAlert();
				}
            }, AppUtils.getLocalizedString(R.string.ok), null);
        return true;
    }

    @Override
    public boolean showConnectionProblemAlert()
    {
        return true;
    }

    @Override
    public boolean showConnectionProblemOKAlert()
    {
        return true;
    }

    /**
     * Unlike the two connection alerts above, the retry variant returns false by default.
     */
    @Override
    public boolean showConnectionProblemRetryAlert()
    {
        return false;
    }

    @Override
    public void showUpdateAppAlert()
    {

    }

    @Override
    public String getContentProviderAuthority() {
        return null;
    }

    @Override
    public long timeSpentInBackground()
    {
        return 0L;
    }

    @Override
    public boolean isReleaseBuild() {
        return false;
    }

    @Override
    public String getProductId() {
        return null;
    }

    @Override
    public String getCharacterId() {
        return null;
    }

    @Override
    public void setServerCalls(boolean enabled) {
    }

    @Override
    public void createSmartToyStat(StatKeys.StatType type, JSONObject object) {
    }

    /**
     * Posts through Application's main-thread runner because a Toast must be created on a thread
     * with a looper. Title and message are joined with CRLF so they show as two lines of one long
     * toast.
     */
    public void showToastWithTitle(String title, String message) {
        Application.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast
                    .makeText(MobileActivity.this, title + "\r\n" + message, Toast.LENGTH_LONG)
                    .show();
            }
        });
        
    }

    @Override
    public void removeCurrentWiFiNetwork() {
    	
    }

    @Override
    public void removeAllWiFiNetworks() {
    	
    }
}
