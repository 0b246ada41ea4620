/*
 * File placement helpers for saving media: resolve a public storage directory, pick a free name
 * next to a taken one, and copy a file's bytes after creating the target directory.
 */
package com.alsaren.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static final String DIRECTORY_PICTURES = Environment.DIRECTORY_PICTURES;
    public static final String DIRECTORY_DCIM = Environment.DIRECTORY_DCIM;
    public static final String DIRECTORY_MOVIES = Environment.DIRECTORY_MOVIES;
    public static final String DIRECTORY_CAMERA = "Camera";

    /**
     * dir under the external storage root, created where missing.
     */
    public static String getFileStorageDir(String dir, Context context) {
        File file = Environment.getExternalStoragePublicDirectory(dir);
        // mkdirs returns false both on failure and when the directory already exists. The result
        // is ignored, so the path is returned either way.
        file.mkdirs();
        return file.getPath();
    }

    /**
     * path itself while it is free, else "name(1).ext", "name(2).ext" and so on.
     */
    public static String getIncrementFileName(String path) {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A dot at index 0 marks a hidden name, not an extension, so ".nomedia" keeps its whole
        // name as the base.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // The suffix always attaches to the original base: with "a.jpg" and "a(1).jpg" both taken,
        // the result is "a(2).jpg", never "a(1)(1).jpg".
        for (int i = 1; file.exists(); i++) {
            file = new File(file.getParentFile(), base + "(" + i + ")" + ext);
        }
        return file.getPath();
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        File dst = new File(dstPath);
        dst.getParentFile().mkdirs();
        // try-with-resources closes both streams on every exit. An IOException gives false and may
        // leave a partly written target.
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
