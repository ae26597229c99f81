package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.text.TextUtils;

import com.alvavex.svenbenny.mibkit.events.CancelDownloadMibEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.StringListStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import remote.zip.archive.ArchiveEntry;
import remote.zip.archive.ArchiveFileExtractor;

/**
 * This service handles downloads. It
 * - downloads issues, metadata, and verticals
 * - reports on success or failure
 * - downloads zipped files
 * - supports global and individual listeners
 *
 * Issue downloads, the pending queue and the notifier are persisted to preferences
 * when the service goes away and restored when it is created again.
 */
public class MIBDownloadService extends Service implements DownloadExecutor.IdleListener
{
    public static final String TAG = MIBDownloadService.class.getSimpleName();

    private static final String DELETE_NOTIFICATION_ACTION = MIBDownloadService.class.getSimpleName() + ".actions.DELETE_NOTIFICATION";
    private static final String PREFS_CLASS_NAME = MIBDownloadService.class.getSimpleName();
    private static final String PREFS_KEY_QUEUE = "queue";
    private static final String PREFS_KEY_NOTIFIER = "notifier";
    private static final String PREFS_KEY_ISSUE_DOWNLOAD_STATES = "issue_download_states";
    private static final String PREFS_KEY_NOTIFIER_CLASS = "notifier_class";
    private static final String VERTICAL_FOLDER = "verticals";
    private static final Pattern thumbnailPathPattern = Pattern.compile("^verticals/[^/]+/thumbnails/.*\\.(?i)(jpg|png)$");
    private static final Pattern verticalPathPattern = Pattern.compile("^verticals/([^/]+)/(?!thumbnails/).+");
    private static final Pattern  issuePathPattern = Pattern.compile("^issue\\.xml$");
    private static final Pattern verticalPattern = Pattern.compile("^verticals/[^/]+/vertical.xml$");
    private static final Pattern metadataPattern = Pattern.compile("^metadata\\.zip$");
    private SharedPreferences preferences;
    private DownloadTask notifier;
    private Class<? extends DownloadTask> notifierClass;
    private boolean networkConnected;
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver checks only isConnected, while isNetworkConnected also requires
            // DetailedState.CONNECTED. It acts only when the state changes, so repeated broadcasts
            // with the same state do nothing.
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connected = false;

            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();

