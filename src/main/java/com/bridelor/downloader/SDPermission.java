/*
 * Tests whether a directory can really be written by creating it if missing, then writing,
 * flushing and deleting a probe file. DownloadConfig.isAllowWrite calls it for each candidate
 * download path.
 */
package com.bridelor.downloader;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * define the sdcard write permission management
 */
public class SDPermission {

    public static boolean checkFsWritable(String rootDirectoryPath) {
        File directory = new File(rootDirectoryPath);
        Log.d("test", "downloadManager: " + directory.getAbsolutePath());
        DownloadConfig.comm(directory.getAbsolutePath());
        // A path that exists as a regular file fails isDirectory, and mkdirs then fails too, so it
        // is rejected.
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                // 无法创建该文件夹
                return false;
            }
        }
        File f = new File(rootDirectoryPath, "dbmt.txt");
        DownloadConfig.comm(f.getAbsolutePath());
        try {
            // Removes a leftover probe, because createNewFile returns false when the file already
            // exists.
            if (f.exists()) {
                f.delete();
            }
            if (f.createNewFile()) {
                try (OutputStream fos = new FileOutputStream(f)) {
                    String content = "abcdefghi!@#$%^";
                    byte[] bytes = content.getBytes();
                    fos.write(bytes);
                    fos.flush();
                }
                Log.d("test", "SDPermission: f's length " + f.length());
                // True is reached only after the write and flush finish without exception, and the
                // probe is deleted so no file remains.
                f.delete();
                Log.d("test", "SDPermission: it has the permission to write");
                return true;
            }
        } catch (FileNotFoundException e) {
            Log.d("test", "SDPermission: fileNotFoundException");
        } catch (IOException e) {
            Log.d("test", "SDPermission: IOException");
        }
        return false;
    }

}
