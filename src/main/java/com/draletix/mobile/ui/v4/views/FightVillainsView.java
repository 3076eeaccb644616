/*
 * Shows the current toy's villain packs as rows of four beneath a tip row, with a pull-to-refresh
 * spinner while the packs download. Attaching binds the views and connects to the toy over
 * Bluetooth. On the first attach it styles the header and posts a check that either fills the list
 * at once or starts a download and waits for a ToyPacksUpdated notification. handleNotification
 * then posts to the main looper to read the packs and refresh the adapter. Detaching disconnects,
 * stops observing, cancels posted work and unbinds, and the back and help buttons move between
 * pages through FlowManager.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.NotificationCenter;
import com.draletix.Pack;
import com.draletix.mobile.ble.central.BleCentralProvider;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.drawable.GradientShape;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.v4.screens.FightVillainsHelpScreen;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class FightVillainsView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver, FlowPage {
    @Bind(R.id.header)
    ImageView header;

    @Bind(R.id.headerWebs)
    ImageView headerWebs;

    @Bind(R.id.headerBorder)
    ImageView headerBorder;

    @Bind(R.id.titleLabel)
    CustomTextView titleLabel;

    @Bind(R.id.helpButton)
    ImageButton helpButton;

    @Bind(R.id.backButton)
    ImageButton backButton;

    @Bind(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;

    @Bind(R.id.list)
    ListView listView;

    /**
     * Rows are built from this list. It is replaced by whatever list getPacksForFilter returns and
     * stays empty until then, so the adapter shows only the tip.
     */
    private ArrayList<Pack> villains = new ArrayList<Pack>();
    /**
     * Number of packs per row used by getView; getCount divides by a literal 4, so the two values
     * must agree.
     */
    private static int itemsPerRow = 4;
    private ConfirmDialog contentView;

    /**
     * Bound to the main looper so posted runnables touch the views on the UI thread; detaching
     * removes everything queued on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set after the first setupViews, so a later reattach only refreshes data instead of restyling
     * and re-posting the initial load.
     */
    private boolean dataRequested = false;
    /**
     * One bundle reused for every save; onSaveInstanceState stores the parent's state in it under
     * this class's name.
     */
    Bundle savedState = new Bundle();
    /**
     * The toy whose packs are listed, fetched again from CharacterManager on each attach.
     */
    private ToyDevice packSource;

    public FightVillainsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turns on state saving for this view itself; the dispatch overrides below skip the
        // children's state.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fields are rebound on every attach because onDetachedFromWindow unbinds them.
        ButterKnife.bind(this); //Interact with the views
        if(!isInEditMode()) {
            // packSource is used without a null check below, so a current toy must exist whenever
            // the view attaches outside the layout editor.
            packSource = CharacterManager.getInstance().getCurrentToy();
            BleCentralProvider.getInstance().connectDevice(packSource.getBleDeviceName(), true);

            AutoUtils.auto(refreshLayout);

            // Three cases: the first attach runs the full setup; a later attach with packs still
            // missing waits for the notification; otherwise the packs are present and the handler
            // is called directly to refresh the list.
            if(!dataRequested) {
                setupViews();

                dataRequested = true;
            } else if(packSource.getPacksForFilter("Fight Villains") == null) {
                NotificationCenter.getInstance().addObserver("ToyPacksUpdated", this);
            } else {
                // Called with no extra arguments, it removes the observer (not registered here)
                // and posts the same refresh a real notification would.
                handleNotification("ToyPacksUpdated");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes the connectDevice call made on attach.
        BleCentralProvider.getInstance().connectDevice(null, false);

        NotificationCenter.getInstance().removeObserver("ToyPacksUpdated", this);
        // Runnables posted by setupViews or handleNotification use the bound views, which unbind
        // then sets to null, so pending ones are cancelled first.
        handler.removeCallbacksAndMessages(null);
        ButterKnife.unbind(this);
    }

    @Override
    protected void finalize() {
        // Only logs when the garbage collector finalizes this view.
        AppLog.debug("Dashboard view finalized");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        //begin boilerplate code that allows parent classes to save state
        super.onSaveInstanceState();
        // The first super call's result is discarded; the parent state saved here is keyed by the
        // class name so onRestoreInstanceState can find it with the same key.
        savedState.putParcelable(this.getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    public void setupViews() {

        // Header background is a two-colour linear gradient running from top to bottom.
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.parseColor("#B4070E"), Color.parseColor("#9B060C")
        });
        grad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        grad.setGradientCenter(.5f, .5f);
        header.setBackground(grad);

        // Border drawable: a transparent shape with a white stroke whose width AutoUtils scales to
        // the screen height.
        GradientDrawable background = new GradientShape.Builder().setStrokeColor(Color.WHITE).setStrokeWidth(AutoUtils.getPercentHeightSize(12)).build().createDrawable(Color.TRANSPARENT, Color.WHITE);
        headerBorder.setBackground(background);

        listView.setDividerHeight(AutoUtils.getPercentWidthSize(13));

        titleLabel.setTypeface(Fonts.getTypeface(Fonts.FONT_BOLD));

        // Posted rather than run inline, so the pack check happens on a later pass of the main
        // loop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Pack> fightVillains = packSource.getPacksForFilter("Fight Villains");

                // Packs cached: hide and disable the spinner and show them. Packs missing: show
                // the spinner and observe ToyPacksUpdated before starting the download, so a
                // completion signalled during the request is still received.
                if(fightVillains != null) {
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(false);
                    villains = fightVillains;
                } else {
                    refreshLayout.setRefreshing(true);
                    refreshLayout.setEnabled(true);

                    NotificationCenter.getInstance().addObserver("ToyPacksUpdated", FightVillainsView.this);
                    packSource.startPacksDownload();
                }

                // The adapter is set in both cases; with no packs it shows only the tip row until
                // notifyDataSetChanged.
                listView.setAdapter(adapter);
            }
        });

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        //begin boilerplate code so parent classes can restore state
        if(!(state instanceof Bundle)) {
            // Any state that is not a Bundle goes to the parent unchanged.
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(this.getClass().getName()));
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Saves and restores only this view's own state, not its children's, so the list and
        // labels come from data rather than from saved child state.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @OnClick(R.id.backButton)
    public void onBackClick() {
        // Goes back with the same exit animation this page reports.
        FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }

    @OnClick(R.id.helpButton)
    public void onHelpClick() {
        // Pushes the help screen on top with the ADD animation.
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new FightVillainsHelpScreen(), FlowManager.AnimationType.ADD);
    }

    /**
     * Row 0 is always the tip bubble, and each later row p shows villains at indices 4(p-1) to
     * 4(p-1)+3, with null for slots past the end. For example, 9 villains give 1 + ceil(9/4.0) = 1
     * + 3 = 4 rows, and row 3 covers indices 8 to 11, with only index 8 filled.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // A null or empty list still yields one row, so the tip is shown.
            if(villains == null || villains.size() <= 0) {
                return 1;
            }

            // one tip row, then rows of four villains
            return 1 + (int) Math.ceil(villains.size() / (float) 4);
        }

        @Override
        public Object getItem(int position) {
            // Items are not looked up by position; each row computes its packs in getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // A recycled ActivitiesRowView is reused only for villain rows; position 0 always
            // builds a fresh tip bubble, so a recycled row never stands in for the tip.
            if(convertView != null && position != 0 && convertView instanceof ActivitiesRowView) {
                AppLog.error("just update recycled view" + position);

                ActivitiesRowView rowView = (ActivitiesRowView) convertView;
                view = rowView;
                rowView.setDataSources(getVillainAt(itemsPerRow * (position - 1), villains), getVillainAt(itemsPerRow * (position - 1) + 1, villains), getVillainAt(itemsPerRow * (position - 1) + 2, villains), getVillainAt(itemsPerRow * (position - 1) + 3, villains));
            } else {
                AppLog.error("create a new view for " + position);

                // With the list null, every position gets a tip; otherwise only position 0 does.
                if(villains == null || position == 0) {
                    BlackTipBubbleView tipView = new BlackTipBubbleView(MainActivity.getInstance());
                    view = tipView;
                    tipView.setTip("\"Fight some Bad Guys\"", "mission.phrase.selector");
                } else {
                    // An empty list would leave view null, but getCount returns 1 in that case, so
                    // only position 0 is ever requested.
                    if(villains.size() > 0) {
                        Pack pack1 = getVillainAt(itemsPerRow * (position - 1), villains);
                        Pack pack2 = getVillainAt(itemsPerRow * (position - 1) + 1, villains);
                        Pack pack3 = getVillainAt(itemsPerRow * (position - 1) + 2, villains);
                        Pack pack4 = getVillainAt(itemsPerRow * (position - 1) + 3, villains);

                        ActivitiesRowView rowView = new ActivitiesRowView(MainActivity.getInstance());
                        view = rowView;
                        rowView.setDataSources(pack1, pack2, pack3, pack4);
                    }
                }
            }

            return view;
        }
    };

    @Override
    public void handleNotification(String name, Object... args) {
        try {
            // Only ToyPacksUpdated is handled. Observing stops at the first one, and the view work
            // is posted to the main-looper handler whichever thread delivers it.
            if(name.equals("ToyPacksUpdated")) {
                NotificationCenter.getInstance().removeObserver("ToyPacksUpdated", FightVillainsView.this);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setEnabled(false);
                        refreshLayout.setRefreshing(false);

                        ArrayList<Pack> fightVillains = packSource.getPacksForFilter("Fight Villains");
                        // A null result keeps the current list; the spinner is still turned off
                        // and the adapter still refreshes.
                        if(fightVillains != null) {
                            villains = fightVillains;
                        }

                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while handling the notification is logged and swallowed.
            AppLog.debug(e);
        }
    }

    /**
     * Returns the pack at index, or null when index is at or past the end. A negative index is not
     * guarded, and callers avoid one by starting from position 1.
     */
    public Pack getVillainAt(int index, ArrayList<Pack> villains) {
        Pack pack = index < villains.size() ? villains.get(index) : null;
        return pack;
    }

    @Override
    public FlowManager.AnimationType getFlowEnterDirection() {
        // Animation types this page reports for entering and leaving; the exit one matches what
        // onBackClick passes to goBack.
        return FlowManager.AnimationType.ADD_LEFT_IN_ANIMATE;
    }

    @Override
    public FlowManager.AnimationType getFlowExitDirection() {
        return FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE;
    }

    @Override
    public void onFlowShown() {
    }

    @Override
    public void onFlowHidden() {
    }

    @Override
    public boolean allowsBackNavigation() {
        // Back navigation is always allowed from this page.
        return true;
    }
}