                if (info != null && info.isConnected()) {
                    connected = true;
                }
            }

            if (connected && !networkConnected) {
                networkConnected = true;
                MIBDownloadService.this.resumeDownloads();
            } else if (!connected && networkConnected) {
                networkConnected = false;
                MIBDownloadService.this.pauseDownloads();
            }
        }
    };
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (notifier != null) {
                Bundle bundle = intent.getExtras();

                if (bundle == null) {
                    // onBundle always receives a Bundle, an empty one when the intent has no
                    // extras.
                    bundle = new Bundle();
                }

                notifier.onBundle(context, bundle);
            }
        }
    };

    private final IBinder binder = new DownloadServiceBinder(this);
    private boolean bound = false;

    private ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>> downloadListeners = new ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>>();
    private ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>> verticalListeners = new ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>>();
    private ConcurrentHashMap<String, CopyOnWriteArraySet<IssueListener>> issueListeners = new ConcurrentHashMap<String, CopyOnWriteArraySet<IssueListener>>();
    private Set<IssueListener> globalListeners = new CopyOnWriteArraySet<IssueListener>();

    /**
     * This executor has one worker thread and a PriorityBlockingQueue, so downloads run one at a
     * time and waiting tasks are taken in the order their comparison gives.
     */
    private DownloadExecutor executor = new DownloadExecutor(MIBDownloadService.this, 1, 1, 0, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
    private ConcurrentHashMap<String, ArchiveFileExtractor> pinchDirectories;
    private ConcurrentHashMap<String, IssueDownloadTask> issueDownloads;
    private ConcurrentHashMap<String, DownloadState> issueDirectories;
    private ConcurrentHashMap<String, Integer> startPriorities;
    private boolean allowed;

    public static String getDeleteAction(Context context) {
        // The package name prefix keeps the action unique to this app, giving
        // "<package>.MIBDownloadService.actions.DELETE_NOTIFICATION".
        return context.getPackageName() + "." + DELETE_NOTIFICATION_ACTION;
    }

    public MIBDownloadService() {
        executor.setIdleListener(this);
        pinchDirectories = new ConcurrentHashMap<String, ArchiveFileExtractor>();
        issueDownloads = new ConcurrentHashMap<String, IssueDownloadTask>();
        issueDirectories = new ConcurrentHashMap<String, DownloadState>();
        startPriorities = new ConcurrentHashMap<String, Integer>();
        allowed = false;
    }

    //region Lifecycle

    @Override
    public void onCreate() {
        preferences = getSharedPreferences(PREFS_CLASS_NAME, 0);

        String queueJson = preferences.getString(PREFS_KEY_QUEUE, null);
        String notifierJson = preferences.getString(PREFS_KEY_NOTIFIER, null);
        String issueStatesJson = preferences.getString(PREFS_KEY_ISSUE_DOWNLOAD_STATES, null);
        String notifierClassString = preferences.getString(PREFS_KEY_NOTIFIER_CLASS, null);

        // Clear preferences
        preferences.edit().clear().apply();

        // The notifier is rebuilt before the queue and the issue downloads are restored, because
        // enqueueMetadata and enqueueVertical call notifier.start when a notifier exists. Its
        // saved JSON is applied only afterwards, at the end of onCreate.
        if (!TextUtils.isEmpty(notifierClassString)) {
            try {
                Class clazz = Class.forName(notifierClassString);

                if (DownloadTask.class.isAssignableFrom(clazz)) {
                    notifierClass = clazz;
                    Logger.logWarning(TAG, "Recreating notifier as " + clazz.getSimpleName());
                    // This requires a public no-argument constructor on the saved class.
                    notifier = (DownloadTask) clazz.newInstance();
                } else {
                    Logger.logError(TAG, "Notifier class not assignable from DownloadNotifier");
                }
            } catch (ClassNotFoundException e) {
                Logger.logException(TAG, "Unable to recreate notifier", e);
            } catch (InstantiationException e) {
                Logger.logException(TAG, "Unable to recreate notifier", e);
            } catch (IllegalAccessException e) {
                Logger.logException(TAG, "Unable to recreate notifier", e);
            }
        } else {
            Logger.logInfo(TAG, "No notifier class to restore");
        }

        if (!TextUtils.isEmpty(queueJson)) {
            try {
                // The restored items carry the packed long sequence that saveState took from
                // getSequence, and restoreQueue calls the long overloads, so the values are not
                // packed a second time.
                restoreQueue(new DownloadQueue(queueJson));
            } catch (JSONException e) {
                Logger.logException(TAG, "Unable to recreate queue", e);
            }
        }

        if (!TextUtils.isEmpty(issueStatesJson)) {
            try {
                JSONArray jsonArray = new JSONArray(issueStatesJson);

                // A JSONException on one element stops the loop, but the downloads restored before
                // it are already in issueDownloads and executing.
                for (int i = 0; i < jsonArray.length(); i++) {
                    IssueDownloadTask idt = new IssueDownloadTask(this, jsonArray.getJSONObject(i));

                    issueDownloads.put(idt.getIssueUrl(), idt);
                    idt.execute();
                }
            } catch (JSONException e) {
                Logger.logException(TAG, "Unable to restore issue downloads", e);
            }
        }

        if (notifier != null && !TextUtils.isEmpty(notifierJson)) {
            try {
                JSONObject jsonObject = new JSONObject(notifierJson);

                notifier.fromJson(jsonObject);
            } catch (JSONException e) {
                Logger.logException(TAG, "Unable to recreate notifier data", e);
            }
        }

        // The flag is set before the receiver is registered. A connectivity broadcast that arrives
        // right after registration then matches the current state and does not pause or resume
        // anything.
        networkConnected = isNetworkConnected();

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(notificationReceiver, new IntentFilter(getDeleteAction(this)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service after killing it. The intent is not
        // read, so a null intent on restart is harmless.
        return START_STICKY;
    }

    @Override
    public void onIdle() {
        if (isIdle()) {
            stopSelf();
        }
    }

    /**
     * Called when the user removes the task from the "recents" menu.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // State is saved first because the process may be killed after the task is removed. The
        // service stops only if it is idle.
        saveState();
        if (isIdle()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saving, so no connectivity change can pause or
        // resume the executor while the queue is read.
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(notificationReceiver);
        saveState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;

        if (isIdle()) {
            stopSelf();
        }

        // The default result is false, so a later bind goes through onBind again and sets bound
        // back to true.
        return super.onUnbind(intent);
    }

    /**
     * True when nothing is bound, the executor is not stalled and no issue downloads are running.
     */
    boolean isIdle() {
        // The service counts as idle only when all three conditions hold: nothing is bound, the
        // executor is not stalled, and no issue downloads remain.
        return !bound && !executor.isStalled() && issueDownloads.size() <= 0;
    }

    /**
     * Save the remaining queue, the issue downloads and the notifier to preferences.
     */
    void saveState() {
        List<Runnable> queue = new ArrayList<Runnable>();
        // The first pass keeps tasks from getTasks that are neither done nor cancelled, which
        // includes the running one. shutdownNow then adds the tasks that were still waiting.
        Iterable<? extends Runnable> pendingTasks = executor.getTasks();

        for (Runnable runnable : pendingTasks) {
            if (DownloadFutureTask.class.isInstance(runnable)) {
                DownloadFutureTask task = (DownloadFutureTask) runnable;

                if (!task.isDone() && !task.isCancelled()) { // Running or Scheduled
                    queue.add(runnable);
                }
            }
        }

        // Get any remaining tasks to be persisted
        queue.addAll(executor.shutdownNow());

        JSONArray issueDownloads = new JSONArray();
        Collection<IssueDownloadTask> downloads = this.issueDownloads.values();

        for (IssueDownloadTask task : downloads) {
            // Each issue download is serialised before it is cancelled with code 7, so the saved
            // JSON reflects the task's state before cancellation. A null JSON is skipped, but that
            // task is still cancelled.
            JSONObject json = task.toJson();

            if (json != null) {
                issueDownloads.put(json);
            }

            task.cancelWithCode(true, 7);
        }

        SharedPreferences.Editor editor = preferences.edit();

        // Only non-empty values are written. Because onCreate cleared the preferences, a missing
        // key means there is nothing to restore.
        if (issueDownloads.length() > 0) {
            editor.putString(PREFS_KEY_ISSUE_DOWNLOAD_STATES, issueDownloads.toString());
        }

        if (!queue.isEmpty()) {
            List<DownloadQueue.QueueItem> entries = new ArrayList<DownloadQueue.QueueItem>(queue.size());

            for (Runnable runnable : queue) {
                if (DownloadFutureTask.class.isInstance(runnable)) {
                    DownloadFutureTask futureTask = (DownloadFutureTask) runnable;

                    if (!futureTask.isDone()) { // Running or Scheduled
                        DownloadRunnable task = futureTask.getRunnable();
                        DownloadQueue.QueueItem entry = new DownloadQueue.QueueItem();

                        // Type 0 is metadata and type 1 is vertical; restoreQueue handles only
                        // these two values.
                        if (MetadataDownloadRunnable.class.isInstance(task)) {
                            entry.type = 0;
                        } else if (VerticalRequest.class.isInstance(task)) {
                            entry.type = 1;
                            entry.vertical = ((VerticalRequest) task).getVertical();
                        }

                        entry.url = task.url;
                        entry.userAgent = task.userAgent;
                        entry.downloadDirectory = task.downloadDirectory;
                        entry.priority = futureTask.getSequence();

                        entries.add(entry);
                    }
                } else {
                    Logger.logWarning(TAG, "Queue item was not a DownloadFutureTask, it was: " + runnable.getClass().getSimpleName());
                }
            }

            DownloadQueue downloadQueue = new DownloadQueue();

            downloadQueue.setEntries(entries);
            Logger.logInfo(TAG, "Saving queue: " + downloadQueue);

            try {
                editor.putString(PREFS_KEY_QUEUE, downloadQueue.toJson().toString());
            } catch (JSONException e) {
                Logger.logException(TAG, "Unable to save queue", e);
            }
        }

        // The class name is stored so that onCreate can recreate the notifier with Class.forName
        // before loading its JSON.
        if (notifierClass != null && notifier != null) {
            JSONObject notifierObject = notifier.toJson();

            if (notifierObject != null) {
                editor.putString(PREFS_KEY_NOTIFIER, notifierObject.toString());
            }

            editor.putString(PREFS_KEY_NOTIFIER_CLASS, notifierClass.getName());
        }

        // commit writes synchronously, unlike the apply in onCreate, so the state is on disk
        // before onDestroy or onTaskRemoved returns.
        if (!editor.commit()) {
            Logger.logError(TAG, "Failed to save state");
        }
    }

    //endregion

    //region Public interface

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();

            if (info != null && info.isConnected()) {
                if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

    void onConnectivityChanged(boolean isConnected) {
        if (networkConnected != isConnected) {
            networkConnected = isConnected;

            if (networkConnected) {
                resumeDownloads();
            } else {
                pauseDownloads();
            }
        }
    }

    /**
     * Resume downloads. Does nothing if the executor is not paused.
     */
    protected void resumeDownloads() {
        if (executor.isPaused()) {
            executor.resume();
        }
    }

    /**
     * Pause downloads. Does nothing if downloads are already paused.
     */
    protected void pauseDownloads() {
        if (executor.isNotPaused()) {
            executor.pause();
        }
    }

    boolean setNotifierClass(Class<? extends DownloadTask> clazz) {
        // The class is stored even when instantiation fails, and the return value reports whether
        // a notifier now exists.
        notifierClass = clazz;

        try {
            notifier = notifierClass.newInstance();
        } catch (InstantiationException e) {
            Logger.logException(TAG, "Unable to create notifier", e);
        } catch (IllegalAccessException e) {
            Logger.logException(TAG, "Unable to create notifier", e);
        }

        return notifier != null;
    }

    DownloadTask getNotifier() {
        return notifier;
    }

    void cancelDownload(String key) {
        String key1 = key;
        String issueurl = "";

        // Items in StringListStore are URLs with a query string. The part before "?" is compared
        // with key, and the task is then looked up under key plus its session_token. Only the
        // first matching, uncancelled task is cancelled with code 6, and its item is removed from
        // the store.
        if (StringListStore.getInstance().getItems().size() > 0) {
            for (int i = 0; i < StringListStore.getInstance().getItems().size(); i++) {
                issueurl = StringListStore.getInstance().getItems().get(i).substring(0, StringListStore.getInstance().getItems().get(i).indexOf("?"));

                if (issueurl.equals(key1)) {
                    Uri uri = Uri.parse(StringListStore.getInstance().getItems().get(i));
                    String tokenValue = uri.getQueryParameter("session_token");

                    IssueDownloadTask task = issueDownloads.get(key1 + "?session_token=" + tokenValue);

                    if (task != null && !task.isCancelled()) {
                        task.cancelWithCode(true, 6);
                        StringListStore.getInstance().getItems().remove(i);
                        return;
                    }
                }
            }
        }

        {
            // This is the fallback when no stored URL led to a task: the task is looked up by key
            // itself. If none is running, a CancelDownloadMibEvent is posted only on devices that
            // pass both MibUtils checks.
            IssueDownloadTask task = issueDownloads.get(key);

            if (task != null && !task.isCancelled()) {
                task.cancelWithCode(true, 6);
            } else {
                if(MibUtils.isKindleFire() && MibUtils.isLollipopOrLater()) {
                    EventBus.getDefault().post(new CancelDownloadMibEvent(1, key));
                }
            }
        }
    }

    void updateTaskPriority(DownloadFutureTask futureTask, int priority) {
        DownloadRunnable task = futureTask.getRunnable();

        // Both relays remove the listener set for that URL, so its listeners receive this priority
        // event and then no further events until they register again.
        if (MetadataDownloadRunnable.class.isInstance(task)) {
            metadataDownloadFailed(task.getUrl(), priority);
        } else if (VerticalRequest.class.isInstance(task)) {
            notifyVerticalPriorityChanged(((VerticalRequest) task).getUrl(), ((VerticalRequest) task).getVertical(), priority);
        }
    }

    /**
     * Get an issue's directory structure from it's pinch archive.
     *
     * @param pinchUrl      absolute path to the pinch archive
     * @param userAgent     user agent to use when fetching the remote file
     * @return a list of the issue's directory
     */
    DownloadState loadIssueDirectory(String pinchUrl, String userAgent) {
        // Returns null when the URL is malformed or the extractor gives no entries. An archive
        // with no matching entries gives an empty DownloadState.
        ArchiveFileExtractor pinch = getPinchDirectory(pinchUrl, userAgent);
        DownloadState state = null;

        if (pinch != null) {
            ArrayList<ArchiveEntry> entries = pinch.getEntries();

            if (entries == null) {
                Logger.logError(TAG, "pinch returned a null directory");
            } else {
                state = new DownloadState();

                Matcher thumbnailMatcher = thumbnailPathPattern.matcher("");
                Matcher verticalMatcher = verticalPathPattern.matcher("");
                Matcher issueMatcher = issuePathPattern.matcher("");
                Matcher verticalXMLMatcher = verticalPattern.matcher("");
                Matcher metadataMatcher = metadataPattern.matcher("");

                for (ArchiveEntry entry : entries) {
                    String name = entry.getName();

                    issueMatcher.reset(name);
                    if (issueMatcher.matches()) {
                        state.current = entry; // issue.xml

                        continue;
                    }

                    verticalXMLMatcher.reset(name);
                    if (verticalXMLMatcher.matches()) {
                        // For "verticals/a1/vertical.xml" this yields "a1". It relies on
                        // File.separator being "/", the same separator used in archive entry
                        // names.
                        String vertical = name.substring(name.lastIndexOf("verticals/") + "verticals/".length(), name.lastIndexOf(File.separator));

                        state.entriesByUrl.put(vertical, entry);

                        continue;
                    }

                    metadataMatcher.reset(name);
                    if (metadataMatcher.matches()) {
                        state.last = entry;

                        continue;
                    }

                    thumbnailMatcher.reset(name);
                    if (thumbnailMatcher.matches()) {
                        state.entries.add(entry);

                        continue;
                    }

                    verticalMatcher.reset(name);
                    if (verticalMatcher.matches()) {
                        String vertical = verticalMatcher.group(1);
                        ArrayList<ArchiveEntry> list = state.entriesByVertical.get(vertical);

                        if (list == null) {
                            list = new ArrayList<ArchiveEntry>();

                            state.entriesByVertical.put(vertical, list);
                        }

                        list.add(entry);

                        continue;
                    }
                }
            }
        }

        return state;
    }

    DownloadState getIssueDirectory(String pinchUrl, String userAgent) {
        DownloadState state = issueDirectories.get(pinchUrl);

        // Only successful loads are cached, so a null result is tried again on the next call.
        if (state == null) {
            state = loadIssueDirectory(pinchUrl, userAgent);

            if (state == null) {
                Logger.logError(TAG, "Unable to fetch issue directory");

                state = null;
            } else {
                issueDirectories.put(pinchUrl, state);
            }
        }

        return state;
    }

    /**
     * Restore the download queue.
     * @param queue the queue to restore
     */
    void restoreQueue(DownloadQueue queue) {
        List<DownloadQueue.QueueItem> entries = queue.getEntries();

        if (entries != null) {
            for (DownloadQueue.QueueItem item : entries) {
                // Items of any other type are skipped.
                if (item.type == 0) {
                    enqueueMetadata(item.url, item.userAgent, item.downloadDirectory, item.priority);
                } else if (item.type == 1) {
                    enqueueVertical(item.url, item.userAgent, item.downloadDirectory, item.vertical, item.priority);
                }
            }
        }
    }

    /**
     * Start a full issue download (metadata, verticals, thumbnails).
     * Does nothing if the issue is already downloading.
     *
     * @param pinchUrl          absolute path to the pinch archive
     * @param userAgent         user agent to use when fetching the remote file
     * @param downloadPath        local path of where to store the extracted issue
     * @param issueListener     listener to notify when the issue is finished
     */
    void startIssueDownload(String pinchUrl, String userAgent, String downloadPath, IssueListener issueListener) {
        // With create set, a new issue URL gets a lower start priority than every issue before it.
        // A URL seen earlier keeps its stored value.
        startIssueDownload(pinchUrl, userAgent, downloadPath, issueListener, computePriority(pinchUrl, true));
    }

    /**
     * Start a full issue download (metadata, verticals, thumbnails).
     * Does nothing if the issue is already downloading except updating its priority.
     *
     * @param pinchUrl          absolute path to the pinch archive
     * @param userAgent         user agent to use when fetching the remote file
     * @param downloadPath      local path of where to store the extracted issue
     * @param issueListener     listener to notify when the issue is finished
     * @param priority          priority to assign to the issue download
     */
    void startIssueDownload(String pinchUrl, String userAgent, String downloadPath, IssueListener issueListener, int priority) {
        IssueDownloadTask task = issueDownloads.get(pinchUrl);

        if (task == null) {
            task = new IssueDownloadTask(this, pinchUrl, userAgent, downloadPath, priority);
            issueDownloads.put(pinchUrl, task);
            task.execute();
        } else if (task.getPriority() != priority) {
            task.setPriority(priority);
        }

        // The listener is added even when the download was already running.
        if (issueListener != null) {
            addIssueListener(pinchUrl, issueListener);
        }
    }

    void issueTaskFinished(String pinchUrl) {
        // Removing the finished issue may leave the service idle, so it is checked here too.
        issueDownloads.remove(pinchUrl);

        if (isIdle()) {
            stopSelf();
        }
    }

    //region Add Listeners

    void addDownloadListener(String url, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> listeners = downloadListeners.get(url);

        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<DownloadListener>();
            downloadListeners.put(url, listeners);
        }

        listeners.add(listener);
    }

    void addVerticalListener(String pinchUrl, String vertical, DownloadListener listener) {
        // The key is pinchUrl and vertical joined with no separator, and the remove and notify
        // methods build it the same way.
        CopyOnWriteArraySet<DownloadListener> listeners = verticalListeners.get(pinchUrl + vertical);

        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<DownloadListener>();
            verticalListeners.put(pinchUrl + vertical, listeners);
        }

        listeners.add(listener);
    }

    void addIssueListener(String pinchUrl, IssueListener listener) {
        CopyOnWriteArraySet<IssueListener> listeners = issueListeners.get(pinchUrl);

        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<IssueListener>();
            issueListeners.put(pinchUrl, listeners);
        }

        listeners.add(listener);
    }

    void addGlobalListener(IssueListener listener) {
        globalListeners.add(listener);
    }

    //endregion

    //region Remove Listeners

    boolean removeVerticalListener(String pinchUrl, String vertical, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> listeners = verticalListeners.get(pinchUrl + vertical);

        return listeners != null && listeners.remove(listener);
    }

    boolean removeGlobalListener(IssueListener listener) {
        return globalListeners.remove(listener);
    }

    //endregion

    //region Enqueue

    /**
     * Add a metadata download task to the execution queue.
     * If one isn't already in the queue.
     * @param url                   absolute path to the metadata
     * @param userAgent             user agent to use when fetching the remote file
     * @param destinationFolder     local path of where to store the extracted metadata
     * @param sequence              metadata task priority
     * @return the generated task
     */
    DownloadFutureTask enqueueMetadata(String url, String userAgent, String destinationFolder, long sequence) {
        return enqueueMetadata(url, userAgent, destinationFolder, (DownloadListener)null, sequence);
    }


    /**
     * Add a metadata download task to the execution queue.
     * If one isn't already in the queue.
     * @param url                   absolute path to the metadata
     * @param userAgent             user agent to use when fetching the remote file
     * @param destinationFolder     local path of where to store the extracted metadata
     * @param listener              listener to notify of download events
     * @param sequence              metadata task priority
     * @return the generated task
     */
    DownloadFutureTask enqueueMetadata(String url, String userAgent, String destinationFolder, DownloadListener listener, int sequence) {
        // Calculate the sequence as a 64-bit number where the first 32-bits contains the priority
        // and the last 32-bits contain the incrementing sequence number.

        return enqueueMetadata(url, userAgent, destinationFolder, listener, ((long)getPriority(url) << 32) | sequence & 0xffffffffL);
    }

    /**
     * Add a metadata download task to the execution queue.
     * If one isn't already in the queue.
     * @param url                   absolute path to the metadata
     * @param userAgent             user agent to use when fetching the remote file
     * @param destinationFolder     local path of where to store the extracted metadata
     * @param listener              listener to notify of download events
     * @param sequence              metadata task priority
     * @return the generated task
     */
    DownloadFutureTask enqueueMetadata(String url, String userAgent, String destinationFolder, DownloadListener listener, long sequence) {
        // Metadata tasks are de-duplicated by URL alone. An existing task keeps its original
        // listener, folder and user agent; only its sequence is updated.
        DownloadFutureTask task = executor.findTaskByKey(url);

        if (task == null) {
            task = new DownloadFutureTask(new MetadataDownloadRunnable(this, url, userAgent, destinationFolder, getCachePath(destinationFolder)), sequence);
            submitTask(task);
        } else if (task.getSequence() != sequence) {
            task.setSequence(sequence);
        }

        if (listener != null) {
            addDownloadListener(url, listener);
        }

        if (notifier != null) {
            // notifier.start is called on every enqueue, including when the task was already
            // queued and only its sequence changed.
            notifier.start(this, new DownloadTask.DownloadRequest(0, url, sequence));
        }

        return task;
    }

    /**
     * Add a vertical download task to the execution queue.
     * If one isn't already in the queue.
     * @param pinchUrl              absolute path to the pinch archive
     * @param userAgent             user agent to use when fetching the remote file
     * @param destinationFolder     local path of where to store the extracted vertical
     * @param verticalId            vertical to fetch
     * @param priority              vertical task priority
     * @return the generated task
     */
    DownloadFutureTask enqueueVertical(String pinchUrl, String userAgent, String destinationFolder, String verticalId, long priority) {
        return enqueueVertical(pinchUrl, userAgent, destinationFolder, verticalId, null, priority);
    }

    /**
     * Add a vertical download task to the execution queue.
     * If one isn't already in the queue.
     * @param pinchUrl              absolute path to the pinch archive
     * @param userAgent             user agent to use when fetching the remote file
     * @param destinationFolder     local path of where to store the extracted vertical
     * @param verticalId            vertical to fetch
     * @param listener              download listener to call on finished
     * @param sequence              vertical task priority
     * @return the generated task
     */
    DownloadFutureTask enqueueVertical(String pinchUrl, String userAgent, String destinationFolder, String verticalId, DownloadListener listener, int sequence) {
        // Calculate the sequence as a 64-bit number where the first 32-bits contains the priority
        // and the last 32-bits contain the incrementing sequence number.

        return enqueueVertical(pinchUrl, userAgent, destinationFolder, verticalId, listener, ((long)getPriority(pinchUrl) << 32) | sequence & 0xffffffffL);
    }

    /**
     * Add a vertical download task to the execution queue.
     * If one isn't already in the queue.
     * @param pinchUrl              absolute path to the pinch archive
     * @param userAgent             user agent to use when fetching the remote file
     * @param destinationFolder     local path of where to store the extracted vertical
     * @param verticalId            vertical to fetch
     * @param listener              download listener to call on finished
     * @param category              vertical category
     * @param sequence              vertical task sequence
     * @return the generated task
     */
    DownloadFutureTask enqueueVertical(String pinchUrl, String userAgent, String destinationFolder, String verticalId, DownloadListener listener, int category, int sequence) {
        // Calculate the sequence as a 64-bit number where the first 32-bits contains the category
        // and the last 32-bits contain the incrementing sequence number.

        return enqueueVertical(pinchUrl, userAgent, destinationFolder, verticalId, listener, ((long)category << 32) | sequence & 0xffffffffL);
    }

    /**
     * Add a vertical download task to the execution queue.
     * If one isn't already in the queue.
     * @param pinchUrl              absolute path to the pinch archive
     * @param userAgent             user agent to use when fetching the remote file
     * @param destinationFolder     local path of where to store the extracted vertical
     * @param verticalId            vertical to fetch
     * @param listener              download listener to call on finished
     * @param sequence              vertical task priority
     * @return the generated task
     */
    DownloadFutureTask enqueueVertical(String pinchUrl, String userAgent, String destinationFolder, String verticalId, DownloadListener listener, long sequence) {
        // Vertical tasks are de-duplicated by pinch URL and vertical id together.
        DownloadFutureTask task = executor.findTask(pinchUrl, verticalId);

        if (task == null) {
            task = new DownloadFutureTask(new VerticalRequest(this, pinchUrl, userAgent, destinationFolder, getCachePath(destinationFolder), verticalId), sequence);
            submitTask(task);
        } else if (task.getSequence() != sequence) {
            task.setSequence(sequence);
        }

        if (listener != null) {
            addVerticalListener(pinchUrl, verticalId, listener);
        }

        if (notifier != null) {
            notifier.start(this, new DownloadTask.DownloadRequest(1, pinchUrl, verticalId, sequence));
        }

        return task;
    }

    //endregion

    //region Notify

    /**
     * Relay that an issue finished downloading
     * @param pinchUrl absolute path to the pinch archive
     */
    void metadataDownloadCompleted(String pinchUrl) {
        // Completion removes the download listeners, so they are one-shot. Issue listeners are
        // only read here and stay registered.
        CopyOnWriteArraySet<DownloadListener> downloadSet = downloadListeners.remove(pinchUrl);

        if (downloadSet != null) {
            // Every event is delivered on a newly started thread, not on the caller's thread.
            // Listeners that touch UI must switch threads themselves, and two events for the same
            // URL may arrive in either order.
            new StartBroadcastThread(pinchUrl, new ArrayList<DownloadListener>(downloadSet)).start();
        }

        CopyOnWriteArraySet<IssueListener> listeners = issueListeners.get(pinchUrl);

        if (listeners != null) {
            new IssueBroadcastThread(pinchUrl, new ArrayList<IssueListener>(listeners)).start();
        }

        if (notifier != null) {
            notifier.pause(this, new DownloadTask.DownloadRequest(0, pinchUrl));
        }
    }

    /**
     * Relay that a metadata item priority was updated
     * @param pinchUrl absolute path to the pinch archive
     * @param priority new metadata task priority
     */
    void metadataDownloadFailed(String pinchUrl, int priority) {
        CopyOnWriteArraySet<DownloadListener> listeners = downloadListeners.remove(pinchUrl);

        if (listeners != null) {
            new ProgressThread(pinchUrl, listeners, priority).start();
        }

        if (notifier != null) {
            notifier.startWithFlags(this, new DownloadTask.DownloadRequest(0, pinchUrl), priority);
        }
    }

    /**
     * Relay that a metadata download progress event occurred
     * @param pinchUrl absolute path to the pinch archive
     * @param completed total bytes completed so far
     * @param total total bytes to download
     */
    void metadataDownloadProgress(String pinchUrl, long completed, long total) {
        CopyOnWriteArraySet<DownloadListener> listeners = downloadListeners.get(pinchUrl);

        if (listeners != null) {
            new ByteProgressThread(pinchUrl, listeners, completed, total).start();
        }

        if (notifier != null) {
            notifier.update(this, new DownloadTask.DownloadRequest(0, pinchUrl), completed, total);
        }
    }

    /**
     * Relay that a vertical finished downloading
     * @param pinchUrl absolute path to the pinch archive
     * @param vertical vertical that finished downloading
     */
    void notifyVerticalFinished(String pinchUrl, String vertical) {
        CopyOnWriteArraySet<DownloadListener> listeners = verticalListeners.remove(pinchUrl + vertical);

        if (listeners != null) {
            new StartBroadcastThread(pinchUrl, new ArrayList<DownloadListener>(listeners)).start();
        }

        if (notifier != null) {
            notifier.pause(this, new DownloadTask.DownloadRequest(1, pinchUrl, vertical));
        }
    }

    /**
     * Relay that an vertical item priority was updated
     * @param pinchUrl absolute path to the pinch archive
     * @param vertical vertical that was updated
     * @param priority new vertical task priority
     */
    void notifyVerticalPriorityChanged(String pinchUrl, String vertical, int priority) {
        CopyOnWriteArraySet<DownloadListener> listeners = verticalListeners.remove(pinchUrl + vertical);

        if (listeners != null) {
            new ProgressThread(pinchUrl, listeners, priority).start();
        }

        if (notifier != null) {
            notifier.startWithFlags(this, new DownloadTask.DownloadRequest(1, pinchUrl, vertical), priority);
        }
    }

    /**
     * Relay that a vertical download progress event occurred
     * @param pinchUrl absolute path to the pinch archive
     * @param vertical vertical in progress
     * @param completed total bytes completed so far
     * @param total total bytes to download
     */
    void notifyVerticalProgress(String pinchUrl, String vertical, long completed, long total) {
        CopyOnWriteArraySet<DownloadListener> listeners = verticalListeners.get(pinchUrl + vertical);

        if (listeners != null) {
            new ByteProgressThread(pinchUrl, listeners, completed, total).start();
        }

        if (notifier != null) {
            notifier.update(this, new DownloadTask.DownloadRequest(1, pinchUrl, vertical), completed, total);
        }
    }

    /**
     * Relay that an issue started downloading
     * @param pinchUrl absolute path to the pinch archive
     */
    void issueDownloadCompleted(String pinchUrl) {
        ArrayList<IssueListener> list = new ArrayList<IssueListener>();
        CopyOnWriteArraySet<IssueListener> temp = issueListeners.get(pinchUrl);

        if (temp != null) {
            list.addAll(temp);
        }

        // The per-issue listeners are joined with the global ones into a plain list. A listener
        // registered both ways is called twice.
        list.addAll(globalListeners);

        if (list.size() > 0) {
            new StartBroadcastThread(pinchUrl, list).start();
        }

        if (notifier != null) {
            notifier.pause(this, new DownloadTask.DownloadRequest(2, pinchUrl));
        }
    }

    /**
     * Relay that an issue item priority was updated
     * @param pinchUrl absolute path to the pinch archive
     * @param priority new issue task priority
     */
    void issueDownloadFailed(String pinchUrl, int priority) {
        ArrayList<IssueListener> list = new ArrayList<IssueListener>();
        CopyOnWriteArraySet<IssueListener> temp = issueListeners.get(pinchUrl);

        if (temp != null) {
            list.addAll(temp);
        }

        list.addAll(globalListeners);

        if (list.size() > 0) {
            new ProgressThread(pinchUrl, list, priority).start();
        }

        if (notifier != null) {
            notifier.startWithFlags(this, new DownloadTask.DownloadRequest(2, pinchUrl), priority);
        }
    }

    /**
     * Relay that an issue progress event occurred
     * @param pinchUrl absolute path to the pinch archive
     * @param completed total bytes completed so far
     * @param total total bytes to download
     */
    void issueDownloadProgress(String pinchUrl, long completed, long total) {
        ArrayList<IssueListener> list = new ArrayList<IssueListener>();
        CopyOnWriteArraySet<IssueListener> temp = issueListeners.get(pinchUrl);

        if (temp != null) {
            list.addAll(temp);
        }

        list.addAll(globalListeners);

        if (list.size() > 0) {
            new ByteProgressThread(pinchUrl, list, completed, total).start();
        }

        if (notifier != null) {
            notifier.update(this, new DownloadTask.DownloadRequest(2, pinchUrl), completed, total);
        }
    }

    /**
     * Relay that an issue download was cancelled
     * @param pinchUrl absolute path to the pinch archive
     */
    void issueExtractionStarted(String pinchUrl) {
        ArrayList<IssueListener> list = new ArrayList<IssueListener>();
        CopyOnWriteArraySet<IssueListener> temp = issueListeners.get(pinchUrl);

        if (temp != null) {
            list.addAll(temp);
        }

        list.addAll(globalListeners);

        if (list.size() > 0) {
            new CancelBroadcastThread(pinchUrl, list).start();
        }

        if (notifier != null) {
            notifier.stop(this, new DownloadTask.DownloadRequest(2, pinchUrl));
        }
    }

    //endregion

    //endregion

    /**
     * Submit a fetch task to the download queue.
     * @param task            The task to execute.
     */
    void submitTask(DownloadFutureTask task) {
        executor.execute(task);
    }

    ArchiveFileExtractor getPinchDirectory(String pinchUrl, String userAgent) {
        ArchiveFileExtractor directory = pinchDirectories.get(pinchUrl);

        // The extractor is cached per URL, so the user agent of the first call is the one kept for
        // that URL.
        if (directory == null) {
            try {
                directory = new ArchiveFileExtractor(new URL(pinchUrl), userAgent);
                pinchDirectories.put(pinchUrl, directory);
            } catch (MalformedURLException e) {
                Logger.logException(TAG, "Unable to create pinch", e);

                directory = null;
            }
        }

        return directory;
    }

    int getPriority(String url) {
        return computePriority(url, false);
    }

    int computePriority(String url, boolean create) {
        Integer priority = startPriorities.get(url);
        int returnValue;

        if (priority != null) {
            returnValue = priority;
        } else if (create) {
            if (startPriorities.size() == 0) {
                // The first issue gets Integer.MAX_VALUE, and each later new URL gets one below
                // the lowest stored value, so 2147483647, then 2147483646, and so on. Once a URL
                // has been given 0, every further new URL also gets 0, because -1 is clamped to 0.
                startPriorities.put(url, Integer.MAX_VALUE);

                returnValue = Integer.MAX_VALUE;
            } else {
                ArrayList<Integer> priorities = new ArrayList<Integer>(startPriorities.values());

                Collections.sort(priorities);

                returnValue = priorities.get(0) - 1;

                if (returnValue < 0) {
                    startPriorities.put(url, 0);
                    returnValue = 0;
                } else {
                    startPriorities.put(url, returnValue);
                }
            }
        } else {
            // Without create, an unknown URL yields 0 and is not stored, so getPriority never adds
            // entries.
            returnValue = 0;
        }

        return returnValue;
    }

    private String getCachePath(String downloadPath) {
        // This keeps the part of downloadPath from its last separator onward, so "/a/b/abc" maps
        // to the cache directory plus "/abc".
        return getCacheDir() + downloadPath.substring(downloadPath.lastIndexOf(File.separator));
    }

    //region Abstract classes

    /**
     * Receives the events of a single download.
     */
    public static interface DownloadListener {
        public void onStart(String id);
        public void onPriorityChanged(String id, int priority);
        public void onProgress(String id, long completed, long total);
    }

    /**
     * Also receives issue finished and cancelled events.
     */
    public static interface IssueListener extends DownloadListener {
        public void onIssueFinished(String id);
        public void onIssueCancelled(String id);
    }

    /**
     * Issue listener that ignores every event; extend it to handle only some of them.
     */
    public static class NoOpIssueListener implements IssueListener {
        @Override
        public void onStart(String id) {}
        @Override
        public void onPriorityChanged(String id, int priority) {}
        @Override
        public void onProgress(String id, long completed, long total) {}
        @Override
        public void onIssueFinished(String id) {}
        @Override
        public void onIssueCancelled(String id) {}
    }

    /**
     * Thread that calls a client method for each listener.
     */
    abstract class ListenerThread extends Thread {
        protected final Collection<? extends DownloadListener> listeners;
        protected final String name;

        public ListenerThread(String name, Collection<? extends DownloadListener> listeners) {
            this.listeners = listeners;
            this.name = name;
        }
    }

    class CancelBroadcastThread extends ListenerThread {
        public CancelBroadcastThread(String name, Collection<? extends IssueListener> listeners) {
            super(name, listeners);
        }

        @Override
        public void run() {
            // Thread.run does nothing here because no Runnable was passed to the constructor.
            super.run();

            for (DownloadListener listener : listeners) {
                ((IssueListener)listener).onIssueCancelled(name);
            }
        }
    }

    class IssueBroadcastThread extends ListenerThread {
        public IssueBroadcastThread(String name, Collection<? extends IssueListener> listeners) {
            super(name, listeners);
        }

        @Override
        public void run() {
            super.run();

            for (DownloadListener listener : listeners) {
                ((IssueListener)listener).onIssueFinished(name);
            }
        }
    }

    class StartBroadcastThread extends ListenerThread {
        public StartBroadcastThread(String name, Collection<? extends DownloadListener> listeners) {
            super(name, listeners);
        }

        @Override
        public void run() {
            super.run();

            for (DownloadListener listener : listeners) {
                listener.onStart(name);
            }
        }
    }

    class ByteProgressThread extends ListenerThread {
        private final long completed;
        private final long total;

        public ByteProgressThread(String name, Collection<? extends DownloadListener> listeners, long completed, long total) {
            super(name, listeners);

            this.completed = completed;
            this.total = total;
        }

        @Override
        public void run() {
            super.run();

            for (DownloadListener listener : listeners) {
                listener.onProgress(name, completed, total);
            }
        }
    }

    class ProgressThread extends ListenerThread {
        private final int priority;

        public ProgressThread(String name, Collection<? extends DownloadListener> listeners, int priority) {
            super(name, listeners);

            this.priority = priority;
        }

        @Override
        public void run() {
            super.run();

            for (DownloadListener listener : listeners) {
                listener.onPriorityChanged(name, priority);
            }
        }
    }

    //endregion

    public boolean isIssueDownloading(String url) {
        return issueDownloads.get(url) != null;
    }

    /**
     * Return true if issue.xml exists, every toc vertical is marked as downloaded
     * and every vertical has a thumbnails folder.
     * @param directory the directory to check
     * @return true if it looks like it exists, false otherwise
     */
    public static boolean isIssueDownloaded(String directory) {
        boolean isDownloaded = false;
        File dir = new File(directory);

        if (dir.exists()) {
            File fileXML = new File(dir + File.separator + "issue.xml");

            if (fileXML.exists()) {
                isDownloaded = true;

                // Get verticals (actually toc verticals)
                List<String> tocVerticals = readTocLinks(fileXML);

                // Out-of-scope of this method to check the image files of everything. Check we have the folders.
                for (String vertical : tocVerticals) {
                    if (!isVerticalDownloaded(directory, vertical)) {
                        isDownloaded = false;
                        break;
                    }
                }

                if (isDownloaded) {
                    // Get verticals
                    List<String> verticals = readVerticalLinks(fileXML);

                    // Out-of-scope of this method to check the image files of everything. Check we have the folders.
                    for (String vertical : verticals) {
                        // Only the presence of a thumbnails folder is checked for each vertical,
                        // not its contents.
                        if (new File(dir.getPath() + File.separator + VERTICAL_FOLDER + File.separator + vertical + File.separator + "thumbnails").exists()) {
                            isDownloaded = true;
                        } else {
                            isDownloaded = false;

                            break;
                        }
                    }
                }
            }
        }

        return isDownloaded;
    }

    public static boolean isVerticalDownloaded(String directory, String vertical) {
        if (!directory.endsWith(File.separator)) {
            directory += File.separator;
        }

        return isDownloadMarked(directory + VERTICAL_FOLDER + File.separator + vertical);
    }

    public static boolean isDownloadMarked(String directory) {
        boolean downloaded = false;
        File dir = new File(directory);

        if (dir.exists()) {
            File download = new File(dir, ".downloaded");

            downloaded = download.exists();
        }

        return downloaded;
    }

    public static boolean isIssueComplete(String directory) {
        boolean isComplete = false;

        if (isIssueDownloaded(directory)) {
            isComplete = true;

            if (!directory.endsWith(File.separator)) {
                directory += File.separator;
            }

            // Beyond isIssueDownloaded, this also requires the ".downloaded" marker for every
            // vertical under verticals and overlay.
            List<String> tocVerticals = readVerticalLinks(new File(directory + "issue.xml"));

            for (String vertical : tocVerticals) {
                if (!isVerticalDownloaded(directory, vertical)) {
                    isComplete = false;
                    break;
                }
            }
        }

        return isComplete;
    }

    static List<String> readTocLinks(File issueXML) {
        List<String> verticals = new ArrayList<String>();
        FileInputStream in = null;

        try {
            in = new FileInputStream(issueXML);

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(in, null);

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        if (name.equalsIgnoreCase("toc") || name.equalsIgnoreCase("overlay")) {
                            // This expects toc and overlay to contain only vertical elements with
                            // no child elements. Any other end tag ends the scan of that element
                            // early, and later verticals in it are missed.
                            while (eventType != XmlPullParser.END_TAG) {
                                if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("vertical")) {
                                    String link = parser.getAttributeValue(null, "link");

                                    verticals.add(link);

                                    // Skips the vertical's content up to its end tag. A child
                                    // element inside a vertical would end this skip early.
                                    while (parser.next() != XmlPullParser.END_TAG) {
                                    }
                                }

                                eventType = parser.next();
                            }
                        }

                        break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Logger.logException(TAG, "Error getting vertical links", e);
        } catch (IOException e) {
            Logger.logException(TAG, "Error getting vertical links", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return verticals;
    }

    static List<String> readVerticalLinks(File issueXML) {
        return readVerticalLinks(issueXML, false);
    }

    static List<String> readVerticalLinks(File issueXML, boolean filterDownloaded) {
        List<String> verticals = new ArrayList<String>();
        FileInputStream in = null;

        try {
            in = new FileInputStream(issueXML);

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(in, null);

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        if (name.equalsIgnoreCase("verticals")) {
                            while (eventType != XmlPullParser.END_TAG) {
                                if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("vertical")) {
                                    String link = parser.getAttributeValue(null, "link");

                                    // If we're supposed to skip files that are already downloaded
                                    // then check to see if this vertical is downloaded.
                                    // Only add the vertical if it's not already downloaded,
                                    if (!filterDownloaded || !isVerticalDownloaded(issueXML.getParent(), link)) {
                                        link = parser.getAttributeValue(null, "link");

                                        verticals.add(link);
                                    }

                                    while (parser.next() != XmlPullParser.END_TAG) {
                                    }
                                }

                                eventType = parser.next();
                            }
                        } else if (name.equalsIgnoreCase("overlay")) {
                            while (eventType != XmlPullParser.END_TAG) {
                                if (eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("vertical")) {
                                    // Overlay verticals are always added
                                    String link = parser.getAttributeValue(null, "link");

                                    verticals.add(link);

                                    while (parser.next() != XmlPullParser.END_TAG) {
                                    }
                                }

                                eventType = parser.next();
                            }
                        }

                        break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Logger.logException(TAG, "Error getting vertical links", e);
        } catch (IOException e) {
            Logger.logException(TAG, "Error getting vertical links", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return verticals;
    }

    boolean isPartialDownloadAvailable(String pinchUrl, String userAgent) {
        DownloadState state = getIssueDirectory(pinchUrl, userAgent);

        // True when the archive directory contains metadata.zip. The first call for a URL builds
        // the extractor and reads its entries; later calls use the cached state.
        return state != null && state.last != null;

    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isPartialDownloadEnabled() {
        return allowed;
    }

    /**
     * Return true if there's more than requiredBytes space available, false otherwise.
     * Uses the latest method of getting this information on versions that support it.
     * @param directory     the directory used to determine free space
     * @param requiredBytes amount of space (bytes) required
     * @return true if there's more than requiredBytes, false otherwise.
     */
    static boolean hasFreeSpace(String directory, long requiredBytes) {
        boolean hasSpace;
        StatFs stat = new StatFs(directory);
        long availableBytes;

        if (Build.VERSION.SDK_INT >= 18) {
            availableBytes = stat.getAvailableBytes();

            // The comparison is strict, so exactly requiredBytes free counts as not enough.
            hasSpace = availableBytes > requiredBytes;
        } else {
            // getAvailableBlocks deprecated in SDK level 18
            availableBytes = ((long)stat.getAvailableBlocks() * (long)stat.getBlockSize());

            hasSpace = availableBytes > requiredBytes;
        }

        return hasSpace;
    }

    /**
     * Touch the ".downloaded" marker file in each of the given directories, marking them downloaded.
     * @param downloadDirs directories to mark
     */
    static void markDownloaded(File... downloadDirs) {
        if (downloadDirs != null) {
            for (File dir : downloadDirs) {
                try {
                    // touch creates an empty marker file or updates its timestamp. A failure is
                    // ignored for that directory and the remaining ones are still marked.
                    FileUtils.touch(new File(dir, ".downloaded"));
                } catch (IOException e) {}

            }
        }
    }

}
