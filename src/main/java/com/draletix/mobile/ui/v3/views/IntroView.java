/*
 * Runs the intro while the current toy connects over Bluetooth or a socket, asks the toy for its
 * profile, and goes to the dashboard once the toy reports hasTimesRan. onViewsBound, reached from
 * onAttachedToWindow, registers for four notifications, starts the connection and schedules a
 * finish check. handleNotification then reacts to profile downloads, toy connect and disconnect,
 * and volume changes. Two main-looper handlers hold the timers. uiHandler carries the finish
 * check, the lost-connection dialog and the volume send, while handler carries only the delayed
 * profile request, so clearing all of uiHandler never cancels that request. A volume slider sends
 * the encoded level to the toy after a short pause.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.draletix.NotificationCenter;
import com.draletix.Preferences;
import com.draletix.android.Application;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.OrientationLocker;
import com.draletix.mobile.app.SocketConnectionManager;
import com.draletix.mobile.app.ToyMessageHandler;
import com.draletix.mobile.audio.SoundManager;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.v3.screens.TurnOnToyScreen;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

/**
 * Intro screen shown while the toy connects; moves on to the dashboard once the toy's profile data is there.
 */
@SuppressLint("NewApi")
public class IntroView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver
{
    @Bind(R.id.volumeSeekbar)                  SeekBar  volumeSeekbar;
    @Bind(R.id.listenLabel)                    TextView  listenLabel;

    /**
     * Reused across saves; onSaveInstanceState stores the framework state in it under the class
     * name.
     */
    Bundle stateBundle 	                            = new Bundle();
    // Connection fail dialog
    private ConfirmDialog  lostConnectionDialog;

    private Handler uiHandler	                    = new Handler(Looper.getMainLooper());
    /**
     * Taken when the view is constructed. A ToyConnectedNotification for a connected toy replaces
     * it. The volume send, finish check, profile request and volume notification all use this
     * field.
     */
    private ToyDevice toy                           = CharacterManager.getInstance().getCurrentToy();

    /**
     * Encoded volume last chosen on the slider; saveVolumeRunnable reads it when it runs.
     */
    private float volume                            = 0.0f;

    /**
     * Posted 500 ms after the slider is released and reposted on each release, so several quick
     * adjustments send one message. The send itself runs on the app executor, off the UI thread.
     */
    private Runnable saveVolumeRunnable 	        = new Runnable()
    {
        public void run()
        {
            Application.getInstance().runOnExecutor(new Runnable()
            {
                public void run()
                {
			    	if(toy != null)
                    {
                        toy.setUpdateInProgress(true);
	                	toy.setToyVolume(volume);
	                	ToyMessageHandler.getInstance().sendVolume(toy);
                    }
                }
        	});
        }
    };

    /**
     * Moves on only if the toy already reports hasTimesRan. Otherwise it does nothing and is not
     * rescheduled, which leaves the kProfilesDownloadedNotification branch to finish the intro.
     */
    private Runnable finishIntroRunnable 	        = new Runnable()
    {
        public void run()
        {
            if((toy != null) && toy.hasTimesRan())
            {
                // Cancels a still-pending profile request before navigating.
                handler.removeCallbacks(profileRequestRunnable);
                MainActivity.getInstance().navigateToDashboard();
            }
        }
    };

    /**
     * Posted one minute after a disconnect notification, and cancelled when the toy reconnects.
     * Errors while showing the dialog are only logged.
     */
    Runnable lostConnectionRunnable =  new Runnable() {
        public void run() {
            try
            {
                showLostConnectionDialog();
            }
            catch (Exception e)
            {
                AppLog.debug(e);
            }
        }
    };

    /**
     * Kept separate from uiHandler, so uiHandler.removeCallbacksAndMessages(null) leaves a pending
     * profile request in place.
     */
    private Handler handler	                        = new Handler(Looper.getMainLooper());
    Runnable profileRequestRunnable 	= new Runnable()
    {
        public void run()
        {
            AppLog.error("get_profile: start runnable");
            if(toy != null)
            {
                // Calls the toy's own getProfileFromToy. This view's method of the same name only
                // schedules this runnable.
                toy.getProfileFromToy();
            }
        }
    };

    // Active profile id of the current toy
    private String toyName;

