/*
 * Shows one content pack as a tappable tile whose state is read from the current toy's profile key
 * status.<packId>: "true" means COMPLETED, any other value, or no value with a pending flag on the
 * toy, means STARTED, and no value means NOT_STARTED or, if a prerequisite lacks a true status,
 * LOCKED. setDataSource derives the state when a pack is assigned and again on each attach, and
 * handleNotification rederives it after profiles download. Thumbnails load asynchronously: the
 * view subscribes to ThumbLoaded-<path>, asks the image cache to load that PNG under the same
 * name, and the matching notification passes its bitmap to setThumbnail.
 */
package com.draletix.mobile.ui.v4.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draletix.AsyncTaskHandler;
import com.draletix.ContentPackManager;
import com.draletix.NotificationCenter;
import com.draletix.Pack;
import com.draletix.PreRequisite;
import com.draletix.Profile;
import com.draletix.mobile.app.CharacterManager;
import com.draletix.mobile.app.ImageCacheManager;
import com.draletix.mobile.common.AppUtils;
import com.draletix.mobile.toy.ToyDevice;
import com.draletix.mobile.ui.views.AspectImageView;
import com.draletix.mobile.ui.views.RoundCornerImageView;
import com.draletix.util.AppLog;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.R;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;

/**
 * The profile observer added in setupViews is removed on detach and re-added on attach, so profile
 * updates reach the tile only while it is attached after its first detach.
 */
@SuppressLint("NewApi")
public class ActivityToggleView extends AutoRelativeLayout implements NotificationCenter.NotificationObserver {

  /**
   * NONE is only the value before setDataSource runs; onPackClicked reads LOCKED and NOT_STARTED
   * to choose its branch.
   */
  public enum State {
    NONE,
    LOCKED,
    NOT_STARTED,
    STARTED,
    COMPLETED,
  }

  /**
   * Filled by ButterKnife.bind in init, which is skipped in edit mode, so in the layout editor
   * these stay null.
   */
  @Bind(R.id.image) RoundCornerImageView thumbImage;
  @Bind(com.bravelio.spiderman.R.id.imagePressOverlay) View pressOverlay;
  @Bind(com.bravelio.spiderman.R.id.imageBG) AspectImageView backgroundImage;
  @Bind(com.bravelio.spiderman.R.id.rootView) AutoRelativeLayout rootView;

  /**
   * Null until setDataSource; the status key and thumbnail path are both built from its id, which
   * is why the attach, detach and notification callbacks check it first.
   */
  private Pack pack;
  private State state = State.NONE;
  /**
   * Taken in setupViews and refreshed on profile download; setDataSource uses it only for the
   * pending-flag check.
   */
  private ToyDevice toyController;

  public ActivityToggleView(Context context) {
    super(context);
    init();
  }

  public ActivityToggleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ActivityToggleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Inflates the layout into this view itself; outside edit mode it then binds fields and runs
   * setupViews, so no singleton is touched in the layout editor.
   */
  private void init() {
    inflate(getContext(), com.bravelio.spiderman.R.layout.v4_activity_toggle, this);

    if (!isInEditMode()) {
      ButterKnife.bind(this);

      setupViews();
    }
  }

  /**
   * Puts the tile in a blank look, with both images hidden, only the transparent overlay showing
   * and no grayscale filter, before any pack is assigned.
   */
  public void setupViews() {
    toyController = CharacterManager.getInstance().getCurrentToy();
    backgroundImage.setVisibility(INVISIBLE);
    thumbImage.setVisibility(INVISIBLE);
    pressOverlay.setVisibility(VISIBLE);
    pressOverlay.setBackground(ContextCompat.getDrawable(getContext(), com.bravelio.spiderman.R.drawable.v4_button_transparent));

    thumbImage.setColorFilter(null);

    NotificationCenter.getInstance().addObserver("kProfilesDownloadedNotification", this);
  }

