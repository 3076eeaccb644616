/*
 * Downloads and caches pack thumbnails as PNG files. queueThumbnail starts a ThumbnailDownloader
 * on the calling thread unless the PNG exists or a downloader is already tracked for that pack id.
 * The downloader fetches a zip from the server, unzips it into a temporary folder, copies the
 * chosen PNG to its final path and calls completeThumbnail. completeThumbnail stores the thumbnail
 * hash in Preferences and stops tracking the id. Size-exceeded callbacks lead to a low-disk alert,
 * limited by a stored timestamp and a flag.
 */
package com.draletix;

import android.text.TextUtils;

import com.draletix.android.Application;
import com.draletix.http.HttpRequests;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.draletix.util.DateUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class ThumbnailCache
{
    /**
     * Maps pack id to its downloader. An entry stays until completeThumbnail or clearDownloads
     * removes it, and while it stays, queueThumbnail starts no second download for that id.
     */
    private static HashMap<String, ThumbnailDownloader> downloading = new HashMap<>();

    /**
     * Set when the delegate reports that the alert was shown. Only resetLowDiskAlert clears it, so
     * at most one alert shows between resets.
     */
    private static boolean lowDiskAlertShown = false;

    public static void clearDownloads()
    {
        downloading.clear();
    }

    public static void queueThumbnail(Pack pack)
    {
        final String itemId = pack.getId();

        if (!ContentPackManager.fileExists(ContentPackManager.getThumbnailPngPath(itemId)))
        {
            //
            // start download ...
            //
            if (downloading.get(itemId) == null)
            {
                ThumbnailDownloader dl = new ThumbnailDownloader();
                downloading.put(itemId, dl);

                dl.downloadThumbnail(pack);
            }
        }
    }

    /**
     * Uses the same HD test as downloadThumbnail, so the stored hash belongs to the file size that
     * was downloaded. Both tests must change together. Example: for id "p1" the hash is stored
     * under "ThumbnailHash-p1".
     */
    public static void completeThumbnail(Pack pack)
    {
        String itemId = pack.getId();

        if (pack.isThumbnailAvailable())
        {
            String thumbnailHash;

            // if the device is HD and we have a large thumbnail use large
            boolean isHd = Application.getInstance().isHD() && AppUtils.isTabletDevice() && !pack.getThumbnailLarge().equals("false") && !TextUtils.isEmpty(pack.getThumbnailLarge());
            if (isHd)
            {
                thumbnailHash = pack.getThumbnailLargeHash();
            }
            else
            {
                thumbnailHash = pack.getThumbnailHash();
            }

            String key = String.format("ThumbnailHash-%s", itemId);
            Preferences.putString(key, thumbnailHash);
            Preferences.commit();
        }

        if (downloading.get(itemId) != null)
            downloading.remove(itemId);
    }

    public static void checkLowDiskSpace()
    {
        try
        {
            // A timestamp that is null, whether never written or not parsed, allows the alert at
            // once.
            Date lastLowDiskAlertTime = DateUtils.parseDate(Preferences.getString("lowDiskMessageTimeStamp"));

            boolean canShow = lastLowDiskAlertTime == null;

            if (lastLowDiskAlertTime != null)
            {
                Date currentTime = new Date();
                double diff = AppUtils.getTimeDifference(currentTime, lastLowDiskAlertTime);

                // Allowed only when more than 60 * 1000 has passed since the stored time, in the
                // units AppUtils.getTimeDifference returns.
                canShow = diff > (60 * 1000);
            }

            if (!lowDiskAlertShown && canShow)
            {
                if (Application.getInstance().getSmartToyApplicationDelegate().showLowDiskSpaceAlert())
                    lowDiskAlertShown = true;
                else
                    lowDiskAlertShown = false;
            }
        }
        catch (Exception ex)
        {
            AppLog.error(ex);
        }
    }

    /**
     * Clears the shown flag and stamps the current time. The next alert therefore waits for the
     * gap checked in checkLowDiskSpace to pass.
     */
    public static void resetLowDiskAlert()
    {
        lowDiskAlertShown = false;
        Preferences.putString("lowDiskMessageTimeStamp", DateUtils.formatDate(new Date()));
    }

    public static class ThumbnailDownloader implements HttpRequests.DownloadListener
    {
        public String itemId = null;
        public String zipPath = null;

        public ThumbnailDownloader()
        {
        }

        public void createFolder()
        {
            String thumbnailFolder = ContentPackManager.getThumbnailsDirectory();
            if (!ContentPackManager.fileExists(thumbnailFolder))
            {
                File folder = new File(thumbnailFolder);
                folder.mkdirs();
            }
        }

        /**
         * The large thumbnail is used only on an HD tablet when the large value is non-empty and
         * is not the string "false". On success the PNG is at getThumbnailPngPath, the hash is
         * stored and true is returned. If the file is missing after the copy, false is returned
         * and the id stays in the downloading map.
         */
        public boolean downloadThumbnail(Pack pack)
        {
            createFolder();

            itemId = pack.getId();

            String thumbNail = "";

            zipPath = ContentPackManager.getThumbnailZipPath(itemId);

            // A zip left at this path is deleted before the download, so a leftover from an
            // earlier attempt is not unpacked.
            if (ContentPackManager.fileExists(zipPath))
            {
                AppLog.error("Thumb: %s deleting incomplete zip file.", itemId);
                ContentPackManager.deleteFile(zipPath);
            }

            // if the device is HD  and we have a large thumbnail use large
            boolean isHd = Application.getInstance().isHD() && AppUtils.isTabletDevice() && !pack.getThumbnailLarge().equals("false") && !TextUtils.isEmpty(pack.getThumbnailLarge());

            if (isHd)
            {
                thumbNail = pack.getThumbnailLarge();
            }
            else
            {
                thumbNail = pack.getThumbnail();
            }

            String url = String.format("%s/api/zip?files[]=%s", AppUtils.SERVER_URL, thumbNail);

            boolean success = ServerApi.downloadFile(url, zipPath, itemId, this);
            if (success && ContentPackManager.fileExists(zipPath))
            {
                String nonZippedThumbnailPath = "";

                String thumbnailFolder = ContentPackManager.getThumbnailPngPath(itemId);
                // Example: a PNG path "thumbs/p1.png" gives the temporary folder "thumbs/p1". The
                // zip is unpacked there and expected to hold thumbnail.png or thumbnail-large.png.
                String thumbnailTempSavefolder = thumbnailFolder.replace(".png", "");

                if (isHd)
                {
                    nonZippedThumbnailPath = String.format("%s/thumbnail-large.png", thumbnailTempSavefolder);
                }
                else
                {
                    nonZippedThumbnailPath = String.format("%s/thumbnail.png", thumbnailTempSavefolder);
                }

                AppUtils.unzipFile(zipPath, thumbnailTempSavefolder, null);
                ContentPackManager.deleteFile(zipPath);

                AppLog.error("Thumb: move from %s to folder %s ", nonZippedThumbnailPath, thumbnailFolder);

                // Copies the unzipped PNG to the final path, then removes the temporary folder, so
                // only the PNG remains.
                ContentPackManager.copyFile(nonZippedThumbnailPath, thumbnailFolder);
                ContentPackManager.deleteDirectory(thumbnailTempSavefolder);

                if (ContentPackManager.fileExists(thumbnailFolder))
                {
                    completeThumbnail(pack);
                }
                else
                {
                    success = false;
                }
            }

            return success;
        }

        @Override
        public void onProgress(float p)
        {
        }

        /**
         * Posts "<userdata>-ThumbnailUpdate" with this downloader as the object, but only if the
         * file at path exists. For example, userdata "p1" gives "p1-ThumbnailUpdate".
         */
        @Override
        public void onSuccess(String url, Object userdata, String path)
        {
            //
            // Make sure the downloaded file exists
            //
            if (ContentPackManager.fileExists(path))
            {
                String notificationKey = String.format("%s-ThumbnailUpdate", (String) userdata);
                NotificationCenter.getInstance().postNotification(notificationKey, this);
            }
        }

        @Override
        public void onFailure(String url, Object userdata, String error)
        {
        }

        @Override
        public void onSizeExceeded(String url, Object userdata, String error)
        {
            checkLowDiskSpace();
        }
    }

}
