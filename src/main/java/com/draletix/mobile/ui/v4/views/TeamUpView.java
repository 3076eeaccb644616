/*
 * Shows the current toy's packs under the "Team Up" filter as a list of rows of four, headed by a
 * tip bubble, as a page in the app's flow navigation. On attach it binds its views, asks the BLE
 * central to connect to the current toy and queues setupViews. On detach it releases that
 * connection, the observer, pending runnables and the bindings. setupViews reads the cached packs
 * or, when none are cached, starts a download and waits for the "ToyPacksUpdated" notification,
 * whose handler refreshes toyPacks and the adapter. View updates from both paths run through a
 * handler on the main looper.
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
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.common.Fonts;
import com.draletix.mobile.ui.drawable.GradientShape;
import com.draletix.mobile.ui.flow.FlowManager;
import com.draletix.mobile.ui.pathview.FlowPage;
import com.draletix.mobile.ui.v4.screens.TeamUpHelpScreen;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class TeamUpView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver, FlowPage {
    /**
     * getView always fills four slots (pack1 to pack4), so the row count and index math only match
     * the rows while this stays 4.
     */
    private static int itemsPerRow = 4;

    @Bind(R.id.titleLabel)
    CustomTextView titleLabel;

    @Bind(R.id.header)
    ImageView header;

    @Bind(R.id.headerWebs)
    ImageView headerWebs;

    @Bind(R.id.headerBorder)
    ImageView headerBorder;

    @Bind(R.id.list)
    ListView list;

    @Bind(R.id.refreshLayout)
    SwipeRefreshLayout refreshLayout;

    @Bind(R.id.helpButton)
    ImageButton helpButton;

    @Bind(R.id.backButton)
    ImageButton backButton;

    /**
     * Current toy, read from CharacterManager on each attach; it supplies the BLE device name, the
     * cached packs and the pack download.
     */
    private ToyDevice packStore;
    /**
     * Packs shown by the adapter; it starts empty and is replaced, not mutated, when packs become
     * available. An empty list gives a single tip row.
     */
    private ArrayList<Pack> toyPacks = new ArrayList<Pack>();

    /**
     * Main-looper handler for the setup and notification work; detach clears all its pending
     * messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards setupViews so it runs once per attachment; detach resets it.
     */
    private boolean initialized = false;

    /**
     * Reused as the saved-state container; onSaveInstanceState returns this same instance each
     * time.
     */
    Bundle stateBundle = new Bundle();

    private ConfirmDialog tipView;

    public TeamUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this the framework skips onSaveInstanceState for this view.
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding happens here rather than in onFinishInflate, so the @Bind fields are null before
        // the first attach and again after each detach.
        ButterKnife.bind(this);
        if (!isInEditMode()) {
            // Read on each attach, so a toy change between visits is picked up; the connect
            // request with its BLE name is undone by connectDevice(null, false) on detach.
            packStore = CharacterManager.getInstance().getCurrentToy();
            BleCentralProvider.getInstance().connectDevice(packStore.getBleDeviceName(), true);
            AutoUtils.auto(refreshLayout);
            // setupViews runs on each attach, because detach drops the observer and any pending
            // setup runnable.
            if (!initialized) {
                setupViews();
                initialized = true;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes the connect request made on attach.
        BleCentralProvider.getInstance().connectDevice(null, false);
        // Removing the observer stops a late download notification from posting work against
        // fields that unbind is about to null.
        NotificationCenter.getInstance().removeObserver("ToyPacksUpdated", this);
        // Drops any queued setup or notification runnable, since both touch views that unbind
        // nulls next.
        handler.removeCallbacksAndMessages(null);
        initialized = false;
        ButterKnife.unbind(this);
    }

    @Override
    protected void finalize () {
        AppLog.debug("Dashboard view finalized");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        // Wraps the default state under this class's name in the shared bundle;
        // onRestoreInstanceState unwraps it by the same key.
        stateBundle.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return stateBundle;
    }

    /**
     * Styles the header, border, list spacing and title, then posts the data load to the main
     * handler so it runs on a later pass of the looper rather than inside the attach call.
     */
    public void setupViews() {
        // Setup header
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#B4070E"), Color.parseColor("#9B060C")});
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setGradientCenter(0.5f, 0.5f);
        header.setBackground(gradient);
        // Border drawable with a white stroke whose width scales with screen height through
        // AutoUtils.
        GradientDrawable troughDrawable = new GradientShape.Builder().setStrokeColor(Color.WHITE).setStrokeWidth(AutoUtils.getPercentHeightSize(12)).build().createDrawable(0, Color.WHITE);
        headerBorder.setBackground(troughDrawable);
        // Divider height is scaled from the design width so row spacing stays proportional across
        // screens.
        list.setDividerHeight(AutoUtils.getPercentWidthSize(13));

        titleLabel.setTypeface(Fonts.getTypeface(Fonts.HEADER_FONT));

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null result means no packs are cached for this filter yet; a non-null list,
                // even an empty one, is used as-is and pull-to-refresh is turned off.
                ArrayList<Pack> toyPackArray = packStore.getPacksForFilter("Team Up");
                if( toyPackArray != null ) {
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(false);
                    toyPacks = toyPackArray;
                } else {
                    // While waiting, the spinner shows, and the observer is registered before
                    // startPacksDownload so a notification sent as soon as the download finishes
                    // finds it.
                    refreshLayout.setRefreshing(true);
                    refreshLayout.setEnabled(true);
                    NotificationCenter.getInstance().addObserver("ToyPacksUpdated", TeamUpView.this);
                    packStore.startPacksDownload();
                }
                // The adapter is set in both branches; with toyPacks still empty it shows only the
                // tip row until the update arrives.
                list.setAdapter(adapter);
            }
        });
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) // implicit null check
        {
            // States saved by onSaveInstanceState are Bundles; the inner parcelable stored under
            // the class name is what the superclass expects.
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(getClass().getName());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezes only this view's own state, not its children's, so child views keep no state
        // across a save and restore.
        this.dispatchFreezeSelfOnly(container);
    }


    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Thaws only this view's own state, matching the save above.
        this.dispatchThawSelfOnly(container);
    }

    @OnClick(R.id.backButton)
    public void onBackClick() {
        // Navigation goes through the FlowManager of the single MainActivity instance, using the
        // same left-out animation that getFlowExitDirection returns.
        FlowManager manager = FlowManager.getFlowManager(MainActivity.getInstance());
        manager.goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }

    @OnClick(R.id.helpButton)
    public void onHelpClick() {
        FlowManager manager = FlowManager.getFlowManager(MainActivity.getInstance());
        // Pushes the help screen on top of this page.
        manager.navigateTo(new TeamUpHelpScreen(), FlowManager.AnimationType.ADD);
    }


    @Override
    public void handleNotification(String notificationName, Object... params) {
        try {
            if (notificationName.equals("ToyPacksUpdated")) {
                // Removed first, so each registration handles one update; setupViews registers
                // again only if a later attach still finds no cached packs.
                NotificationCenter.getInstance().removeObserver("ToyPacksUpdated", this);
                // The view changes are posted to the main-looper handler rather than made directly
                // in this callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setEnabled(false);
                        refreshLayout.setRefreshing(false);
                        // If the filter still returns null the old list stays, and the adapter is
                        // refreshed anyway.
                        ArrayList<Pack> toyPackArray = packStore.getPacksForFilter("Team Up");
                        if (toyPackArray != null) {
                            toyPacks = toyPackArray;
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch(Exception e) {
            // Any failure during the check or the post is logged and otherwise ignored.
            AppLog.error(e);
        }
    }

    /**
     * Adapter for the list: row 0 is a tip bubble and each later row holds up to four packs from
     * toyPacks.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // One row for the tip plus one per group of four packs. Example: 9 packs give ceil(9 /
            // 4) = 3, so the count is 4; no packs give 1.
            int count = 1;
            if (toyPacks != null && toyPacks.size() > 0) {
                count += (int)Math.ceil((float)toyPacks.size() / (float)itemsPerRow);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from toyPacks in getView, so no item or id is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;


            // A recycled ActivitiesRowView is refilled instead of rebuilt; position 0 never reuses
            // one because that row is always the tip bubble.
            if( convertView != null && position != 0 && convertView instanceof ActivitiesRowView ) {  // just update contents
                AppLog.error("just update recycled view" + position);
                ActivitiesRowView reusableRowView = (ActivitiesRowView) convertView;
                rowView = reusableRowView;
                // Row 1 maps to packs 0 to 3. Example with 9 packs: position 3 gives offset 2 and
                // indices 8 to 11, so pack1 is the ninth pack and pack2 to pack4 are null from
                // getToyPackAt.
                int offsetPosition = position - 1;
                Pack pack1 = getToyPackAt((offsetPosition * itemsPerRow), toyPacks);
                Pack pack2 = getToyPackAt((offsetPosition * itemsPerRow) + 1, toyPacks);
                Pack pack3 = getToyPackAt((offsetPosition * itemsPerRow) + 2, toyPacks);
                Pack pack4 = getToyPackAt((offsetPosition * itemsPerRow) + 3, toyPacks);
                reusableRowView.setDataSources(pack1, pack2, pack3, pack4);
            } else { // create a complete new view
                AppLog.error("create a new view for " + position);
                // Position 0, or a null toyPacks, falls to the tip bubble branch below.
                if (toyPacks != null && position != 0) { // create complete new view
                    if( toyPacks.size() > 0 ) {
                        int offsetPosition = position - 1;
                        Pack pack1 = getToyPackAt((offsetPosition * itemsPerRow), toyPacks);
                        Pack pack2 = getToyPackAt((offsetPosition * itemsPerRow) + 1, toyPacks);
                        Pack pack3 = getToyPackAt((offsetPosition * itemsPerRow) + 2, toyPacks);
                        Pack pack4 = getToyPackAt((offsetPosition * itemsPerRow) + 3, toyPacks);
                        ActivitiesRowView newRowView = new ActivitiesRowView(MainActivity.getInstance());
                        rowView = newRowView;
                        newRowView.setDataSources(pack1, pack2, pack3, pack4);
                    }
                } else {
                    BlackTipBubbleView tipBubble = new BlackTipBubbleView(MainActivity.getInstance());
                    rowView = tipBubble;
                    tipBubble.setTip("\"Practice our Skills\"", "games.phrase.selector");
                }
            }
            return rowView;
        }
    };

    @Override
    public FlowManager.AnimationType getFlowEnterDirection() {
        // Enter and exit both slide from the left, matching the back button's animation.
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
        return true;
    }

    /**
     * Returns the pack at index, or null once index reaches the list size, which lets the last row
     * be partly empty.
     */
    public Pack getToyPackAt(int index, ArrayList<Pack> packsList) {
        Pack correctPack = null;
        if( index < packsList.size() ) {
            correctPack = packsList.get(index);
        }
        return correctPack;
    }
}
