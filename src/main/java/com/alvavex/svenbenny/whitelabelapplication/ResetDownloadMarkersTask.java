/*
 * Deletes download markers in the background under a given downloads folder. doInBackground finds
 * the folder's subdirectories that contain an issue.xml file. For each one it deletes the
 * .downloaded file inside every subdirectory of its verticals folder.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ResetDownloadMarkersTask extends AsyncTask<Void, Void, Void> {

    private String directory;

    public ResetDownloadMarkersTask(String directory) {
        this.directory = directory;
    }

    @Override
    protected Void doInBackground(Void... params) {
        File[] issueDirectories = listIssueDirectories();
        // listIssueDirectories returns null when the path is missing or is not a directory, and
        // listFiles returns null when the folder cannot be read; in either case nothing is
        // deleted.
        if (issueDirectories != null) {
            for (File file : issueDirectories) {
                deleteDownloadMarkers(file);
            }
        }
        return null;
    }

    private File[] listIssueDirectories() {
        File[] directoryFileArray = null;
        File downloadDirectory = new File(directory);
        if (downloadDirectory.exists() && downloadDirectory.isDirectory()) {
            directoryFileArray = downloadDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.exists() && file.isDirectory() && new File(file.getPath() + File.separator + "issue.xml").exists();
                }
            });
        }
        return directoryFileArray;
    }

    protected void deleteDownloadMarkers(File directory) {
        File[] verticalDirectories = new File(directory, "verticals").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        if (verticalDirectories != null) {
            for (File dir : verticalDirectories) {
                try {
                    // forceDelete throws when the marker does not exist; that and any other
                    // IOException are ignored so that one bad folder does not stop the rest.
                    FileUtils.forceDelete(new File(dir, ".downloaded"));
                } catch (IOException ignored) {
                }
            }
        }
    }
}
