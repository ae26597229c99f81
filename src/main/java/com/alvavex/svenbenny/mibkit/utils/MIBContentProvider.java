/*
 * Exposes files from the app's issue folders to other apps through content URIs. toContentUri
 * reuses a file URI's absolute path under the package's provider authority, and openFile maps that
 * path back to a file. openFile opens the file read-only, and only when its canonical form lies
 * inside one of the issue folders under the external downloads folder or the internal files
 * folder. getType derives the MIME type from the extension, and the query and write operations
 * return null or 0.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands local issue files (e.g. videos) to other apps as read-only content:// URIs.
 * Authority: the package name + ".mibprovider".
 */
public class MIBContentProvider extends ContentProvider {

    // the folders, under the app's files and downloads folders, that hold issues and the demo
    private static final String[] ISSUE_FOLDERS = {"my_issues", "demo"};

    public static Uri toContentUri(Context context, Uri fileUri) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".mibprovider")
                .path(fileUri.getPath()).build();
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; roots are resolved on every openFile call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // Canonicalising resolves ".." segments and symbolic links before the prefix check, so
            // a path that only appears to lie inside an issue folder is rejected.
            File file = new File(uri.getPath()).getCanonicalFile();
            // getExternalFilesDir can return null when external storage is unavailable, hence the
            // null check below.
            File[] roots = {getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getContext().getFilesDir()};
            for (File root : roots) {
                for (String folder : ISSUE_FOLDERS) {
                    // The trailing separator stops a sibling such as my_issues2 from matching
                    // my_issues and excludes the folder itself; the requested mode is ignored.
                    if (root != null && file.getPath().startsWith(new File(root, folder).getCanonicalPath() + File.separator)) {
                        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    }
                }
            }
        } catch (IOException e) {
            // openFile may only throw FileNotFoundException, so canonicalisation failures are
            // rethrown as one.
            throw new FileNotFoundException(e.getMessage());
        }
        throw new FileNotFoundException(uri.getPath() + " is not an issue file");
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        // Lower-cased because MimeTypeMap looks up lower-case extensions; an unknown extension
        // gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