	public IntroView(Context context, AttributeSet attrs)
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
        // Binding happens even in the layout editor, while the observers and the connection start
        // are skipped there.
        ButterKnife.bind(this);
        if(!isInEditMode())
        {
            onViewsBound();
        }
	}

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Cancels the finish check, the lost-connection timer and the profile request, then
        // unregisters the same four notification names that onViewsBound added.
        uiHandler.removeCallbacks(finishIntroRunnable);
        uiHandler.removeCallbacks(lostConnectionRunnable);
        handler.removeCallbacks(profileRequestRunnable);
        ButterKnife.unbind(this);

        NotificationCenter.getInstance().removeObserver(SettingsView.toyVolumeUpdatedNotification, this);
        NotificationCenter.getInstance().removeObserver("kProfilesDownloadedNotification", this);
        NotificationCenter.getInstance().removeObserver("CAUN", this);
        NotificationCenter.getInstance().removeObserver("ToyConnectedNotification", this);
    }

    @Override
    protected void finalize()
    {
        AppLog.debug("Splash view finalized");
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        super.onSaveInstanceState();
        // The first super result is dropped; the second is stored under the class name that
        // onRestoreInstanceState reads.
        stateBundle.putParcelable(this.getClass().getName(), super.onSaveInstanceState());
        return (stateBundle);
    }

	public void onViewsBound()
    {
        // Each observer added here has a matching removeObserver in onDetachedFromWindow, so the
        // names must stay identical in both places.
        NotificationCenter.getInstance().addObserver(SettingsView.toyVolumeUpdatedNotification, this);
        NotificationCenter.getInstance().addObserver("kProfilesDownloadedNotification", this);
        NotificationCenter.getInstance().addObserver("CAUN", this);
        NotificationCenter.getInstance().addObserver("ToyConnectedNotification", this);

        OrientationLocker.getInstance().applyAutoRotate(true);

        listenLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_SUBTITLE));

        // A fresh lookup that the slider listener captures. It can differ from the toy field once
        // a connect notification has replaced that field.
        final ToyDevice currentToy = CharacterManager.getInstance().getCurrentToy();
        if(currentToy != null)
        {
            toyName = currentToy.getActiveProfileId();

            // Starts the Bluetooth connection by device name. With an open socket link Bluetooth
            // is paused instead, and with Bluetooth already up the profile request is scheduled
            // right away.
            BleCentralProvider.getInstance().connectDevice(currentToy.getBleDeviceName(), true);

            if(SocketConnectionManager.getInstance().isConnected())
            {
                BleCentralProvider.getInstance().onPause();
            }
            else if(currentToy.isBleConnected())
            {
                getProfileFromToy();
            }
        }

        // Stops any playing sound on the executor rather than on the UI thread.
        Application.getInstance().runOnExecutor(new Runnable()
        {
            @Override
            public void run()
            {
                SoundManager.getInstance().stop(MainActivity.getInstance());
            }
        });

        // Check again after 30 seconds whether the intro can finish
        uiHandler.postDelayed(finishIntroRunnable, 30*1000);

        // Volume
        volumeSeekbar.setMax(100);
        // The decoded volume is rounded to the nearest step, so a decoded 42.6 shows as 43 on the
        // 0 to 100 bar.
        syncVolumeBar();

        volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Acts only on release, so dragging sends nothing until the finger lifts.
            public void onStopTrackingTouch(SeekBar bar)
            {
                if(currentToy == null)
                {
                    return;
                }
		    	if(currentToy.isConnected() == false)
                {
                    // Puts the bar back on the toy's stored volume, then shows why the change was
                    // refused.
                    volumeSeekbar.setProgress(Math.round(ToyMessageHandler.getInstance().decodeVolume(currentToy.getToyVolume())));
                    AppUtils.showConfirmDialog("Error",
                                            getResources().getString(R.string.toy_not_connected_msg),
                                            null,
                                            getResources().getString(R.string.ok),
                                            null);
                }
                else
                {
                    int volInt = bar.getProgress();
                    // The raw 0 to 100 position is kept in preferences, while the toy receives the
                    // encoded value.
                    Preferences.putInt("VOL", volInt);

                    volume = ToyMessageHandler.getInstance().encodeVolume(volInt);
                    uiHandler.removeCallbacks(saveVolumeRunnable);
                    // The 500 ms delay restarts on each release, so only the last of several quick
                    // releases is sent.
                    uiHandler.postDelayed(saveVolumeRunnable, 500);
		    	}
			}
            
            public void onStartTrackingTouch(SeekBar bar)
            {
				// Not implemented
			}

            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
            {
				// Not implemented
			}
        });
    }
  
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if(state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(this.getClass().getName());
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

    /**
     * Handles the notifications this view observes.
     *
     * @param name
     * @param objects
     */
    @Override
    public void handleNotification(String name, Object... objects)
    {
        try
        {
            ToyDevice toy;
            // When profiles are downloaded and the toy reports hasTimesRan, every uiHandler post
            // is dropped, including a volume send that is still waiting, and the view goes to the
            // dashboard.
            if(name.equals("kProfilesDownloadedNotification"))
            {
                toy = CharacterManager.getInstance().getCurrentToy();
                if((toy != null) && toy.hasTimesRan())
                {
                    AppLog.debug("intro is complete, move on");
                    dismissDialog(lostConnectionDialog);
                    uiHandler.removeCallbacksAndMessages(null);
                    handler.removeCallbacks(profileRequestRunnable);
                    MainActivity.getInstance().navigateToDashboard();
        	    }
    		}
    	    else if(name.equals("CAUN"))
            {
                // The dialog and all uiHandler posts are cleared whenever a current toy exists. A
                // profile is requested only when the toy is on Bluetooth without a socket link.
                toy = CharacterManager.getInstance().getCurrentToy();
                if(toy != null)
                {
                    dismissDialog(lostConnectionDialog);
                    uiHandler.removeCallbacksAndMessages(null);

                    // Do we need profile?
                    if( (SocketConnectionManager.getInstance().isConnected() == false) &&
                        (toy.isBleConnected() == true) )
                    {
                        getProfileFromToy();
                    }
        	    }
            }
            else if(name.equals("ToyConnectedNotification"))
            {
                toy = CharacterManager.getInstance().getCurrentToy();
                AppLog.error("Toy disconnected %b %b",
                             SocketConnectionManager.getInstance().isConnected(),
                             toy.isBleConnected());

                // On disconnect, all uiHandler posts are dropped and Bluetooth is resumed. The
                // lost-connection dialog is scheduled 60000 ms (1*60*1000) later unless a
                // reconnect cancels it first.
                if(toy.isConnected() == false)
                {
                    uiHandler.removeCallbacksAndMessages(null);

                    BleCentralProvider.getInstance().onResume();
                    uiHandler.removeCallbacks(lostConnectionRunnable);
                    uiHandler.postDelayed(lostConnectionRunnable, 1*60*1000);
                }
                else
                {
                    // The connected toy becomes the one used afterwards by the volume send, the
                    // finish check, the profile request and the volume notification.
                    this.toy = toy;
                    // In setup mode the theme sound plays and the app goes straight to the next
                    // screen, with no finish check scheduled.
                    if(toy.isInSetupMode())
                    {
                        AppLog.error("play setup bg music");
                        toy.playThemeSound();

                        MainActivity.getInstance().navigateToNextScreen(false);
                    }
                    else
                    {
                        syncVolumeBar();

                        uiHandler.removeCallbacks(lostConnectionRunnable);
                        dismissDialog(lostConnectionDialog);

                        if(SocketConnectionManager.getInstance().isConnected())
                        {
                            BleCentralProvider.getInstance().onPause();
                        }
                        else if(toy.isBleConnected())
                        {
                            getProfileFromToy();
                        }

                        // Checks one second after the connection whether the toy already reports
                        // hasTimesRan; if it does not, the profile download branch finishes the
                        // intro instead.
                        uiHandler.postDelayed(finishIntroRunnable, 1000);
                    }
                }
            }
    		else if(name.equals(SettingsView.toyVolumeUpdatedNotification))
            {
    			// Updates the bar from the toy field, not from the notification's arguments.
    			volumeSeekbar.setProgress(Math.round(ToyMessageHandler.getInstance().decodeVolume(this.toy.getToyVolume())));
   		    }
        }
        catch (Exception e)
        {
            // A failure in any branch is logged at debug level, and the rest of that branch is
            // skipped.
            AppLog.debug(e);
        }
    }

    // === ACTIONS ===

    public void showLostConnectionDialog()
    {
        // Closes a previous dialog first, so this view shows at most one at a time.
        dismissDialog(lostConnectionDialog);

        lostConnectionDialog = new ConfirmDialog(
                "Oops, Lost connection with the toy.",
                new ConfirmDialog.ConfirmDialogListener()
                {
                    // OK resumes Bluetooth and moves forward to a TurnOnToyScreen.
                    public void onPositiveClick()
                    {
                		BleCentralProvider.getInstance().onResume();
                		FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(
                			ScreenFactory.createScreen(new TurnOnToyScreen()),
                			FlowManager.AnimationType.FORWARD_ANIMATE
                		);
                	}

                   public void onNegativeClick()
                   {

                   }

                   public void onDismissed()
                   {

                   }
                },
                "OK",
                false);
        lostConnectionDialog.show();
    }

    /**
     * Checks for null because lostConnectionDialog stays null until the first dialog is shown.
     */
    private void dismissDialog(ConfirmDialog dialog)
    {
        if(dialog != null)
        {
            dialog.dismiss();
        }
    }

    // Sync the volume
    private void syncVolumeBar()
    {
        // Leaves the bar unchanged when there is no toy.
        if(toy != null)
        {
            volumeSeekbar.setProgress(Math.round(ToyMessageHandler.getInstance().decodeVolume(toy.getToyVolume())));
        }
    }

    public void getProfileFromToy()
    {
        AppLog.error("get_profile: post runnable");
        // Each call pushes the request back to 2000 ms from now. Calls that follow within two
        // seconds, such as from onViewsBound and then a connect notification, therefore produce a
        // single request.
        handler.removeCallbacks(profileRequestRunnable);
        handler.postDelayed(profileRequestRunnable, 2000);
    }
}
