/*
 * Turns download lifecycle callbacks for type-2 requests into status-bar notifications for issues,
 * one notification per issue keyed by its content URL. addInfo registers an issue's id, title and
 * URLs before its download events arrive. start, update and stop then repost an ongoing
 * notification under the issue id, pause posts a completion notice and startWithFlags a failure
 * notice. When more than one issue has completed, or more than one has failed, the single notices
 * are cancelled and merged into a group notification under id -1 or -2. Cover images load
 * asynchronously and repost the notification when ready, and registered infos can be saved and
 * restored through toJson and fromJson.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.view.View;

import com.alvavex.svenbenny.mibkit.services.download.DownloadTask;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pagesuite.umcdroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadNotifier extends DownloadTask{
    /**
     * Issue details keyed by content URL, the same string that download requests report through
     * getUrl(); a request whose URL has no entry here produces no notification.
     */
    HashMap<String,NotificationInfo> infos = new HashMap<String,NotificationInfo>();
    /**
     * URLs of failed issues not yet dismissed; its size decides between a single and a grouped
     * failure notice, and onBundle removes entries again.
     */
    Set<String> failedIssueIds = new CopyOnWriteArraySet<String>();
    /**
     * URLs of completed issues not yet dismissed; its size decides between a single and a grouped
     * completion notice, and onBundle removes entries again.
     */
    Set<String> completedIssueIds = new CopyOnWriteArraySet<String>();

    /**
     * Adding the same content URL again replaces the earlier entry, dropping any cover it had
     * cached.
     */
    public void addInfo(ProductInfo productInfo) {
        infos.put(productInfo.getContentUrl(), new NotificationInfo(productInfo));
    }

    /**
     * Holds one issue's notification data plus its lazily loaded cover bitmap; only the four final
     * fields are persisted.
     */
    class NotificationInfo {
        private final long id;
        private final String issueUrl;
        private final String coverUrl;
        private final String title;

        private Bitmap cover;

        /**
         * Volatile because the image loader's listener reads it when a load finishes; setting it
         * to null stops that late load from reposting a notification that has since been cancelled
         * or replaced.
         */
        private volatile BitmapCallback callback;

        public NotificationInfo(ProductInfo productInfo) {
            this.id = productInfo.getId();
            this.title = productInfo.getTitle();
            this.issueUrl = productInfo.getContentUrl();
            this.coverUrl = productInfo.getCoverUrl();
        }

        /**
         * Reads the keys written by toJson; a missing key throws JSONException.
         */
        public NotificationInfo(JSONObject obj) throws JSONException {
            this.id = obj.getLong("id");
            this.title = obj.getString("title");
            this.issueUrl = obj.getString("issue_url");
            this.coverUrl = obj.getString("cover_url");
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", this.id)
                    .put("title", this.title)
                    .put("issue_url", this.issueUrl)
                    .put("cover_url", this.coverUrl);
        }

        void setCallback(BitmapCallback callback) {
            this.callback = callback;
        }

        /**
         * Returns the cover at once if it is already held or is in the image loader's memory
         * cache; otherwise it starts an asynchronous load and returns null. The callback given
         * here replaces any earlier one, so when the load finishes only the most recent caller is
         * told. The loaded bitmap is also kept in cover, so later calls return it without loading.
         */
        Bitmap loadCover(Context context, final BitmapCallback callback) {
            if (cover == null) {
                // A freshly initialised loader has an empty memory cache, so the cache lookup is
                // skipped in that branch.
                if (!ImageLoader.getInstance().isInited()){
                    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
                } else {
                    cover = ImageLoader.getInstance().getMemoryCache().get(coverUrl);
                    if (cover != null) {
                        return cover;
                    }
                }
                this.callback = callback;
                // Requests the image at the notification icon size, a square target of iconSize by
                // iconSize pixels.
                int iconSize = context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
                ImageLoader.getInstance().loadImage(coverUrl, new ImageSize(iconSize, iconSize), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        cover = loadedImage;
                        if (NotificationInfo.this.callback != null) {
                            NotificationInfo.this.callback.onBitmapLoaded(cover);
                        }
                    }
                });
            }
            return cover;
        }
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Common settings for every notification here; setOnlyAlertOnce keeps the repeated progress
     * reposts from sounding or vibrating again.
     */
    private Builder createNotificationBuilder(Context context) {
        return new Builder(context)
                .setSmallIcon(R.drawable.ic_download_service)
                .setOnlyAlertOnce(true)
                .setColor(context.getResources().getColor(R.color.brand_color));
    }

    /**
     * The issue id doubles as the request code, so each issue gets its own PendingIntent instead
     * of reusing another issue's; the int cast keeps only the low 32 bits.
     */
    private PendingIntent createIssuePendingIntent(Context context, long issueId) {

        return PendingIntent.getActivity(context,
                (int) issueId,
                new Intent(Intent.ACTION_VIEW, Uri.parse("internal://issue/" + issueId),
                        context, WhiteLabelActivity.class),
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Request code 0 is shared by both group notices, which open the same library URI.
     */
    private PendingIntent createLibraryPendingIntent(Context context) {
        return PendingIntent.getActivity(context,
                0,
                new Intent(Intent.ACTION_VIEW, Uri.parse("internal://library/open"),
                        context, WhiteLabelActivity.class),
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Returns the cover if it is available now, for the caller to set as the large icon. If it
     * arrives later, the callback sets it on this same builder and reposts under the issue id, so
     * the latest content appears with the cover.
     */
    private Bitmap loadCoverBitmap(final Context context, final Builder builder, final NotificationInfo info) {
        return info.loadCover(context, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap loadedImage) {
                builder.setLargeIcon(loadedImage);
                showNotification(context, (int) info.id, builder.build());
            }
        });
    }

    /**
     * Shows an ongoing notification with indeterminate progress as soon as a registered issue's
     * download begins.
     */
    @Override
    public void start(Context context, DownloadRequest request) {
        if(request.getType() == 2){
            NotificationInfo info = infos.get(request.getUrl());
            if(info != null){
                Resources res = context.getResources();
                Builder builder = createNotificationBuilder(context);
                builder.setLargeIcon(loadCoverBitmap(context, builder, info))
                        .setContentTitle(res.getString(R.string.progressive_notification_title_added, info.title))
                        .setContentText(res.getString(R.string.progressive_notification_content_text_added))
                        .setProgress(0, 0, true)
                        .setOngoing(true)
                        .setContentIntent(createIssuePendingIntent(context, info.id));

                showNotification(context,(int) info.id, builder.build());
            }
        }
    }

    /**
     * Posts the completion notice. The URL is added to completedIssueIds first, so with one
     * earlier undismissed completion the size is 2 and the grouped branch runs, listing both
     * issues.
     */
    @Override
    public void pause(Context context, DownloadRequest request) {
        if(request.getType() == 2){
            completedIssueIds.add(request.getUrl());
            Resources res = context.getResources();
            Builder builder = createNotificationBuilder(context);
            Bundle data = new Bundle();
            // Group path: each collected issue's own notification is cancelled and its callback
            // cleared, and one line per issue goes into an inbox-style notice with id -1.
            if(completedIssueIds.size() > 1){
                builder.setContentTitle(res.getString(R.string.progressive_notification_title_completed_group))
                        .setContentIntent(createLibraryPendingIntent(context))
                        .setAutoCancel(true);
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
                ArrayList<String> downloadedIssues = new ArrayList<String>();
                for(String completedIssue: completedIssueIds){
                    NotificationInfo info = infos.get(completedIssue);
                    if(info != null) {
                        // Clearing the callback before cancelling prevents a cover load still in
                        // flight from reposting the cancelled notification.
                        info.setCallback(null);
                        cancelNotification(context,(int) info.id);
                        inboxStyle.addLine(res.getString(R.string.progressive_notification_content_text_completed_group, info.title));
                        downloadedIssues.add(info.issueUrl);
                    }
                }
                // The delete intent carries the listed URLs under the key that onBundle checks, so
                // that handler can clear them from completedIssueIds.
                data.putStringArrayList("downloaded_issues", downloadedIssues);
                builder.setDeleteIntent(createPendingIntent(context, -1, data));
                showNotification(context, -1, builder.build());
            } else {
                // Single path: the ongoing progress notice is cancelled and replaced by a
                // non-ongoing completion notice under the same id.
                NotificationInfo info = infos.get(request.getUrl());
                if(info != null){
                    info.setCallback(null);
                    cancelNotification(context, (int) info.id);
                    data.putString("downloaded_issue", info.issueUrl);
                    builder.setLargeIcon(loadCoverBitmap(context, builder, info))
                            .setContentTitle(res.getString(R.string.progressive_notification_title_completed, info.title))
                            .setContentText(res.getString(R.string.progressive_notification_content_text_completed))
                            .setContentIntent(createIssuePendingIntent(context, info.id))
                            .setDeleteIntent(createPendingIntent(context, (int) info.id, data));
                    showNotification(context, (int) info.id, builder.build());
                }
            }
        }
    }

    /**
     * Reports a failure for every flag value except 7, which does nothing, and 6, which only
     * removes the notice.
     */
    @Override
    public void startWithFlags(Context context, DownloadRequest request, int flags) {
        if(request.getType() == 2){
            if(flags != 7){
                // flag 6 only removes the issue's notification, without reporting a failure
                if(flags == 6){
                    NotificationInfo info = infos.get(request.getUrl());
                    if(info != null){
                        info.setCallback(null);
                        cancelNotification(context, (int) info.id);
                    }
                    return;
                }

                // Mirrors the completion flow in pause, using failedIssueIds, the group id -2 and
                // the failed_issue and failed_issues bundle keys.
                failedIssueIds.add(request.getUrl());
                Resources res = context.getResources();
                Builder builder = createNotificationBuilder(context);
                Bundle data = new Bundle();
                if(failedIssueIds.size() > 1){
                    builder.setContentTitle(res.getString(R.string.progressive_notification_title_failed_group))
                            .setContentIntent(createLibraryPendingIntent(context))
                            .setAutoCancel(true);
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
                    ArrayList<String> downloadedIssues = new ArrayList<String>();
                    for(String downloadIssue: failedIssueIds){
                        NotificationInfo info = infos.get(downloadIssue);
                        if(info != null) {
                            info.setCallback(null);
                            cancelNotification(context, (int)info.id);
                            inboxStyle.addLine(res.getString(R.string.progressive_notification_content_text_failed_group, info.title));
                            downloadedIssues.add(info.issueUrl);
                        }
                    }
                    data.putStringArrayList("failed_issues", downloadedIssues);
                    builder.setDeleteIntent(createPendingIntent(context, -2, data));
                    showNotification(context, -2, builder.build());
                } else {
                    NotificationInfo info = infos.get(request.getUrl());
                    if(info != null){
                        info.setCallback(null);
                        cancelNotification(context, (int) info.id);
                        data.putString("failed_issue", info.issueUrl);
                        // Unlike the single completion notice, this one cancels itself when
                        // tapped.
                        builder.setAutoCancel(true)
                                .setLargeIcon(loadCoverBitmap(context, builder, info))
                                .setContentTitle(res.getString(R.string.progressive_notification_title_failed, info.title))
                                .setContentText(res.getString(R.string.progressive_notification_content_text_failed))
                                .setContentIntent(createIssuePendingIntent(context, info.id))
                                .setDeleteIntent(createPendingIntent(context, (int) info.id, data));
                        showNotification(context, (int) info.id, builder.build());
                    }
                }
            }
        }
    }

    /**
     * Reposts the progress notice on each call; a negative current or total makes the bar
     * indeterminate.
     */
    @Override
    public void update(Context context, DownloadRequest request, long current, long total) {
        if(request.getType() == 2){
            NotificationInfo info = infos.get(request.getUrl());
            if(info != null){
                Builder builder = createNotificationBuilder(context);
                Resources res = context.getResources();
                builder.setLargeIcon(loadCoverBitmap(context, builder, info));
                boolean indeterminate = (current < 0 || total < 0);
                builder.setContentTitle(res.getString(R.string.progressive_notification_title_downloading, info.title))
                        .setContentText(res.getString(R.string.progressive_notification_content_text_downloading))
                                .setProgress((int) total, (int) current, indeterminate)
                                .setOngoing(true)
                                .setContentIntent(createIssuePendingIntent(context, info.id));

                // Percent is only computed for known sizes; for example, current 512 and total
                // 2048 give 512f / 2048 * 100 = 25.0, which the string resource then formats.
                if (!indeterminate) {
                    builder.setContentInfo(res.getString(R.string.progressive_notification_title_downloading_percent, (float) current / total * 100));
                }
                showNotification(context, (int) info.id, builder.build());
            }
        }
    }

    /**
     * Keeps the notice ongoing with indeterminate progress and swaps the text to the extracting
     * message.
     */
    @Override
    public void stop(Context context, DownloadRequest request) {
        if(request.getType() == 2){
            NotificationInfo info = infos.get(request.getUrl());
            if(info != null){
                Builder builder = createNotificationBuilder(context);
                Resources res =  context.getResources();
                builder.setLargeIcon(loadCoverBitmap(context, builder, info));
                builder.setContentTitle(res.getString(R.string.progressive_notification_title_downloading, info.title))
                        .setContentText(res.getString(R.string.progressive_notification_content_text_extracting))
                        .setProgress(0, 0, true)
                        .setOngoing(true)
                        .setContentIntent(createIssuePendingIntent(context, info.id));

                showNotification(context,(int) info.id, builder.build());
            }
        }
    }

    /**
     * Each key matches a delete-intent bundle built in pause or startWithFlags. Removing the URLs
     * resets the counts, so the next completion or failure starts a fresh single notice.
     */
    @Override
    public void onBundle(Context context, Bundle data) {
        if(data.containsKey("downloaded_issue")){
            completedIssueIds.remove(data.getString("downloaded_issue"));
        }
        if(data.containsKey("downloaded_issues")){
            completedIssueIds.removeAll(data.getStringArrayList("downloaded_issues"));
        }
        if(data.containsKey("failed_issue")){
            failedIssueIds.remove(data.getString("failed_issue"));
        }
        if(data.containsKey("failed_issues")){
            failedIssueIds.removeAll(data.getStringArrayList("failed_issues"));
        }
    }

    /**
     * Restores infos from the object written by toJson; the nested object is read as text and
     * parsed again. A JSONException stops the loop, keeping the entries read before it, and is
     * only logged.
     */
    @Override
    public void fromJson(JSONObject obj) {
        if(obj != null){
            try{
                JSONObject infoObj = new JSONObject(obj.getString("infos"));
                Iterator<String> it = infoObj.keys();
                while (it.hasNext()){
                    String key = it.next();
                    infos.put(key, new NotificationInfo(infoObj.getJSONObject(key)));
                }
            }
            catch (JSONException e) {
                Logger.warn("WLDownloadNotifier", "Unable to convert bundle data to json", e);
            }
        }
    }

    /**
     * Saves only the infos map, keyed by content URL; the issue sets, covers and callbacks are not
     * written. An entry that fails to serialise is logged and left out, while the rest are kept.
     */
    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        JSONObject infoObj = new JSONObject();
        for(String key: infos.keySet()){
            NotificationInfo info = infos.get(key);
            try{
                infoObj.put(key, info.toJson());
            }
            catch (JSONException e) {
                Logger.warn("WLDownloadNotifier", "Unable to convert notification info to json", e);
            }
        }

        try {
            obj.put("infos", infoObj);
        } catch (JSONException e) {
            Logger.error("WLDownloadNotifier", "Unable to save state", e);
        }

        return obj;
    }
}
