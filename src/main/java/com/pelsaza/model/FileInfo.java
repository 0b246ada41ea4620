/*
 * Holds one listed file's name, path, type and drawable, all fixed at construction, plus a public
 * isChecked selection flag that callers set directly.
 */
package com.pelsaza.model;

import android.graphics.drawable.Drawable;

/**
 * One row of a file listing; type is "folder" for a directory.
 */
public class FileInfo {
    /**
     * The only mutable field; it starts false.
     */
    public boolean isChecked;
    private final String name;
    private final String path;
    private final String type;
    private final Drawable imageId;

    public FileInfo(String name, String path, String type, Drawable imageId) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.imageId = imageId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public Drawable getImageId() {
        return imageId;
    }
}
