/*
 * Tests whether a folder can be written: it creates the folder if needed, writes a small probe
 * file into it and deletes that file again. DownloadManager.isAllowWrite calls this for each
 * candidate download folder. The folder and the probe file both get wide read permissions through
 * DownloadConfig.comm.
 */
package com.dalsaria.flames.phrike.util;

import android.util.Log;

import com.dalsaria.flames.phrike.config.DownloadConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageChecker {

    /** 通过写入并删除一个测试文件来检查目录是否可写 */
    public static boolean checkWritable(String path) {
        File dir = new File(path);

        Log.d("test", "downloadManager: " + dir.getAbsolutePath());
        DownloadConfig.comm(dir.getAbsolutePath());

        if (dir.isDirectory() || dir.mkdirs()) {
            File f = new File(path,
                    "dbmt.txt");
            DownloadConfig.comm(f.getAbsolutePath());
            try {
                // Any leftover probe file is removed first, so createNewFile shows whether a new
                // file can be created here.
                if (f.exists()) {
                    f.delete();
                }

                // True is returned only after createNewFile succeeds and the write completes
                // without an exception; a failed create, a folder that cannot be made, or an
                // IOException gives false.
                if (f.createNewFile()) {
                    try (OutputStream out = new FileOutputStream(f)) {
                        out.write("abcdefghi!@#$%^".getBytes());
                        out.flush();
                    }
                    Log.d("test", "SDPermission: f's length " + f.length());
                    f.delete();
                    Log.d("test", "SDPermission: it has the permission to write");
                    return true;
                }
            } catch (FileNotFoundException e) {
                Log.d("test", "SDPermission: fileNotFoundException");
            } catch (IOException e) {
                Log.d("test", "SDPermission: IOException");
            }
        }
        return false;
    }
}
