/*
 * Shows two wheels for picking a two-part alias or a two-part power, narrates the current pick as
 * two audio clips, and saves it to the profile, the server and the toy. On its first attach,
 * setupScreen reads the mode and saved flag from the current SelectionScreen path, loads the item
 * arrays, restores indices from Preferences and starts a background sync against the profile.
 * Wheel selections post playFirstName to the shared audio handler, which queues playSecondName
 * just before the first clip ends. onNextClicked writes the values, pushes them out on an
 * executor, then on the main thread moves to the power screen, the dashboard or back.
 */
package com.draletix.mobile.ui.v3.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.NotificationCenter;
import com.draletix.Preferences;
import com.draletix.Profile;
import com.draletix.ProfileManager;
import com.draletix.UserSession;
import com.draletix.android.Application;
import com.draletix.http.ServerApi;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.flow.ScreenFactory;
import com.draletix.mobile.ui.flow.Path;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.v3.screens.SelectionScreen;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.mobile.ui.views.WheelView;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.Arrays;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class SelectionView extends AutoRelativeLayout
        implements NotificationCenter.NotificationObserver, FlowPage
{

    /**
     * These statics are shared by every instance and overwritten by whichever instance attached
     * last; the wheel listeners and both narration runnables post through audioHandler.
     */
    public static HandlerThread audioThread;
    public static Handler audioHandler = null;
    /**
     * The audio thread this view's last attach started.
     */
    private HandlerThread ownAudioThread;
    /**
     * When no profile is selected, setupScreen skips restoring indices, and onNextClicked starts a
     * login and retries once the login notification arrives.
     */
    private Profile profile;

    public enum SelectionMode
    {
        ALIAS, SUPER_POWER
    }

    @Bind(R.id.backButton)
    ImageButton backButton;
    @Bind(R.id.wheelOne)
    WheelView wheelOne;
    @Bind(R.id.wheelTwo)
    WheelView wheelTwo;
    @Bind(R.id.nextButton)
    Button nextButton;
    /**
     * The item arrays for the current mode; firstIndex and secondIndex index into them and are
     * read by narration, profile sync and save.
     */
    private String[] firstNames;
    private String[] secondNames;
    private int firstIndex;
    private int secondIndex;
    @Bind(R.id.selectAliasLabel)
    CustomTextView selectAliasLabel;
    /**
     * Preferences keys for the stored indices. onNextClicked declares locals with the same names
     * for profile fields, so there the fields are reached as this.firstKey and this.secondKey.
     */
    private String firstKey;
    private String secondKey;
    /**
     * Each format has one %s filled with the selected item to form an asset path, e.g. item "Item"
     * in alias mode gives names/first/Item.mp3.
     */
    private String firstPathFormat;
    private String secondPathFormat;
    /**
     * True from the moment a first clip is posted until the second clip starts; while set, the
     * second wheel does not post its own narration. It is volatile because the audio thread writes
     * it and the main thread reads it.
     */
    private volatile boolean narrating;
    /**
     * Taken from path.getEnabled(). When true, the back button is shown, the next button reads
     * SAVE, back navigation is allowed and a successful save goes back instead of forward.
     */
    private boolean alreadySaved = false;
    private SelectionMode mode = SelectionMode.ALIAS;
    /**
     * Reused on every save; it holds the superclass state under this class's name, and
     * onRestoreInstanceState unwraps it by the same key.
     */
    Bundle savedState = new Bundle();
    private boolean initialized = false;
    private volatile boolean secondNarrating = false;
    /**
     * Each wheel's first selection callback is dropped without narration. Nothing resets these
     * flags, so after the first callback every later selection narrates.
     */
    private boolean skipFirstWheel = true;
    private boolean skipSecondWheel = true;

    public SelectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Together with dispatchFreezeSelfOnly below, this view saves only its own state, not that
        // of its child views.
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

        // Binding, audio and setup are skipped in the layout editor preview, where none of them
        // can run.
        if (!this.isInEditMode())
        {
            // Rebinding on every attach is needed because onDetachedFromWindow unbinds.
            ButterKnife.bind(this);

            try
            {
                // A new audio thread is started on every attach. onDetachedFromWindow quits it, and
                // clears both statics only while they are still this view's: the power wheels attach
                // before the alias wheels under them leave.
                SelectionView.audioThread = ownAudioThread = new HandlerThread("AUDIO_PLAY_THREAD");
                SelectionView.audioThread.start();
                SelectionView.audioHandler = new Handler(SelectionView.audioThread.getLooper());
            }
            catch(Exception e)
            {
                AppLog.warn(e);
            }

            // setupScreen runs only on the first attach. Later attaches rebind views, start a new
            // audio thread and create a new player.
            if (!initialized)
            {
                setupScreen();
                initialized = true;
            }
            else
            {
                // The previous player was released on detach, so narration needs a fresh one.
                mediaPlayer = new MediaPlayer();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        ButterKnife.unbind(this);
        try
        {
            // If another instance has since replaced the statics, this view quits only its own
            // thread and leaves the shared thread and handler to their current owner.
            if(ownAudioThread != null && SelectionView.audioThread != ownAudioThread)
            {
                ownAudioThread.quit();
            }
            // Pending narration is removed before quitting so nothing this view posted runs
            // against the player released below.
            if(SelectionView.audioThread != null && SelectionView.audioThread == ownAudioThread)
            {
                audioHandler.removeCallbacks(playFirstName);
                audioHandler.removeCallbacks(playSecondName);
                SelectionView.audioThread.quit();
                SelectionView.audioThread.interrupt();
                SelectionView.audioThread = null;
                SelectionView.audioHandler = null;
            }
            // The player is released only after the audio thread has been told to quit.
            if(mediaPlayer != null)
                mediaPlayer.release();
        }
        catch(Exception e)
        {
            AppLog.debug(e);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        super.onSaveInstanceState();
        // The superclass state is stored under the class name so onRestoreInstanceState can find
        // it by that key.
        savedState.putParcelable(this.getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    private ToyDevice profileSync;
    private MediaPlayer mediaPlayer;

    public void setupScreen()
    {
        // The cast requires the current path to be a SelectionScreen; it supplies both the saved
        // flag and the mode.
        SelectionScreen path = (SelectionScreen) Path.getPath(getContext());
        this.alreadySaved = path.getEnabled();
        this.mode = path.getSelectionType();

        // The toy captured here is the one onNextClicked later writes the name and values to.
        profileSync = CharacterManager.getInstance().getCurrentToy();
        profile = ProfileManager.getSelectedProfile();
        mediaPlayer = new MediaPlayer();

        // The two branches cover both enum values, setting keys, asset path formats, item arrays
        // and title per mode.
        if (mode == SelectionMode.ALIAS)
        {
            firstKey = "A1DX";
            secondKey = "A2DX";
            firstPathFormat = "names/first/%s.mp3";
            secondPathFormat = "names/second/%s.mp3";
            firstNames = getResources().getStringArray(R.array.names_one);
            secondNames = getResources().getStringArray(R.array.names_two);
            selectAliasLabel.setText("SELECT YOUR ALIAS");
        }
        else if (mode == SelectionMode.SUPER_POWER)
        {
            firstKey = "P1DX";
            secondKey = "P2DX";
            firstPathFormat = "powers/first/%s.mp3";
            secondPathFormat = "powers/second/%s.mp3";
            firstNames = getResources().getStringArray(R.array.power_one);
            secondNames = getResources().getStringArray(R.array.power_two);
            selectAliasLabel.setText("PICK YOUR POWER");
        }

        // Without a profile, the indices keep their current values (0 on first setup) and no sync
        // runs.
        if(profile != null)
        {
            firstIndex = Preferences.getInt(firstKey);
            secondIndex = Preferences.getInt(secondKey);
            // The sync runs on its own thread and may move the wheels later, because it posts
            // setSelection to the UI thread after setItems below.
            syncWithProfile();
        }

        //typeface
        selectAliasLabel.setTypeface(Fonts.getTypeface(Fonts.titleFont));
        nextButton.setTypeface(Fonts.getTypeface(Fonts.buttonFont));

        //wheel
        wheelOne.setItems(Arrays.asList(firstNames), firstIndex);
        wheelOne.setOnWheelViewListener(new WheelView.OnWheelViewListener()
        {
            @Override
            public void onWheelItemSelected(int selectedIndex, String item)
            {
                AppLog.debug("selectedIndex: " + selectedIndex + ", item: " + item);
                firstIndex = selectedIndex;

                AppLog.debug("Narrator state: * %b %b %b", skipFirstWheel, narrating, secondNarrating);
                if(skipFirstWheel)
                {
                    skipFirstWheel = false;
                    return;
                }
                else
                {
                    // narrating is set before posting so the second wheel's listener holds back
                    // its own post. Removing both callbacks first cancels a queued first clip and
                    // a delayed second clip, so only the latest pick is narrated.
                    narrating = true;
                    secondNarrating = false;
                    audioHandler.removeCallbacks(playFirstName);
                    audioHandler.removeCallbacks(playSecondName);
                    // The pair is always narrated starting from the first clip, whichever wheel
                    // moved.
                    audioHandler.post(playFirstName);
                }
            }
        });

        wheelTwo.setItems(Arrays.asList(secondNames), secondIndex);
        wheelTwo.setOnWheelViewListener(new WheelView.OnWheelViewListener()
        {
            @Override
            public void onWheelItemSelected(int selectedIndex, String item)
            {
                AppLog.debug("selectedIndex: " + selectedIndex + ", item: " + item);
                secondIndex = selectedIndex;

                AppLog.debug("Narrator state: * %b %b %b", skipFirstWheel, narrating, secondNarrating);

                if(skipSecondWheel)
                {
                    skipSecondWheel = false;
                    return;
                }
                else if(narrating)
                {
                    return;
                }
                else
                {
                    narrating = true;
                    secondNarrating = false;
                    audioHandler.removeCallbacks(playFirstName);
                    audioHandler.removeCallbacks(playSecondName);
                    audioHandler.post(playFirstName);
                }
            }
        });


        //set state of ui
        if (alreadySaved)
        {
            backButton.setVisibility(VISIBLE);
            nextButton.setText("SAVE");
        }
        else
        {
            backButton.setVisibility(INVISIBLE);
            nextButton.setText("NEXT");
        }
    }

    /**
     * Runs on the audio thread. It stops and resets the player, loads the asset for the current
     * first item, prepares it synchronously and schedules the second clip 200 ms before this one
     * ends. For example, a 1500 ms clip queues playSecondName at 1300 ms, and that runnable's
     * reset cuts the last 200 ms.
     */
    private Runnable playFirstName = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // The index is read when the runnable runs, so it reflects the latest wheel
                // selection, not the one at post time.
                String path = String.format(firstPathFormat, firstNames[firstIndex]);
                if(mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.reset();
                AssetFileDescriptor afd = MainActivity.getInstance().getAssets().openFd(path);
                try
                {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // Closing in finally releases the descriptor even when setDataSource throws.
                    afd.close();
                }
                mediaPlayer.prepare();

                int delay = mediaPlayer.getDuration() - 200;
                audioHandler.postDelayed(playSecondName, delay);

                mediaPlayer.setLooping(false);
                mediaPlayer.start();
                mediaPlayer.setVolume(3.0f, 3.0f);
            }
            catch(Exception e)
            {
                AppLog.debug(e);
                audioHandler.removeCallbacks(playFirstName);
                audioHandler.removeCallbacks(playSecondName);
                narrating = false;
                secondNarrating = false;
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
            }
        }
    };

    private Runnable playSecondName = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // The flags flip as soon as the second clip begins, so the second wheel can
                // trigger narration again while this clip plays.
                narrating = false;
                secondNarrating = true;

                String path2 = String.format(secondPathFormat, secondNames[secondIndex]);
                // There is no isPlaying check here; reset stops the first clip, which may still
                // have up to 200 ms left.
                mediaPlayer.reset();
                AssetFileDescriptor afd2 = MainActivity.getInstance().getAssets().openFd(path2);
                try
                {
                    mediaPlayer.setDataSource(afd2.getFileDescriptor(), afd2.getStartOffset(), afd2.getLength());
                }
                finally
                {
                    afd2.close();
                }
                mediaPlayer.prepare();

                // Completion resets the player and clears both flags, leaving both wheels free to
                // narrate.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        mp.reset();
                        narrating = false;
                        secondNarrating = false;
                        AppLog.debug("Narrator state: * %b %b %b", skipFirstWheel, narrating, secondNarrating);
                    }
                });

                mediaPlayer.setLooping(false);
                mediaPlayer.start();
                mediaPlayer.setVolume(3.0f, 3.0f);
            }
            catch(Exception e)
            {
                AppLog.warn(e);
                audioHandler.removeCallbacks(playFirstName);
                audioHandler.removeCallbacks(playSecondName);
                narrating = false;
                secondNarrating = false;
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
            }
        }
    };

    /**
     * On a new thread, this compares the current items against the strings stored in the profile,
     * ignoring case. On a mismatch, it searches the array for the stored string, saves the found
     * index to Preferences and posts a wheel selection to the UI thread. For example, current
     * "red" and stored "Blue" with item 3 equal to "blue" moves firstIndex to 3.
     */
    private void syncWithProfile()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String savedHero1;
                String savedHero2;
                String hero1 = firstNames[firstIndex];
                String hero2 = secondNames[secondIndex];

                // Any mode other than ALIAS reads the power fields.
                if (mode == SelectionMode.ALIAS)
                {
                    savedHero1 = profile.getString("heroNameOne");
                    savedHero2 = profile.getString("heroNameTwo");
                }
                else
                {
                    savedHero1 = profile.getString("powerOne");
                    savedHero2 = profile.getString("powerTwo");
                }

                //hero 1
                if (!hero1.equalsIgnoreCase(savedHero1))
                {
                    for(int i=0; i<firstNames.length; i++)
                    {
                        if(firstNames[i].equalsIgnoreCase(savedHero1))
                        {
                            firstIndex = i;
                            Preferences.putInt(firstKey, firstIndex);
                            break;
                        }
                    }

                    MainActivity.getInstance().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // firstIndex is read when this runs on the UI thread, not when it was
                            // posted.
                            wheelOne.setSelection(firstIndex);
                        }
                    });
                }

                //hero 2
                if (!hero2.equalsIgnoreCase(savedHero2))
                {
                    for(int i=0; i<secondNames.length; i++)
                    {
                        if(secondNames[i].equalsIgnoreCase(savedHero2))
                        {
                            secondIndex = i;
                            Preferences.putInt(secondKey, secondIndex);
                            break;
                        }
                    }

                    MainActivity.getInstance().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            wheelTwo.setSelection(secondIndex);
                        }
                    });
                }
            }
        });

        thread.start();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            // A Bundle is unwrapped by the class-name key written in onSaveInstanceState; any
            // other Parcelable goes to the superclass unchanged.
            state = bundle.getParcelable(this.getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        // Only this view is frozen into the container, so the wheels and buttons under it neither
        // save nor restore state through it.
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
        // Enter and exit both use the left-side animations; onBackClicked uses the same remove
        // animation.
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

    }

    @Override
    public boolean allowsBackNavigation()
    {
        // Back navigation is allowed only on a screen opened for an already saved selection.
        return alreadySaved;
    }

    @Override
    protected void finalize()
    {
        AppLog.debug("Selection view finalized");
    }


    /**
     * Button and user interaction are disabled at once. The failure path re-enables both; the
     * success path re-enables interaction and then navigates away, leaving the button disabled.
     */
    @OnClick(R.id.nextButton)
    public void onNextClicked()
    {
        nextButton.setEnabled(false);
        MainActivity.setUserInteractionEnabled(false, "Please wait...");
        profile = ProfileManager.getSelectedProfile();

        // handleNotification calls this method again after login, which re-reads the selected
        // profile.
        if (profile == null)
        {
            AppLog.debug("Selection View: some how user's profile is null, may be there was some error in account creation, try to create account again.");
            NotificationCenter.getInstance().addObserver("UserLoggedIn", this);
            UserSession.loginWithStoredCredentials();
        }
        else
        {
            // Values are stored lowercased; syncWithProfile compares ignoring case, so they still
            // match the mixed-case wheel items.
            final String firstValue = AppUtils.toLowerCaseSafe(firstNames[firstIndex]);
            final String secondValue = AppUtils.toLowerCaseSafe(secondNames[secondIndex]);
            // These locals hold profile field names and shadow the Preferences-key fields of the
            // same names.
            final String firstKey;
            final String secondKey;

            if (mode == SelectionMode.ALIAS)
            {
                firstKey = "heroNameOne";
                secondKey = "heroNameTwo";
                // Items "Red" and "Fox" give the name "red_fox", which is set on the profile and
                // sent to the toy.
                final String name = String.format("%s_%s", AppUtils.toLowerCaseSafe(firstValue.toLowerCase()), AppUtils.toLowerCaseSafe(secondValue.toLowerCase()));
                profile.setName(name);

                // The toy name update runs as a separate task, and its outcome does not affect the
                // success decision below.
                Application.getInstance().runOnExecutor(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //set profiile name on toy
                        profileSync.updateProfileName(name, null);
                    }
                });
            }
            else
            {
                firstKey = "powerOne";
                secondKey = "powerTwo";
            }

            //set profile values
            profile.setValue(firstKey, firstValue);
            profile.setValue(secondKey, secondValue);

            //save selected indices
            Preferences.putInt(this.firstKey, firstIndex);
            Preferences.putInt(this.secondKey, secondIndex);

            // Runs off the main thread: the server edit, the toy write and the success check, then
            // hands the UI result back to the main thread.
            Application.getInstance().runOnExecutor(new Runnable()
            {
                @Override
                public void run()
                {
                    //save profiles
                    ServerApi.editProfile(profile, null);

                    //send profile values to toy
                    boolean success = true;
                    JSONObject json = new JSONObject();
                    try
                    {
                        json.putOpt(firstKey, firstValue);
                        json.putOpt(secondKey, secondValue);
                    }
                    catch (Exception e)
                    {
                        AppLog.warn(e);
                    }


                    // Failure is reported only when the toy write returns false and the toy is
                    // either out of setup mode or isConnected is true. A failed write in setup
                    // mode without isConnected still counts as success.
                    if (!profileSync.updateProfileJson(json.toString(), null) && (!profileSync.isInSetupMode() || profileSync.isConnected()))
                    {
                        success = false;
                    }

                    if (!success)
                    {
                        Application.getInstance().runOnMainThread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    nextButton.setEnabled(true);
                                    MainActivity.setUserInteractionEnabled(true, null);
                                    AppUtils.showConfirmDialog("Oops!", "Something went wrong, please try again.", null, "OK", null);
                                }
                                catch (Exception e)
                                {
                                    AppLog.debug(e);
                                }
                            }
                        });
                    }
                    else
                    {
                        // Only a successful toy write saves the profiles locally and announces
                        // them.
                        ProfileManager.saveProfiles();
                        NotificationCenter.getInstance().postNotification("kProfilesDownloadedNotification");

                        Application.getInstance().runOnMainThread(new Runnable()
                        {
                            public void run()
                            {
                                MainActivity.setUserInteractionEnabled(true, null);
                                // A first-run alias save moves on to the power screen, and a
                                // first-run power save goes to the dashboard. A save opened for an
                                // already saved selection simply goes back.
                                if (!alreadySaved)
                                {
                                    if (mode == SelectionMode.ALIAS)
                                    {
                                        SelectionScreen path = new SelectionScreen(false, SelectionMode.SUPER_POWER);
                                        // The new screen is built in SUPER_POWER mode with state
                                        // POWER, so its setupScreen takes the power branch.
                                        path.setState(SelectionScreen.State.POWER);

                                        FlowManager
                                            .getFlowManager(MainActivity.getInstance())
                                            .navigateTo(ScreenFactory.createScreen(path), FlowManager.AnimationType.FORWARD_ANIMATE);
                                    }
                                    else
                                    {
                                        MainActivity.getInstance().navigateToDashboard();
                                    }
                                }
                                else
                                {
                                    onBackClicked();
                                }
                            }
                        });
                    }

                }
            });
        }
    }

    @OnClick(R.id.backButton)
    public void onBackClicked()
    {
        // The back step uses the same animation as getFlowExitDirection.
        FlowManager
            .getFlowManager(MainActivity.getInstance())
            .goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }

    @Override
    public void handleNotification(String id, Object... args)
    {
        // The observer is removed before the retry, so a later login does not run the save again.
        if (id.equals("UserLoggedIn"))
        {
            NotificationCenter.getInstance().removeObserver("UserLoggedIn", this);
            onNextClicked();
        }
    }
}
