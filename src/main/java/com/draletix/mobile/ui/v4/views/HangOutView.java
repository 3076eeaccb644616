/*
 * Shows the current toy's packs for the "Hang Out" filter as a list: three tip rows on top, rows
 * of four packs, and a final more-button row. Attaching binds the views and connects Bluetooth to
 * that toy. On first load it also styles the header and posts a task that either shows packs
 * already on hand or registers for "ToyPacksUpdated" and starts a download; handleNotification
 * then reloads the list. Detaching undoes each step, so a later attach starts from scratch. Saved
 * state covers only this view, keyed by its class name.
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
import com.draletix.mobile.ui.v4.screens.HangoutHelpScreen;
import com.draletix.mobile.ui.views.CustomTextView;
import com.draletix.mobile.ui.views.ConfirmDialog;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class HangOutView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver, FlowPage {

    /**
     * Pack cells per list row. The adapter uses it both to count rows and to turn a row offset
     * into pack indices.
     */
    private static int ITEMS_PER_ROW = 4;
    /**
     * Fixed rows before the first pack row: the joke, chat and story tips at positions 0, 1 and 2.
     */
    private static int HEADER_ROWS = 3;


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
    ListView list;

    /**
     * The toy read at attach time; initViews' posted task and handleNotification read packs from
     * it.
     */
    private ToyDevice dataSource;
    /**
     * Packs shown by the adapter. It starts empty and is only replaced here by non-null lists.
     */
    private ArrayList<Pack> items = new ArrayList<>();
    private ConfirmDialog tipView;

    /**
     * Bound to the main looper, so posted work runs on the UI thread, and detach can clear its
     * whole queue.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set after initViews and cleared on detach, since detach cancels the posted setup and the
     * observer.
     */
    private boolean loaded = false;

    /**
     * Only the XML-inflation constructor exists. setSaveEnabled lets onSaveInstanceState run for
     * this view.
     */
    public HangOutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSaveEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Binding happens on every attach because detach unbinds; everything below reads the bound
        // fields.
        ButterKnife.bind(this);

        // The toy, Bluetooth and loading steps are skipped in edit mode, so the layout preview
        // never touches them.
        if (!isInEditMode()) {
            dataSource = CharacterManager.getInstance().getCurrentToy();

            // Uses the toy that is current at this attach; paired with connectDevice(null, false) on
            // detach.
            BleCentralProvider.getInstance().connectDevice(dataSource.getBleDeviceName(), true);

            AutoUtils.auto(refreshLayout);

            // loaded is false on the first attach and after each detach, so the header styling and
            // pack loading rerun whenever the view comes back.
            if (! loaded) {
                initViews();

                loaded = true;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Posted tasks are cancelled and the observer removed before unbind nulls the fields that
        // those tasks and handleNotification's runnable touch.
        super.onDetachedFromWindow();
        BleCentralProvider.getInstance().connectDevice(null, false);
        NotificationCenter.getInstance().removeObserver("ToyPacksUpdated", this);

        handler.removeCallbacksAndMessages(null);
        loaded = false;

        ButterKnife.unbind(this);
    }

    /**
     * Only logs when the object is collected; it releases nothing.
     */
    @Override
    protected void finalize() {
        AppLog.debug("Dashboard view finalized");
    }

    /**
     * One Bundle is reused for every save, so each save overwrites the same key rather than adding
     * another.
     */
    Bundle savedState = new Bundle();

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();

        savedState.putParcelable(getClass().getName(), super.onSaveInstanceState());
        return savedState;
    }

    /**
     * Needs bound views and a set dataSource, so it runs from onAttachedToWindow after both. The
     * pack lookup is posted rather than run inline, which lets detach cancel it.
     */
    public void initViews() {

        // Header
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#B4070E"), Color.parseColor("#9B060C")});
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setGradientCenter(.5f, .5f);

        header.setBackground(gradientDrawable);

        // Border
        GradientDrawable borderDrawable = new GradientShape.Builder()
                .setStrokeColor(Color.WHITE)
                .setStrokeWidth(AutoUtils.getPercentHeightSize(12))
                .build()
                .createDrawable(GradientDrawable.RECTANGLE, Color.WHITE);

        headerBorder.setBackground(borderDrawable);

        // The divider spacing and the border stroke above are design sizes converted to pixels
        // against the screen's width and height.
        list.setDividerHeight(AutoUtils.getPercentWidthSize(13));

        titleLabel.setTypeface(Fonts.getTypeface(Fonts.TITLE_FONT));

        // If packs are already loaded, pull-to-refresh is turned off and they are shown. Otherwise
        // the spinner shows, and the observer is registered before the download starts, so a
        // completion reported at once is still caught. The adapter is set in both branches, so
        // even with no packs the list has four rows: three tips and the more button.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Pack> packs = dataSource.getPacksForFilter("Hang Out");

                if (packs != null) {
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(false);

                    items = packs;
                } else {
                    refreshLayout.setRefreshing(true);
                    refreshLayout.setEnabled(true);

                    NotificationCenter.getInstance().addObserver("ToyPacksUpdated", HangOutView.this);
                    dataSource.startPacksDownload();
                }

                list.setAdapter(adapter);
            }
        });
    }

    /**
     * Any state that is not a Bundle goes to the superclass unchanged.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(getClass().getName());
        }

        super.onRestoreInstanceState(state);
    }

    /**
     * Freezes only this view's own state, so the list and refresh layout inside save nothing; the
     * restore override below mirrors this.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }


    /**
     * Also reached through the binder's debounced listener. The animation matches
     * getFlowExitDirection.
     */
    @OnClick(R.id.backButton)
    public void onBackClick() {
        FlowManager.getFlowManager(MainActivity.getInstance()).goBack(FlowManager.AnimationType.REMOVE_LEFT_OUT_ANIMATE);
    }

    /**
     * Reached from the binder's listener on the help button; opens HangoutHelpScreen through the
     * flow manager.
     */
    @OnClick(R.id.helpButton)
    public void onHelpClick() {
        FlowManager.getFlowManager(MainActivity.getInstance()).navigateTo(new HangoutHelpScreen(), FlowManager.AnimationType.ADD);
    }

    /**
     * Position 0 is the joke tip, 1 and 2 are the chat and story tips, and the last position is
     * the more button. Rows between them hold four packs each.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            int count = HEADER_ROWS;

            if (items != null && items.size() > 0) {
                // Float division rounds a partial last row up. For example, 10 packs give
                // ceil(2.5) = 3 pack rows, so 3 + 3 + 1 = 7 rows; integer division would give 2
                // rows and hide packs 9 and 10.
                count += (int)Math.ceil(items.size() / (float)ITEMS_PER_ROW);
            }

            return count + 1; //adding one row for Load more
        }

        @Override
        public Object getItem(int position) {
            // No per-position data is exposed; each row builds its content in getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // A fresh view is built for the tip rows and for the last three positions, so only
            // earlier pack rows can reuse a recycled ActivitiesRowView. With 10 packs (7 rows),
            // positions 4, 5 and 6 are built fresh, and only position 3 can be recycled.
            if (convertView == null ||
                    position < HEADER_ROWS ||
                    position >= (getCount() - HEADER_ROWS) ||
                    !(convertView instanceof ActivitiesRowView)) {
                AppLog.error("create a new view for "+position);
                // Position 0 falls to the else branch below and gets the joke tip.
                if (items != null && position != 0) {

                    if (position == 1) {
                        view = new BlackTipBubbleView(MainActivity.getInstance());
                        ((BlackTipBubbleView) view).setTip("\"Let's Chat\"", "lets.chat.phrase.selector");
                    } else if (position == 2) {
                        view = new BlackTipBubbleView(MainActivity.getInstance());
                        ((BlackTipBubbleView) view).setTip("\"Tell me a Story\"", "story.phrase.selector");
                    } else if (position == getCount() - 1) {
                        view = new MoreButton(MainActivity.getInstance());
                    } else {
                        // additional rows
                        if (items.size() > 0) {
                            ActivitiesRowView rowView;
                            // offset counts pack rows from zero. Position 5 gives offset 2 and
                            // pack indices 8 to 11, and itemAt returns null for any index past the
                            // end, so a short last row gets empty slots.
                            int offset = position - HEADER_ROWS;
                            Pack item1 = itemAt(ITEMS_PER_ROW * offset, items);
                            Pack item2 = itemAt(ITEMS_PER_ROW * offset + 1, items);
                            Pack item3 = itemAt(ITEMS_PER_ROW * offset + 2, items);
                            Pack item4 = itemAt(offset * ITEMS_PER_ROW + 3, items);

                            rowView = new ActivitiesRowView(MainActivity.getInstance());
                            rowView.setDataSources(item1, item2, item3, item4);

                            view = rowView;
                        }
                    }
                } else {

                    BlackTipBubbleView tipView = new BlackTipBubbleView(MainActivity.getInstance());
                    tipView.setTip("\"Tell me a Joke\"", "joke.selector");
                    view = tipView;
                }
            } else {
                AppLog.error("just update recycled view"+position);
                // Reached only for a pack row whose convertView is already an ActivitiesRowView,
                // so the cast holds; the row is refilled with the packs for its new position.
                ActivitiesRowView rowView = (ActivitiesRowView)convertView;
                int offset = position - HEADER_ROWS;
                rowView.setDataSources(
                        itemAt(ITEMS_PER_ROW * offset, items),
                        itemAt(ITEMS_PER_ROW * offset + 1, items),
                        itemAt(ITEMS_PER_ROW * offset + 2, items),
                        itemAt(offset * ITEMS_PER_ROW + 3, items));

                view = rowView;
            }

            return view;
        }
    };


    /**
     * Removes itself on the first "ToyPacksUpdated", so one registration yields one reload. The
     * reload is posted to the main-thread handler so detach can cancel it. The try covers only the
     * removal and posting, not the later run.
     */
    @Override
    public void handleNotification(final String name, Object... params) {

        try {
            if (name.equals("ToyPacksUpdated")) {
                NotificationCenter.getInstance().removeObserver("ToyPacksUpdated", this);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setEnabled(false);
                        refreshLayout.setRefreshing(false);
                        ArrayList<Pack> packs = dataSource.getPacksForFilter("Hang Out");

                        // If packs are still missing, the old items stay, but the spinner is still
                        // cleared and the adapter refreshed.
                        if (packs != null) {
                            items = packs;
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            AppLog.error(e);
        }

    }

    /**
     * Enter and exit animations form a matched pair; onBackClick uses the same exit animation.
     */
    @Override
    public FlowManager.AnimationType getFlowEnterDirection() {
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

    /**
     * Back navigation is always allowed from this screen.
     */
    @Override
    public boolean allowsBackNavigation() {
        return true;
    }


    /**
     * Returns null for indices at or past the end. Callers build indices from offsets measured
     * from HEADER_ROWS, so the index is never negative.
     */
    public Pack itemAt(int index, ArrayList<Pack> array) {
        Pack item = null;
        if (index < array.size()) {
            item = array.get(index);
        }

        return item;
    }
}