  /**
   * A locked tile only shows a dialog, and a disconnected toy only shows an error. With a
   * connected toy, a NOT_STARTED pack becomes STARTED and switches to a grayscale thumbnail; every
   * unlocked state then flags the pack and plays activity pack.<packId>, so STARTED and COMPLETED
   * tiles replay with no status change.
   */
  @SuppressWarnings("unused")
  @OnClick(com.bravelio.spiderman.R.id.imagePressOverlay)
  public void onPackClicked(final View view) {
    if (state == State.LOCKED) {
      AppUtils.showConfirmDialog("Activity locked", "Keep playing to unlock them all!", null, getResources().getString(com.bravelio.spiderman.R.string.ok), null);
    } else {
      ToyDevice currentToy = CharacterManager.getInstance().getCurrentToy();

      if (currentToy.isConnected()) {
        if (state == State.NOT_STARTED) {
          // Writing "false" instead of leaving the key empty is what makes later reads treat this
          // pack as STARTED rather than NOT_STARTED.
          CharacterManager.getInstance().getCurrentToy().getProfile().putAndSave(String.format("status.%s", pack.getId()), Boolean.toString(false));
          state = State.STARTED;

          post(new Runnable() {
                 @Override
                 public void run() {
                   backgroundImage.setVisibility(INVISIBLE);
                   thumbImage.setVisibility(VISIBLE);
                   thumbImage.setColorFilter(AppUtils.getGrayscaleFilter());

                   final String thumbPngPath = ContentPackManager.getThumbnailPngPath(pack.getId());
                   // Removing first prevents a second registration for a path that setDataSource
                   // may already have subscribed.
                   NotificationCenter.getInstance()
                       .removeObserver(String.format("ThumbLoaded-%s", thumbPngPath), ActivityToggleView.this);
                   NotificationCenter.getInstance()
                       .addObserver(String.format("ThumbLoaded-%s", thumbPngPath), ActivityToggleView.this);

                   // The name passed to loadImage is the one just subscribed to, so the loaded
                   // bitmap comes back through handleNotification to setThumbnail.
                   if (ContentPackManager.fileExists(thumbPngPath)) {
                     ImageCacheManager.getInstance()
                         .loadImage(thumbPngPath, String.format("ThumbLoaded-%s", thumbPngPath), true, AutoUtils.getPercentWidthSize(256));
                   } else {
                     try {
                       thumbImage.setImageResource(com.bravelio.spiderman.R.drawable.v4_pack_place_holder); // thumb placeholder
                       // A download is queued only when at least one of the small and large
                       // thumbnail fields is not "false"; a null field throws here, and the catch
                       // leaves the placeholder showing.
                       boolean noSmallThumb = pack.getThumbnail().equals("false");
                       boolean noLargeThumb = pack.getThumbnailLarge().equals("false");
                       if (!noSmallThumb || !noLargeThumb) {
                         AsyncTaskHandler.getInstance().enqueueTask(new ToyDevice.ThumbnailTask(pack), AsyncTaskHandler.TaskPriority.ASAP);
                       }
                     } catch (Exception e) {
                       AppLog.warn(e);
                     }
                   }
                 }
               }
          );
        }

        // The pending flag lets setDataSource read a pack with no saved status as STARTED.
        currentToy.addPendingFlag(pack.getId());

        // play the pack
        currentToy.playActivity(String.format("pack.%s", pack.getId()));
      } else {
        AppUtils.showConfirmDialog("Error", getResources().getString(com.bravelio.spiderman.R.string.toy_not_connected_msg), null, getResources().getString(com.bravelio.spiderman.R.string.ok), null);
      }
    }
  }

  /**
   * Drops the subscription for the previous pack's thumbnail path first, so a late bitmap for the
   * old pack cannot land on this tile. Requires a non-null pack and a current toy with a profile,
   * and reads toyController, so setupViews must have run.
   */
  public void setDataSource(Pack pack) {
    if (this.pack != null) {
      final String thumbPngPath = ContentPackManager.getThumbnailPngPath(this.pack.getId());
      NotificationCenter.getInstance()
          .removeObserver(String.format("ThumbLoaded-%s", thumbPngPath), this);
    }

    this.pack = pack;
    // Example: for pack id 42 the key is status.42; a missing or empty value counts as no status,
    // and only then is the pending flag checked, which stands in as "false".
    Profile currentProfile = CharacterManager.getInstance().getCurrentToy().getProfile();
    String status = currentProfile.getString(String.format("status.%s", pack.getId()));
    boolean gotStatus = !TextUtils.isEmpty(status);
    if (!gotStatus) {
      gotStatus = toyController.hasPendingFlag(pack.getId());
      if (gotStatus) {
        status = Boolean.toString(false);
      }
    }
    // With no status the tile shows a locked or unknown background, hides the thumbnail and loads
    // none.
    if (!gotStatus) {
      if (hasUnmetPrerequisites(currentProfile)) {
        thumbImage.setColorFilter(null);
        backgroundImage.setImageResource(com.bravelio.spiderman.R.drawable.v4_locked_pack);
        backgroundImage.setVisibility(VISIBLE);
        thumbImage.setVisibility(INVISIBLE);
        state = State.LOCKED;
      } else {
        thumbImage.setColorFilter(null);
        backgroundImage.setImageResource(com.bravelio.spiderman.R.drawable.v4_unknown_pack); // unknown pack state
        backgroundImage.setVisibility(VISIBLE);
        thumbImage.setVisibility(INVISIBLE);
        state = State.NOT_STARTED;
      }
    } else {
      backgroundImage.setVisibility(INVISIBLE);
      thumbImage.setVisibility(VISIBLE);
      thumbImage.setImageResource(com.bravelio.spiderman.R.drawable.v4_pack_place_holder);
      final String thumbPngPath = ContentPackManager.getThumbnailPngPath(pack.getId());
      NotificationCenter.getInstance()
          .removeObserver(String.format("ThumbLoaded-%s", thumbPngPath), this);
      NotificationCenter.getInstance().addObserver(String.format("ThumbLoaded-%s", thumbPngPath), this);

      if (ContentPackManager.fileExists(thumbPngPath)) {
        ImageCacheManager.getInstance()
            .loadImage(thumbPngPath, String.format("ThumbLoaded-%s", thumbPngPath), true, AutoUtils.getPercentWidthSize(256));
      } else {
        try {
          boolean noSmallThumb = pack.getThumbnail().equals("false");
          boolean noLargeThumb = pack.getThumbnailLarge().equals("false");
          if (!noSmallThumb || !noLargeThumb) {
            AsyncTaskHandler.getInstance().enqueueTask(new ToyDevice.ThumbnailTask(pack), AsyncTaskHandler.TaskPriority.ASAP);
          }
        } catch (Exception e) {
          AppLog.warn(e);
        }
      }

      // parseBoolean is true only for "true" in any case, so any other saved text, including the
      // "false" written for pending packs, gives a grayscale STARTED tile.
      boolean unlocked = Boolean.parseBoolean(status);
      if (unlocked) {
        thumbImage.setColorFilter(null);
        state = State.COMPLETED;
      } else {
        thumbImage.setColorFilter(AppUtils.getGrayscaleFilter());
        state = State.STARTED;
      }
    }
  }

