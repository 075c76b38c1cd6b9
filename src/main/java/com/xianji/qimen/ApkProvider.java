/*
 * Serves the downloaded update, read-only, as content://com.xianji.qimen.apkprovider/update.apk, so
 * that the package installer can open it with the read grant that InstallRunnable gives.
 */
package com.xianji.qimen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ApkProvider extends ContentProvider {
    /**
     * The only file this provider serves; openFile opens this same path, so the update has to be
     * written here for the installer to read it.
     */
    public static File apkFile(Context context) {
        return new File(context.getCacheDir(), "update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // A fixed type, so the installer treats the stream as a package whatever the URI looks
        // like.
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Neither the URI nor the requested mode is looked at: any URI under this authority opens
        // update.apk read-only, and if the file is absent the open throws FileNotFoundException to
        // the caller.
        return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Query, insert, delete and update do nothing and return null or 0; only getType and
        // openFile carry behaviour.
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
