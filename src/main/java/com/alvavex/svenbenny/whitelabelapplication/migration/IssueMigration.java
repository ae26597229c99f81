package com.alvavex.svenbenny.whitelabelapplication.migration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.applib.util.ActivityLock;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.pagesuite.umcdroid.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import remote.zip.archive.ArchiveEntry;
import remote.zip.archive.ArchiveFileExtractor;

/**
 * Migrates the issues stored by older versions of this app (listed in the old sqlite database,
 * content in the MIBs dir) to the new storage.
 * <p/>
 * 1) Check if the old sqlite database exists
 * a) If not, no conversion is necessary.
 * b) If yes, then continue.
 * <p/>
 * 2) Load the issues from the sqlite database
 * a) If there are none, delete the database.
 * b) If there are, ask the user to start the migration.
 * <p/>
 * 3) For each issue whose folder exists, download its issue.xml and compare the issue guid
 * a) On a match, download the remaining xml files and move the folder to the new storage.
 * b) Otherwise, mark the issue as failed.
 * <p/>
 * 4) Show the result and clean up the sqlite database and the MIBs dir.
 */
public class IssueMigration
{
    public final static String TAG = IssueMigration.class.getSimpleName();

    private Map<Integer, Pair<String, String>> issuesBySlug;

    private Context context;
    private String destinationDir;
    private String serviceUrl;
    private String mibsDir;
    private ProgressDialog progressDialog;

    public IssueMigration(Context aContext, String aDestinationDir)
    {
        context = aContext;

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(context.getResources().getString(R.string.migrate_progress_msg));
        progressDialog.setCancelable(false);

        serviceUrl = context.getResources().getString(R.string.service_plus_url);
        destinationDir = aDestinationDir;
        mibsDir = context.getExternalFilesDir(null) + File.separator + "MIBs";
    }

