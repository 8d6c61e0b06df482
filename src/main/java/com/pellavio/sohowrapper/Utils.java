package com.pellavio.sohowrapper;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class Utils {
    /**
     * A content URI for a file in the app's folder, served by the manifest's FileProvider.
     */
    public static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
