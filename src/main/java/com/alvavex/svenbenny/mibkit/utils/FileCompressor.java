/*
 * Compresses a directory tree into a single zip-format archive on a background AsyncTask, posting
 * CompressEvent objects on the default EventBus as it goes. The inner task first counts the
 * regular files, then walks the tree with a stack and writes each file as an entry named by its
 * path relative to the source directory. The outer mibPath field is shared with the inner task:
 * compressFiles records it, and onResult and deleteOutput read it later. On normal completion an
 * optional notification is posted and a done event reports the archive's size; after cancellation
 * a false result removes the output file.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.alvavex.svenbenny.mibkit.events.CompressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The FileCompressor compresses files into MIBs
 */
public class FileCompressor {

    private final static String tag = FileCompressor.class.getSimpleName();
    /**
     * Static and incremented on each posted notification, so every notification from this process
     * gets its own id across all compressors.
     */
    private static int notificationId = 0;

    private Context appContext;
    private CompressTask task;
    /**
     * createEvent builds each posted event from this class through its no-argument constructor, so
     * any class assigned here needs an accessible one.
     */
    private Class<? extends CompressEvent> eventClass = CompressEvent.class;

    private boolean showNotification = false;
    private Notification notification;

    public FileCompressor(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Reflection failures are only printed, in which case this returns null.
     */
    protected CompressEvent createEvent() {
        CompressEvent event = null;

        try {
            event = eventClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return event;
    }

    /**
     * False before the task starts, after it finishes or is cancelled, and when there is no task.
     */
    public boolean isRunning() {
        return (task != null) && (task.getStatus() == AsyncTask.Status.RUNNING);
    }

    /**
     * cancel(true) may interrupt the worker thread; compressFiles also checks isCancelled before
     * each directory child and stops with false.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    private class CompressTask extends AsyncTask<String, String, Boolean> {
        /**
         * Weak so a pending task does not keep the context alive; postNotification simply skips
         * the notification once the context is gone.
         */
        private WeakReference<Context> contextRef = new WeakReference<Context>(appContext);
        FileCompressor owner = FileCompressor.this;

        @Override
        protected Boolean doInBackground(String... params) {
            return compressFiles(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        @Override
        protected void onCancelled(Boolean result) {
            // After cancellation AsyncTask calls this instead of onPostExecute, so no done event
            // is posted.
            deleteOutput(result);
        }

        /**
         * Expects params[0] as the source directory and params[1] as the output file path.
         */
        protected Boolean compressFiles(String... params) {
            String srcDir = params[0];
            String outputPath = params[1];
            // Recorded before anything can fail, so deleteOutput and onResult can always find the
            // output file.
            owner.mibPath = outputPath;

            FileOutputStream outputStream = null;
            File srcFile = new File(srcDir);

            Deque<File> dirs = new LinkedList<File>();
            dirs.push(srcFile);
            try {
                outputStream = new FileOutputStream(outputPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Failing here returns before any event is posted.
                return false;
            }

            // try to determine the number of entries
            int numOfEntries = countFiles(srcFile);

            // let's tell what we want to do
            CompressEvent start = owner.createEvent();
            // The start event carries the expected file count so subscribers can size progress
            // displays.
            start.isStarted = true;
            start.mNumOfEntries = numOfEntries;
            start.mSourceDir = srcDir;
            EventBus.getDefault().post(start);

            // bytes completed so far
            int processedBytes = 0;
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream));
            boolean interrupted = false;
            try {
                // Counts every listed child, directories included, while numOfEntries counts only
                // regular files: a source holding one subdirectory with two files gives
                // numOfEntries 2 but posts progress 0, 1 and 2.
                int processedFiles = 0;

                // we can prepare the event that we might want to submit in the following loop
                CompressEvent event = owner.createEvent();
                event.mNumOfEntries = numOfEntries;
                event.mSourceDir = srcDir;

                // Depth-first walk using the deque as a stack; entries are written in listFiles
                // order within each directory.
                while (!dirs.isEmpty()) {
                    File currentDir = dirs.pop();
                    File[] files = currentDir.listFiles();

                    // listFiles() returns null if the directory cannot be read
                    if (null == files) continue;
                    for (File file : files) {
                        // Returning here still runs the finally block, which closes the zip
                        // stream.
                        if (isCancelled()) return false;

                        // With srcDir "/sdcard/src" and file "/sdcard/src/a/b.txt" the entry name
                        // is "/a/b.txt"; the leading separator stays unless srcDir ends with one.
                        String entry = file.getPath().substring(srcDir.length());
                        if (file.isDirectory()) {
                            dirs.push(file);
                        } else {
                            Logger.debug(tag, "adding child: " + entry);
                            zipOutputStream.putNextEntry(new ZipEntry(entry));

                            // count the bytes
                            processedBytes += copyFileToStream(file, zipOutputStream);

                            zipOutputStream.closeEntry();
                        }

                        // fire some event to tell how much progress we have already made
                        event.mProgress = processedFiles;
                        event.mProcessedBytes = processedBytes;
                        EventBus.getDefault().post(event);
                        ++processedFiles;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                interrupted = true;
            } finally {
                // always try to close the zip stream

                try {
                    // Closing writes the archive's central directory, so a failure here also makes
                    // the result false.
                    zipOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    interrupted = true;
                }
            }

            return !interrupted;
        }

        /**
         * Only a plain file at mibPath is removed, and only when the result is false.
         */
        protected void deleteOutput(Boolean result) {
            if (!result) {
                // error, let's try to delete corrupt mib file
                File corruptFile = new File(owner.mibPath);
                if (corruptFile.exists() && corruptFile.isFile()) {
                    corruptFile.delete();
                }
            }
        }

        /**
         * Copies in 1024-byte chunks and returns the byte total; the input is closed even on
         * failure, the output is left open for the caller.
         */
        public int copyFileToStream(File file, OutputStream out) throws IOException {

            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            int count = 0;
            byte buffer[] = new byte[1024];
            int read = 0;

            try {
                for (read = in.read(buffer); read != -1; read = in.read(buffer) ) {
                    out.write(buffer, 0, read);
                    count += read ;
                }
            } finally {
                in.close();
            }

            return count;
        }

        /**
         * Counts regular files only, using the same stack walk as compressFiles; unreadable
         * directories contribute nothing.
         */
        public int countFiles( File startDir ) {

            Deque<File> dirs = new LinkedList<File>();
            dirs.push( startDir );

            int fileCount = 0;
            while( !dirs.isEmpty() ) {

                File dir = dirs.pop();
                File[] files = dir.listFiles();

                // listFiles() returns null if the directory cannot be read
                if (null == files) continue;
                for (File file : files) {

                    if (file.isDirectory()) {
                        dirs.push(file);
                    } else {
                        ++fileCount;
                    }

                }

            }

            return fileCount;
        }

        private void postNotification() {

            Context context = contextRef.get();
            if (context != null) {
                // Posts the notification previously stored on the owner.
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // post notification
                notificationManager.notify( notificationId++, owner.notification );
            }
        }

        /**
         * The notification needs both the flag and a true result; the done event is posted either
         * way.
         */
        protected void onResult( Boolean result) {
            // if enabled, show finished notification
            if (owner.showNotification && result) {
                postNotification();
            }
            // fire some event, so concerned components know what is going on
            CompressEvent event = owner.createEvent();
            event.mSourceDir = owner.sourceDir;
            event.mMIBPath = owner.mibPath;
            event.isDone = true;
            event.result = result;
            // Reports the archive's length on disk (compressed size), unlike progress events,
            // which report uncompressed bytes; File.length() gives 0 when the file is absent.
            event.mProcessedBytes = new File(owner.mibPath).length();

            EventBus.getDefault().post(event);
        }


    }

    /**
     * Shared with the inner task through its owner reference.
     */
    private String sourceDir;
    private String mibPath;

}
