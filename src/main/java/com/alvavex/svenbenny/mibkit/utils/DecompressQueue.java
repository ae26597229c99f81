package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import de.greenrobot.event.EventBus;

public class DecompressQueue {

    private static final String TAG = DecompressQueue.class.getSimpleName();
    private final Context context;
    private volatile ThreadPoolExecutor executor;
    private Runnable currentTask;
    private Class<? extends DecompressEvent> eventClass = DecompressEvent.class;

    //Notification logic
    private static int notificationCounter = 0;
    private Notification notification;
    private boolean autoNotify = false;

    public DecompressQueue(final Context context) {
        this.context = context.getApplicationContext();
        executor = new ThreadPoolExecutor(1, 2, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {

            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                currentTask = r;
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                currentTask = null;
            }
        };

        executor.allowCoreThreadTimeOut(true);
    }

    public void setEventClass(Class<? extends DecompressEvent> eventClass) {
        this.eventClass = eventClass;
    }

    protected DecompressEvent createEvent() {
        DecompressEvent event = null;
        try {
            event = eventClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return event;
    }

    public boolean isBusy() {
        return ((executor.getActiveCount() > 0) || (!executor.getQueue().isEmpty()));
    }

    public void cancelAll() {
        if (!executor.isShutdown()) {
            EventBus eventBus = EventBus.getDefault();
            List<Runnable> tasks = executor.shutdownNow();

            for (Runnable r : tasks) {
                DecompressTask decompressTask = (DecompressTask) r;
                DecompressEvent event = createEvent();
                event.result = false;
                event.mMIBPath = decompressTask.mibPath;
                eventBus.post(event);
            }
        }
    }

    /**
     * Enqueue a decompression job
     *
     * @param mibPath        the path to the .mib file that needs to be decompressed.
     * @param decompressPath the path of the decompressed .mib file
     * @return true if the doc was added to the queue, false otherwise
     */
    public boolean enqueue(String mibPath, String decompressPath) {
        return enqueue(mibPath, decompressPath, true);
    }

    /**
     * Enqueue a issue decompression job
     *
     * @param mibPath        the path to the .mib file that needs to be decompressed.
     * @param decompressPath the path of the decompressed .mib file
     * @return true if the doc was added to the queue, false otherwise
     */
    public boolean enqueue(String mibPath, String decompressPath, boolean deleteSource) {
        return enqueue(mibPath, decompressPath, deleteSource, true);
    }

    /**
     * Enqueue a decompression job
     *
     * @param mibPath        the path to the zip file that needs to be decompressed.
     * @param decompressPath the path of the decompressed .mib file
     * @param reportProgress if true, progress events will be posted to the event bus
     * @return true if the doc was added to the queue, false otherwise
     */
    public boolean enqueue(String mibPath, String decompressPath, boolean deleteSource, boolean reportProgress) {
        if (mibPath == null) {
            return false;
        }

        //If no decompress path is given, we extract the mib .zip to a new folder
        if (decompressPath == null) {
            String temp = mibPath.substring(mibPath.lastIndexOf(File.separator) + 1);
            if (temp.contains("-")) {
                //Strip everything from the last dash on
                decompressPath = mibPath.substring(0, mibPath.lastIndexOf("-"));
            } else {
                decompressPath = mibPath.substring(0, mibPath.length() - 4);
            }
        }

        //First check if the issue is the current one being decompressed
        if (currentTask != null && DecompressTask.class.isInstance(currentTask)) {
            if (((DecompressTask) currentTask).mibPath.equals(mibPath)) {
                return false;
            }
        }

        //Now we check if the queue already contains this path
        BlockingQueue<Runnable> queue = executor.getQueue();
        if (!queue.isEmpty()) {
            for (Runnable task : queue) {
                DecompressTask queuePooledTask = (DecompressTask) task;
                if (queuePooledTask.mibPath.equals(mibPath)) {
                    return false;
                }
            }
        }

        DecompressTask decompressTask = new DecompressTask(context, mibPath, decompressPath, deleteSource, reportProgress);
        executor.execute(decompressTask);

        return true;
    }

    public boolean isShutdown() {
        return executor.isShutdown();
    }

    private class DecompressTask implements Runnable {

        private final WeakReference<Context> contextRef;

        private String mibPath;
        private String decompressPath;
        private boolean deleteSource = false;
        private boolean reportProgress;

        public DecompressTask(Context context, String mibPath, String decompressPath, boolean deleteSource, boolean reportProgress) {
            this.contextRef = new WeakReference<Context>(context);
            this.mibPath = mibPath;
            this.decompressPath = decompressPath;
            this.deleteSource = deleteSource;
            this.reportProgress = reportProgress;
        }

        @Override
        public void run() {
            ZipFile zipFile = null;
            boolean success = true;
            try {
                //Clean path folder
                FileUtils.deleteQuietly(new File(decompressPath));

                zipFile = new ZipFile(mibPath);

                ArrayList zipEntries = Collections.list(zipFile.entries());

                //Report progress to event bus
                if (reportProgress) {
                    DecompressEvent event = createEvent();
                    event.isStarted = true;
                    event.mNumOfEntries = zipEntries.size();
                    event.mMIBPath = mibPath;
                    event.mDecompressPath = decompressPath;
                    EventBus.getDefault().post(event);
                }

                Iterator<ZipEntry> entriesIterator = zipEntries.iterator();
                int progress = 0;
                while (entriesIterator.hasNext()) {
                    ZipEntry zipEntry = entriesIterator.next();

                    if (Thread.currentThread().isInterrupted()) {
                        FileUtils.deleteQuietly(new File(decompressPath));

                        //Exception handler will handle this exception
                        throw new IllegalThreadStateException("Thread was interrupted");
                    }

                    extractEntry(zipFile, zipEntry, decompressPath);

                    //Report progress to event bus
                    if (reportProgress) {
                        DecompressEvent event = createEvent();
                        event.mNumOfEntries = zipEntries.size();
                        event.mMIBPath = mibPath;
                        event.mDecompressPath = decompressPath;
                        event.mProgress = ++progress;
                        EventBus.getDefault().post(event);
                    }
                }
            } catch (Exception e) {
                success = false;
                Logger.error(TAG, "Error while extracting file " + zipFile, e);
            } finally {
                if (zipFile != null) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        IOUtils.closeQuietly(zipFile);
                    } else {
                        try {
                            zipFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            //Verify that the unzipped file is a valid mib file
            if (success) {
                File issueXML = new File(decompressPath + File.separator + "issue.xml");
                success = issueXML.exists();
            }

            //If unzipping failed, we delete all the unzipped files
            if (!success) {
                //Clean path folder
                FileUtils.deleteQuietly(new File(decompressPath));
            } else if (deleteSource) {
                File sourceFile = new File(mibPath);
                boolean isDeleted = sourceFile.delete();
                if (!isDeleted) {
                    Logger.warn(TAG, "unable to delete mib file: " + sourceFile.toString());
                }
            }

            if (autoNotify) {
                if (success) {
                    showNotification();
                }
            }

            //If we want to report the job we will send a done event with the extraction result.
            if (reportProgress) {
                DecompressEvent doneEvent = createEvent();
                doneEvent.mMIBPath = mibPath;
                doneEvent.mDecompressPath = decompressPath;
                doneEvent.result = success;
                doneEvent.isDone = true;
                EventBus.getDefault().post(doneEvent);
            }

        }

        private void extractEntry(ZipFile file, ZipEntry entry, String outputPath) throws IOException {
            //Reject entries that would end up outside of the output folder
            String outputDirPath = new File(outputPath).getCanonicalPath() + File.separator;
            if (!new File(outputPath, entry.getName()).getCanonicalPath().startsWith(outputDirPath)) {
                throw new IOException("Zip entry outside of target folder: " + entry.getName());
            }

            //We pass in our own file path name for the directory and name for the filename
            if (entry.isDirectory()) {
                FileUtils.forceMkdir(new File(outputPath, entry.getName()));
            } else {
                File outputFile = new File(outputPath, entry.getName());
                FileUtils.forceMkdir(outputFile.getParentFile());

                Logger.debug(TAG, "Extracting: " + entry);

                BufferedInputStream bufferedInputStream = new BufferedInputStream(file.getInputStream(entry));
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

                try {
                    IOUtils.copy(bufferedInputStream, bufferedOutputStream);
                } finally {
                    if (Build.VERSION.SDK_INT >= 19) {
                        IOUtils.closeQuietly(bufferedInputStream);
                        IOUtils.closeQuietly(bufferedOutputStream);
                    } else {
                        bufferedInputStream.close();
                        bufferedOutputStream.close();
                    }
                }
            }
        }

        private void showNotification() {
            Context context = contextRef.get();
            if (context != null) {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(notificationCounter++, notification);
            }
        }
    }
}