    /**
     * Start the migration of issues from the old sqlite database to the new storage.
     *
     * Only when there are issues found the user will be asked to start the migration. After finishing
     * the sqlite database and temp storage will be cleaned.
     *
     * In order to check if issues are found we query the sqlite database.
     */
    public void startMigration()
    {
        // Check if the old sqlite database still exists
        boolean dbPathExist = context.getDatabasePath("elMorro.sqlite").exists();

        // If the sqlite database does not exist then we can stop.
        if (!dbPathExist)
        {
            Log.i(TAG, "No conversion necessary");
            return;
        }

        // We need to have the settings info before we continue,
        // we'll try again later as soon as it is loaded
        if (!FulfillmentService.getInstance().isConfigLoaded())
        {
            Log.i(TAG, "Do not migrate before getting appconfig.");
            return;
        }

        // Load the issues found in the sqlite database to see if we have any we need to move.
        issuesBySlug = loadIssuesFromDatabase();

        // If no issues are found we can stop as we won't have any work to do for the migration,
        // so the sqlite database can be deleted.
        if ((issuesBySlug == null) || (issuesBySlug.size() == 0))
        {
            // A null map also comes from a database that could not be read. In that case the file
            // is deleted too.
            deleteDatabase();
            return;
        }

        // At this point we know that the sqlite database exists and contains issues to migrate.
        // The migration may only start if myAccount is disabled or the user is logged in.
        // Otherwise this dialog tells the user to log in and switches to the myAccount section
        // of the app after closing it.

        ActivityLock.lock((Activity) context);

        // This is built up front and made final so the OK listener below can show it.
        final AlertDialog.Builder loginBuilder = new AlertDialog.Builder(context);
        loginBuilder.setMessage("You need to log in before attempting to migrate issues.");
        loginBuilder.setTitle("Error, login required.");
        loginBuilder.setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        EventBus.getDefault().post(new SwitchFragmentEvent(context.getResources().getString(R.string.myaccount_title)));
                    }
                });

        // Tell the user how many issues we've found and ask if we need to start the migration.

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(String.format(context.getResources().getString(R.string.migrate_msg), issuesBySlug.size()));
        builder.setTitle(R.string.migrate_title);

        // OK button pressed, start migration
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                        // The login state is checked when OK is pressed, not when the dialog is
                        // first shown.
                        if (WhiteLabelActivity.myAccountEnabled && FulfillmentService.getInstance().getSessionToken() == null)
                        {
                            // Show a dialog box to login first
                            loginBuilder.setCancelable(false).create().show();
                            dialog.dismiss();
                        }
                        else
                        {
                            dialog.dismiss();
                            progressDialog.setProgress(0);
                            // The maximum stays 0 until the first progress update sets it from
                            // that issue's entry count.
                            progressDialog.setMax(0);
                            progressDialog.show();
                            new IssueMigrationTask(context, progressDialog, issuesBySlug).execute();
                        }
                    }
                }
        );

        // Cancel button pressed, stop migration and clean up.
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Cleanup sqlite database and temp storage
                        cleanUp();
                        dialog.dismiss();
                    }
                }
        );

        // Not cancelable, so the dialog can only be left through OK or cancel.
        builder.setCancelable(false).create().show();
    }

    /**
     * Load all issues from the old sqlite database, if there are any issues.
     *
     * @return Map of the issue slugs to their issue guid and title, or null if no issues are available.
     */
    private Map<Integer, Pair<String, String>> loadIssuesFromDatabase()
    {
        Map<Integer, Pair<String, String>> issuesBySlug = null;
        SQLiteDatabase db;

        try
        {

            db = SQLiteDatabase.openDatabase(context.getDatabasePath("elMorro.sqlite").toString(), null, SQLiteDatabase.OPEN_READONLY);

            String query = "select * from issue";
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst())
            {
                issuesBySlug = new HashMap<>();

                while (!cursor.isAfterLast())
                {
                    String slug = cursor.getString(cursor.getColumnIndex("slug"));
                    String issue_guid = cursor.getString(cursor.getColumnIndex("issueGUID"));
                    String title = cursor.getString(cursor.getColumnIndex("title"));

                    // Rows without a slug are dropped. A repeated slug replaces the earlier row's
                    // guid and title.
                    if (slug != null)
                        issuesBySlug.put(Integer.parseInt(slug), new Pair<>(issue_guid, title));
                    cursor.moveToNext();
                }
            }


            db.close();
        }
        catch (SQLException sql)
        {
            Log.e(TAG, "No migration possible");
            // SQLiteException extends SQLException, so a missing issue table or an unreadable file
            // ends up here.
            issuesBySlug = null;
        }

        return issuesBySlug;
    }

    private void cleanUp()
    {
        if (deleteDatabase())
        {
            Log.i(TAG, "database deleted");
        }
        // This removes the whole MIBs dir, including the folders of issues that failed or were
        // skipped. Their old content does not survive a finished or cancelled migration.
        FileUtils.deleteQuietly(new File(mibsDir));
        ActivityLock.unlock((Activity) context);
    }

    private boolean deleteDatabase()
    {
        return context.getDatabasePath("elMorro.sqlite").delete();
    }

    private class IssueMigrationTask extends AsyncTask<Object, String, Void>
    {
        /**
         * Weak references keep the task from holding the activity and dialog alive, so get() may
         * return null.
         */
        final WeakReference<Context> contextRef;
        final WeakReference<ProgressDialog> dialogRef;
        ArrayList<String> failedIssues;
        Map<Integer, Pair<String, String>> issues;
        String sessionToken;

        public IssueMigrationTask(Context aContext, ProgressDialog aProgressDialog, Map<Integer, Pair<String, String>> aIssues)
        {
            contextRef = new WeakReference<>(aContext);
            dialogRef = new WeakReference<>(aProgressDialog);
            failedIssues = new ArrayList<>();
            issues = aIssues;
            // The token is captured on the calling thread when the task is created.
            sessionToken = FulfillmentService.getInstance().getSessionToken();
        }

        /**
         * For each issue whose folder still exists, download the issue.xml of the remote issue
         * and compare its issue guid with the stored one. On a match the other xml files are
         * downloaded, the folder is moved to the new storage and the view state of the issue is
         * stored; otherwise the issue is marked as failed.
         *
         * @param aParams No params necessary, exist for interface purposes.
         * @return Void object always null
         */
        protected Void migrateIssues(Object... aParams)
        {
            // loop through all the entries
            Set<Map.Entry<Integer, Pair<String, String>>> entries = issues.entrySet();
            Map.Entry<Integer, Pair<String, String>> entry;
            // This is read again in the background, so it can differ from sessionToken.
            String cpSessionToken = FulfillmentService.getInstance().getSessionToken();
            String slugId;
            String issueGuid;
            String issueTitle;
            File storedIssuePath;
            File xmlFile;
            Iterator<ArchiveEntry> entryIterator;
            ArchiveEntry archiveEntry;
            URL remoteIssueUrl;
            boolean recoveredIssue;
            ArchiveFileExtractor fileExtractor;
            List<ArchiveEntry> archiveContent;
            ProgressDialog progressDialog;

            // The order of failedIssues follows HashMap iteration, not the database order.
            for (Iterator<Map.Entry<Integer, Pair<String, String>>> iterator = entries.iterator(); iterator.hasNext(); )
            {
                entry = iterator.next();

                slugId = entry.getKey().toString();
                // the first part of this pair is the issue_guid, the second part the issue title
                issueGuid = entry.getValue().first;
                issueTitle = entry.getValue().second;

                Log.d(TAG, "Entry contains key: " + entry.getKey() + " and value: " + issueGuid);

                // check if this folder exists
                storedIssuePath = new File(mibsDir + File.separator + "." + issueGuid);

                // there is a valid folder get the issue files from the server and continue
                if (storedIssuePath.exists())
                {
                    // build the url of the remote issue content
                    String tempUrl = serviceUrl + "v5/issues/" + slugId + "/content" + (cpSessionToken != null ? ("?session_token=" + cpSessionToken) : "");
                    try
                    {
                        remoteIssueUrl = new URL(tempUrl);
                    }
                    catch (MalformedURLException ex)
                    {
                        ex.printStackTrace();
                        failedIssues.add(issueTitle);
                        continue;
                    }

                    // The extractor gets the token captured when the task was created, while the
                    // URL above uses the token read at run time.
                    fileExtractor = new ArchiveFileExtractor(remoteIssueUrl, sessionToken);

                    // filter the issue.xml from the other content as we only want to compare the
                    // issue.xml with the stored issue to verify if they match.
                    archiveContent = fileExtractor.getEntries();
                    // A null entry list counts as a failed issue, the same as a guid mismatch.
                    if (archiveContent != null)
                    {

                        progressDialog = dialogRef.get();

                        recoveredIssue = false;
                        // The second value is the entry count as a string, parsed back in
                        // updateProgress to set the bar's maximum. Every entry, issue.xml
                        // included, adds one to the progress.
                        publishProgress("Migrating issue " + issueTitle, String.valueOf(archiveContent.size()));

                        for (entryIterator = archiveContent.iterator(); entryIterator.hasNext(); )
                        {
                            archiveEntry = entryIterator.next();
                            // The first entry whose name contains "issue.xml" is taken, even if
                            // the name has a prefix or suffix.
                            if (archiveEntry.getName().contains("issue.xml"))
                            {
                                // download the file from the server and continue
                                try
                                {
                                    // A failed download is only logged. The existence check below
                                    // then reads whatever issue.xml is already in the folder.
                                    fileExtractor.downloadEntry(archiveEntry, storedIssuePath.getAbsolutePath());
                                }
                                catch (IOException ex)
                                {
                                    Logger.error(TAG, "error downloading: " + archiveEntry.getName(), ex);
                                }
                                catch (InterruptedException ex)
                                {
                                    Logger.error(TAG, "download was canceled", ex);
                                }

                                // remove the entry from the list
                                archiveContent.remove(archiveEntry);

                                // count the processed entry
                                if (progressDialog != null)
                                    progressDialog.incrementProgressBy(1);

                                // verify if we can match the issue_guid between the archive
                                // and stored file.
                                xmlFile = new File(storedIssuePath.getAbsolutePath() + File.separator + "issue.xml");
                                if (xmlFile.exists())
                                {
                                    String tmpGuid = readIssueGuid(xmlFile);
                                    // TextUtils.equals accepts nulls, and two nulls compare equal.
                                    // readIssueGuid returns null when parsing fails or the tag is
                                    // absent.
                                    recoveredIssue = TextUtils.equals(tmpGuid, issueGuid);
                                    Logger.debug(TAG, "local issueGUID: " + issueGuid + " remote issueGUID: " + tmpGuid);
                                }

                                break;
                            }
                        }

                        // This is a valid folder, so download the rest
                        if (recoveredIssue)
                        {
                            // download the other xml entries
                            for (ArchiveEntry contentEntry : archiveContent)
                            {
                                // Only entries whose name contains ".xml" are downloaded, but
                                // every entry is counted. After a failed download the loop stops,
                                // so the bar does not reach its maximum.
                                if (contentEntry.getName().contains(".xml"))
                                {
                                    try
                                    {
                                        fileExtractor.downloadEntry(contentEntry, storedIssuePath.getAbsolutePath());
                                    }
                                    catch (IOException ex)
                                    {
                                        Log.e(TAG, "error downloading: " + contentEntry.getName());
                                        recoveredIssue = false;
                                        break;
                                    }
                                    catch (InterruptedException ex)
                                    {
                                        Logger.error(TAG, "download was canceled", ex);
                                        recoveredIssue = false;
                                        break;
                                    }
                                }

                                if (progressDialog != null)
                                    progressDialog.incrementProgressBy(1);
                            }
                        }

                        if (recoveredIssue)
                        {

                            // Move the issue folder to the new storage and store the view state of the issue.
                            if (!storedIssuePath.renameTo(new File(destinationDir + slugId)))
                            {
                                failedIssues.add(issueTitle);
                                continue;
                            }

                            // The view state is keyed by the slug. It is stored only after the
                            // folder was moved.
                            SharedPreferences viewStatePrefs = contextRef.get().getSharedPreferences("AlvaVexStoreItemViewStates", 0);
                            SharedPreferences.Editor editor = viewStatePrefs.edit();
                            editor.putInt(slugId, 4).apply();
                        }
                        else
                        {
                            failedIssues.add(issueTitle);
                        }

                    }
                    else
                    {
                        failedIssues.add(issueTitle);
                    }
                }
            }

            return null;
        }

        protected void updateProgress(String... values)
        {
            ProgressDialog progressDialog;
            String message = values[0];
            String max = values[1];

            // This runs on the main thread once per issue and resets the bar for that issue's
            // entries.
            progressDialog = dialogRef.get();
            progressDialog.setMessage(message);
            progressDialog.setMax(Integer.parseInt(max));
            progressDialog.setProgress(0);
        }

        protected void showMigrationResult(final Void v)
        {
            ProgressDialog progressDialog;
            Context context;

            progressDialog = dialogRef.get();
            context = contextRef.get();
            // The result dialog is skipped when the progress dialog or context is gone, or the
            // dialog is already closed.
            if ((progressDialog != null) && progressDialog.isShowing() && (context != null))
            {
                progressDialog.dismiss();

                StringBuilder builder = new StringBuilder();

                if (!failedIssues.isEmpty())
                {
                    // prefix
                    builder.append(context.getResources().getString(R.string.migration_done_failed_prefix));
                    // list each issue
                    for (String issue : failedIssues)
                    {
                        // Each failed title is quoted and put on its own line between the prefix
                        // and suffix.
                        builder.append('"').append(issue).append('"').append('\n');
                    }
                    // suffix
                    builder.append(context.getResources().getString(R.string.migration_done_failed_suffix));
                }
                else
                {
                    // all issues were migrated
                    builder.append(context.getResources().getString(R.string.migration_done_title));
                }

                // show the result of the migration
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setMessage(builder.toString());
                dialog.setTitle(context.getResources().getString(R.string.migration_done_title));
                dialog.setCancelable(false);
                dialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                try
                                {
                                    // Perhaps the ProgressDialog is not attached to an Activity
                                    // or called after the dialog is already closed.
                                    dialog.dismiss();
                                }
                                catch(IllegalArgumentException ex)
                                {
                                    Logger.error(TAG, "Unable to dismiss dialog", ex);
                                }
                            }
                        }
                );

                dialog.show();
            }

            // This runs whether or not the result dialog could be shown. After one run the
            // database and the MIBs dir are gone, so the migration is never offered again.
            cleanUp();
        }


        private String readIssueGuid(File aXmlFile)
        {
            FileInputStream inputStream = null;
            String issueGuid = null;
            try
            {
                inputStream = new FileInputStream(aXmlFile);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser pullParser = factory.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                pullParser.setInput(inputStream, null);

                int eventType = pullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    // The tag name is matched case-insensitively. If the tag appears more than
                    // once, the last value wins.
                    if (eventType == XmlPullParser.START_TAG &&
                            pullParser.getName().equalsIgnoreCase("issue-guid"))
                    {
                        // nextText moves the parser to the end tag, and next() then continues from
                        // there.
                        issueGuid = pullParser.nextText();
                    }

                    eventType = pullParser.next();

                }
            }
            catch (XmlPullParserException | IOException e)
            {
                Logger.error(TAG, "error parsing issue.xml", e);
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException ignored)
                    {
                        // So what, we tried our best.
                    }
                }
            }

            return issueGuid;
        }

        /**
         * doInBackground runs on a worker thread, while onProgressUpdate and onPostExecute run on
         * the main thread.
         */
        @Override
        protected Void doInBackground(Object[] o) {
            return migrateIssues(o);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showMigrationResult(aVoid);
        }

        @Override
        protected void onProgressUpdate(String[] values) {
            updateProgress(values);
        }

    }
}
