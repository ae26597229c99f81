/*
 * Shows a help issue bundled in the app's assets. If its extracted folder is absent, a background
 * task copies the first demo asset into internal storage and enqueues it on a DecompressQueue,
 * which extracts it beside the copy. Progress arrives as HelpDecompressEvent on the EventBus and
 * drives the progress bar. When extraction succeeds, or the folder already exists, issue.xml is
 * parsed and an issue view replaces the progress container. Bus registration happens in onCreate
 * and is undone in onDestroy, which also cancels pending work.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.screen.ResourceNameComparator;
import com.alvavex.svenbenny.applib.fragments.BaseFragment;
import com.alvavex.svenbenny.mibkit.IssueViewBuilder;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.parser.IssueParser;
import com.alvavex.svenbenny.mibkit.utils.DecompressQueue;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.pagesuite.umcdroid.R;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public class HelpFragment extends BaseFragment
{

    /**
     * Created in onCreate with HelpDecompressEvent as its event class, so its progress posts reach
     * onEventMainThread below.
     */
    private DecompressQueue mibManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        mibManager = new DecompressQueue(getActivity().getApplicationContext());
        mibManager.setEventClass(HelpDecompressEvent.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        setActionBarTitle(R.string.help_title);
        /*
         * If the demo issue hasn't been decompressed, show the progress
         * and start copying it from the assets
         */
        final ViewGroup decompressProgressView = (ViewGroup) inflater.inflate(R.layout.help_fragment, container, false);

        // Missing folder starts the copy, a shut-down queue shows the error text, and otherwise
        // the issue loads now unless the queue is still busy, in which case the event handler
        // loads it later.
        if (!(new File(getHelpPath(getActivity())).exists()))
        {
            ProgressBar progressBar = (ProgressBar) decompressProgressView.findViewById(R.id.progress_bar);
            progressBar.setIndeterminate(true);
            TextView progressText = (TextView) decompressProgressView.findViewById(R.id.progress_text);
            progressText.setText(R.string.loading_help_mib);
            startCopyTask();
        }
        else if (mibManager.isShutdown())
        {
            TextView progressText = (TextView) decompressProgressView.findViewById(R.id.progress_text);
            progressText.setText(R.string.decompress_error_notification_message);
        }
        else
        {
            if (!mibManager.isBusy() && !isDetached() && !isRemoving())
            {
                loadHelpIssue(decompressProgressView);
            }
        }
        return decompressProgressView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Unregistering first stops further events reaching a destroyed fragment, and cancelling
        // runs only while work is pending.
        if (mibManager != null && mibManager.isBusy())
        {
            mibManager.cancelAll();
        }
    }

    /**
     * Drops exactly four trailing characters from the copy path, so files dir /data/x/files and
     * asset demo/help.mib give /data/x/files/demo/help.
     */
    String getHelpPath(Context context)
    {

        String demoAssetPath = getDemoIssuePath(context);
        String helpPath = context.getFilesDir() + File.separator + demoAssetPath;

        // Strip the file extension
        File mibFile = new File(helpPath.substring(0, helpPath.length() - 4));
        return mibFile.getAbsolutePath();
    }

    /**
     * If listing fails the list stays empty. The attachment check is needed because getResources
     * requires an attached fragment; otherwise null is returned. The first name after sorting with
     * ResourceNameComparator is chosen.
     */
    String getDemoIssuePath(Context context)
    {
        String[] list = new String[]{};
        try
        {
            list = context.getAssets().list("demo");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        List<String> mibs = Arrays.asList(list);

        String mibPath = null;
        if (isAdded() && !isDetached() && !isRemoving())
        {
            Collections.sort(mibs, new ResourceNameComparator(getResources()));
            mibPath = "demo/" + mibs.get(0);
        }
        return mibPath;
    }

    /**
     * Copies to the same relative path under the files dir, creating parent folders first, and the
     * finally block closes both streams whether or not the copy throws.
     */
    void copyAssetToFiles(Context context, String assetPath) throws IOException
    {

        InputStream bIn = null;
        FileOutputStream bOut = null;

        try
        {
            bIn = context.getAssets().open(assetPath);
            File tmpMIB = new File(context.getFilesDir(), assetPath);
            FileUtils.forceMkdir(tmpMIB.getParentFile());
            bOut = new FileOutputStream(tmpMIB);
            IOUtils.copy(bIn, bOut);
        }
        finally
        {
            if ((Build.VERSION.SDK_INT >= 19))
            {
                IOUtils.closeQuietly(bIn);
                IOUtils.closeQuietly(bOut);
            }
            else
            {
                bIn.close();
                bOut.close();
            }

        }
    }

    void loadHelpIssue(ViewGroup rootView)
    {
        String path = getHelpPath(getActivity());
        File checkFile = new File(path + File.separator + "issue.xml");

        // Loads only once decompression has produced issue.xml, and otherwise leaves the progress
        // view untouched.
        if (checkFile.exists())
        {
            MIBIssue issue = null;
            try
            {
                // A parse failure is logged and leaves issue null.
                issue = IssueParser.parseIssue(path, getResources());
            }
            catch (SAXException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                Logger.error("HelpFragment", "Unable to display help mib", e);
            }

            // Hides the progress UI before the issue view is appended to the same root.
            rootView.findViewById(R.id.progress_container).setVisibility(View.GONE);

            View productView = new IssueViewBuilder().createView(this, null, 0, issue);
            rootView.addView(productView);

        }

    }

    public void startCopyTask()
    {
        AsyncTask<Void, Void, Void> copyTask = new AsyncTask<Void, Void, Void>()
        {

            @Override
            protected Void doInBackground(Void... params)
            {
                // The fragment may have been detached by the time this runs off the main thread,
                // so activity and state are checked again.
                if (getActivity() != null)
                {
                    Context context = getActivity().getApplicationContext();
                    if (context != null && !isDetached() && !isRemoving())
                    {
                        try
                        {

                            copyAssetToFiles(context.getApplicationContext(), getDemoIssuePath(context));

                            if (!isCancelled() && (mibManager != null && !mibManager.isShutdown()))
                            {
                                // The source is the copied asset file and the target is the folder
                                // that getHelpPath derives from it.
                                mibManager.enqueue(context.getFilesDir() + File.separator + getDemoIssuePath(context), getHelpPath(context), false, true);
                            }
                        }
                        catch (IOException e)
                        {
                            Logger.error("HelpFragment", "Unable to copy mib from assets", e);
                        }
                    }
                }
                return null;
            }

        };
        copyTask.execute();
    }

    public static class HelpDecompressEvent extends DecompressEvent
    {
    }

    public void onEventMainThread(HelpDecompressEvent e)
    {

        ViewGroup view = (ViewGroup) getView();
        if (view != null)
        {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            TextView progressText = (TextView) view.findViewById(R.id.progress_text);

            // When finished, a failure shows the error text and returns, while a success loads the
            // issue and then falls through to the check below.
            if (e.isDone)
            {
                if (!e.result)
                {
                    progressText.setText(R.string.decompress_error_notification_message);
                    return;
                }
                else
                {
                    loadHelpIssue(view);
                }

            }

            if (!e.isStarted)
            {
                progressBar.setProgress(e.mProgress);
                progressBar.setMax(e.mNumOfEntries);
                progressBar.setIndeterminate(false);
                // Float division gives the percentage, so 3 of 12 entries shows 25 %.
                progressText.setText(getString(R.string.decompressProgressBarTitle) + " "
                    + String.format("%d", (int) (e.mProgress * 100 / (e.mNumOfEntries * 1.0f))) + " %");

            }
        }
    }

}
