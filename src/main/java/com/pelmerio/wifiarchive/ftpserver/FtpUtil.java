package com.pelmerio.wifiarchive.ftpserver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class FtpUtil {

    /**
     * Tells the media scanner that the file at path is gone.
     */
    public static void deletedFileNotify(Context context, String path) {
        Intent in = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        in.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(in);
    } // deletedFileNotify
} // FtpUtil