  /**
   * Returns true at the first prerequisite whose status is missing or not "true"; a null or empty
   * list never locks. Example: prerequisites a and b with status.a = true and no status.b returns
   * true after checking b.
   */
  private boolean hasUnmetPrerequisites(Profile currentProfile) {
    boolean result = false;

    ArrayList<PreRequisite> preReqs = pack.getPreRequisites();
    if (null != preReqs) {
      for (int i = 0; i < preReqs.size(); i++) {
        String preReqStatus = currentProfile.getString(String.format("status.%s", preReqs.get(i).getPreReqId()));
        boolean gotReqStatus = !TextUtils.isEmpty(preReqStatus);
        if (!gotReqStatus || !Boolean.parseBoolean(preReqStatus)) {
          // not unlocked
          result = true;
          break;
        }
      }
    }
    return result;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!isInEditMode()) {
      // Remove-then-add avoids duplicating the registration made in setupViews, because one view
      // can attach many times; rerunning setDataSource restores the thumbnail subscription dropped
      // on detach and picks up changes made meanwhile.
      NotificationCenter.getInstance().removeObserver("kProfilesDownloadedNotification", this);
      NotificationCenter.getInstance().addObserver("kProfilesDownloadedNotification", this);
      if (pack != null) {
        setDataSource(pack);
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Both subscriptions are dropped so the notification center stops calling this view while it
    // is off screen.
    if (pack != null) {
      final String thumbPngPath = ContentPackManager.getThumbnailPngPath(pack.getId());
      NotificationCenter.getInstance()
          .removeObserver(String.format("ThumbLoaded-%s", thumbPngPath), this);
    }
    NotificationCenter.getInstance().removeObserver("kProfilesDownloadedNotification", this);
    super.onDetachedFromWindow();
  }

  /**
   * Ignores everything until a pack is set. A profile download rederives the state like
   * setDataSource, but reloads the thumbnail only when the state actually changes to STARTED or
   * COMPLETED, so an unchanged tile keeps its image. Any other name is a ThumbLoaded subscription
   * carrying the bitmap. Exceptions are logged and swallowed.
   */
  @Override
  public void handleNotification(String name, final Object... args) {
    try {
      if (pack != null) {
        if (name.equals("kProfilesDownloadedNotification")) {
          toyController = CharacterManager.getInstance().getCurrentToy();
          AppLog.error("check 1 %d %s", state.ordinal(), pack.getId());
          Profile currentProfile = CharacterManager.getInstance().getCurrentToy().getProfile();
          String status = currentProfile.getString(String.format("status.%s", pack.getId()));
          boolean gotStatus = !TextUtils.isEmpty(status);
          if (!gotStatus) {
            gotStatus = toyController.hasPendingFlag(pack.getId());
            if (gotStatus) {
              status = Boolean.toString(false);
            }
          }
          if (!gotStatus) {
            boolean stillLocked = hasUnmetPrerequisites(currentProfile);
            AppLog.error("check 2 %d has pre reqs %b %s", state.ordinal(), stillLocked, pack.getId());
            if (stillLocked) {
              thumbImage.setColorFilter(null);
              state = State.LOCKED;
              backgroundImage.setImageResource(com.bravelio.spiderman.R.drawable.v4_locked_pack);
              backgroundImage.setVisibility(VISIBLE);
              thumbImage.setVisibility(INVISIBLE);
            } else {
              thumbImage.setColorFilter(null);
              state = State.NOT_STARTED;
              backgroundImage.setImageResource(com.bravelio.spiderman.R.drawable.v4_unknown_pack); // unknown pack state
              backgroundImage.setVisibility(VISIBLE);
              thumbImage.setVisibility(INVISIBLE);
            }
          } else {
            boolean unlocked = Boolean.parseBoolean(status);
            AppLog.error("check 3 %d unlocked %b %s", state.ordinal(), unlocked, pack.getId());
            if (unlocked) {
              thumbImage.setColorFilter(null);
              // The filter is cleared every time, but resubscribing and reloading happen only on
              // entering COMPLETED.
              if (state != State.COMPLETED) {
                state = State.COMPLETED;

                backgroundImage.setVisibility(INVISIBLE);
                thumbImage.setVisibility(VISIBLE);
                final String thumbPngPath = ContentPackManager.getThumbnailPngPath(pack.getId());
                NotificationCenter.getInstance().removeObserver(String.format("ThumbLoaded-%s", thumbPngPath), this);
                NotificationCenter.getInstance().addObserver(String.format("ThumbLoaded-%s", thumbPngPath), this);

                if (ContentPackManager.fileExists(thumbPngPath)) {
                  ImageCacheManager.getInstance()
                      .loadImage(thumbPngPath, String.format("ThumbLoaded-%s", thumbPngPath), true, AutoUtils.getPercentWidthSize(256));
                } else {
                  try {
                    thumbImage.setImageResource(com.bravelio.spiderman.R.drawable.v4_pack_place_holder); // thumb placeholder
                    boolean noSmallThumb = pack.getThumbnail().equals("false");
                    boolean noLargeThumb = pack.getThumbnailLarge().equals("false");
                    if (!noSmallThumb || !noLargeThumb) {
                      AsyncTaskHandler.getInstance().enqueueTask(new ToyDevice.ThumbnailTask(pack), AsyncTaskHandler.TaskPriority.ASAP);
                    }
                  } catch (Exception e) {
                    AppLog.warn(e);
                  }
                }
              }
            } else {
              thumbImage.setColorFilter(AppUtils.getGrayscaleFilter());
              // Same guard for STARTED: grayscale is reapplied on every download, the thumbnail
              // reloaded only when the tile came from another state.
              if (state != State.STARTED) {
                state = State.STARTED;

                backgroundImage.setVisibility(INVISIBLE);
                thumbImage.setVisibility(VISIBLE);
                final String thumbPngPath = ContentPackManager.getThumbnailPngPath(pack.getId());
                NotificationCenter.getInstance().removeObserver(String.format("ThumbLoaded-%s", thumbPngPath), this);
                NotificationCenter.getInstance().addObserver(String.format("ThumbLoaded-%s", thumbPngPath), this);

                if (ContentPackManager.fileExists(thumbPngPath)) {
                  ImageCacheManager.getInstance()
                      .loadImage(thumbPngPath, String.format("ThumbLoaded-%s", thumbPngPath), true, AutoUtils.getPercentWidthSize(256));
                } else {
                  try {
                    thumbImage.setImageResource(com.bravelio.spiderman.R.drawable.v4_pack_place_holder); // thumb placeholder
                    boolean noSmallThumb = pack.getThumbnail().equals("false");
                    boolean noLargeThumb = pack.getThumbnailLarge().equals("false");
                    if (!noSmallThumb || !noLargeThumb) {
                      AsyncTaskHandler.getInstance().enqueueTask(new ToyDevice.ThumbnailTask(pack), AsyncTaskHandler.TaskPriority.ASAP);
                    }
                  } catch (Exception e) {
                    AppLog.warn(e);
                  }
                }
              }
            }
          }
        } else {
          // if we get this notification and have a pack, we can assume the thumb has been loaded and update it
          AppLog.debug("update thumb %s %d", name, state.ordinal());
          // A notification without arguments changes nothing and the placeholder stays.
          if (args != null && args.length > 0) {
            setThumbnail(args[0]);
          }
        }
      }
    } catch (Exception e) {
      AppLog.warn(e);
    }
  }

  /**
   * Casts to BitmapDrawable, so another type throws ClassCastException, which handleNotification
   * catches and logs; null is ignored.
   */
  public void setThumbnail(Object obj) {
    if (obj != null) {
      BitmapDrawable drawable = (BitmapDrawable) obj;
      thumbImage.setImageDrawable(drawable);
      thumbImage.setVisibility(View.VISIBLE);
      AppLog.debug("check 4 %d %s", state.ordinal(), pack.getId());
    }
  }

}
