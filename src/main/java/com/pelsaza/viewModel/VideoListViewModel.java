/*
 * Holds display text and an icon for one video row, all passed in ready-formatted by the caller.
 * Name, size, play time and position have setters that raise their BR ids, so a bound row updates
 * in place; the icon, the checked flag and checkbox visibility can only be set through the
 * constructor.
 */
package com.pelsaza.viewModel;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.pelsaza.BR;

public class VideoListViewModel extends  BaseObservable{
    private boolean isCheckBoxVisibility;
    private boolean isChecked;
    private String position;
    private String name;
    private String size;
    private String playTime;
    private Drawable icon;
    /**
     * Position, play time and size are stored as given strings with no parsing, so the caller
     * decides their format; note that play time precedes size in the argument list.
     */
    public VideoListViewModel(String position, Drawable icon, String name,
                              String playTime, String size, boolean isCheckBoxVisibility, boolean isChecked) {
        this.position = position;
        this.name = name;
        this.playTime = playTime;
        this.size = size;
        this.isCheckBoxVisibility = isCheckBoxVisibility;
        this.isChecked = isChecked;
        this.icon = icon;
    }

    @Bindable
    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
        notifyPropertyChanged(BR.position);
    }

    @Bindable
    public Drawable getIcon() {
        return icon;
    }



    @Bindable
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        notifyPropertyChanged(BR.name);
    }

    @Bindable
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
        notifyPropertyChanged(BR.size);
    }

    @Bindable
    public String getPlayTime() {
        return playTime;
    }

    public void setPlayTime(String playTime) {
        this.playTime = playTime;
        notifyPropertyChanged(BR.playTime);
    }

    public int getCheckBoxVisibility() {
        return isCheckBoxVisibility?View.VISIBLE : View.GONE;
    }

    @Bindable
    public boolean getIsChecked() {
        return isChecked;
    }
}
