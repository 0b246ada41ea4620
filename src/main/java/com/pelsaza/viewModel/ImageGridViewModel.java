/*
 * Holds the fixed state of one grid cell: an image, a checked flag and whether its checkbox shows.
 * There are no setters, so changing a cell means building a new instance.
 */
package com.pelsaza.viewModel;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

public class ImageGridViewModel extends  BaseObservable{

    private boolean isChecked;

    private boolean isCheckBoxVisibility;
    private Drawable image;
    public ImageGridViewModel(Drawable image, boolean isCheckBoxVisibility,boolean isChecked) {
        this.image = image;
        this.isCheckBoxVisibility = isCheckBoxVisibility;
        this.isChecked = isChecked;
    }

    @Bindable
    public Drawable getImage() {
        return image;
    }

    @Bindable
    public int getIsCheckBoxVisibility() {
        // True gives VISIBLE; false gives GONE, so a hidden checkbox takes no space.
        return isCheckBoxVisibility?View.VISIBLE : View.GONE;
    }

    @Bindable
    public boolean getIsChecked() {
        return isChecked;
    }
}
