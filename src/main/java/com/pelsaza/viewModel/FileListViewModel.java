/*
 * Wraps one FileInfo for a list row and derives the row's name, icon and checked state from it on
 * every read instead of keeping copies. No method calls notifyPropertyChanged, so a changed
 * FileInfo shows only when the binding is evaluated again.
 */
package com.pelsaza.viewModel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.pelsaza.model.FileInfo;

import java.io.File;

public class FileListViewModel extends BaseObservable {
    private boolean isCheckBoxVisibility;
    private boolean isChecked;
    private Context context;
    private FileInfo fileInfo;
    private String position;
    private String name;
    private Drawable icon;

    public FileListViewModel(Context context, FileInfo fileInfo, int position, boolean isCheckBoxVisibility) {
        this.context = context;
        this.fileInfo = fileInfo;
        // The index is turned into text once; position 5 is shown as "5".
        this.position = position + "";
        this.isCheckBoxVisibility = isCheckBoxVisibility;
    }

    @Bindable
    public String getName() {
        // A folder's name gets its entry count from listFiles, which counts files and subfolders
        // alike; a folder "Music" holding 3 entries reads "Music(3)". Each call lists the folder
        // again on the calling thread.
        if(fileInfo.getType().equals("folder")){
            File file = new File(fileInfo.getPath());
            File[] files = file.listFiles();
            if(files != null){ // null where the path is gone or is no folder that can be listed
                name = fileInfo.getName() + "(" + (files.length)+ ")";
            }else{
                name = fileInfo.getName();
            }
        }else{
            name = fileInfo.getName();
        }
        return name ;
    }

    @Bindable
    public Drawable getIcon() {
        // Read from FileInfo on each call, so the icon follows whatever Drawable the FileInfo
        // holds at bind time.
        icon = fileInfo.getImageId();
        return icon;
    }

    @Bindable
    public boolean getIsChecked() {
        // Reads the public isChecked field of FileInfo directly, so the checkbox mirrors that
        // state.
        isChecked = fileInfo.isChecked;
        return isChecked;
    }

    @Bindable
    public String getPosition() {
        return position;
    }

    public int getCheckBoxVisibility() {
        return isCheckBoxVisibility?View.VISIBLE : View.GONE;
    }
}
