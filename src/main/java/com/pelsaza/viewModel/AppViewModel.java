/*
 * Holds observable state for a data-bound layout: a title, an operation label and color, a
 * select-all flag, and three section visibilities. Each visibility is stored as a boolean and
 * turned into a View constant when read, so callers pass booleans while the layout binds an int.
 * Every setter stores its value and then calls notifyPropertyChanged with the id generated from
 * the matching @Bindable getter, so bound views re-read only that one property. The constructor
 * assigns the visibilities directly and raises no change ids for them.
 */
package com.pelsaza.viewModel;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.pelsaza.BR;

public class AppViewModel extends BaseObservable {
    private String title;
    private boolean isDirectoryVisibility;
    private boolean isOperationVisibility;
    private boolean isSelectAllVisibility;
    private boolean isGridViewVisibility;
    private boolean isSelectAll;
    private String cameraTotal;
    private String pictureTotal;
    private String screenshotTotal;
    private Drawable cameraImage;
    private Drawable pictureImage;
    private Drawable screenshotImage;
    private String operateText;
    private int operationColor;

    /**
     * Only the visibility flags are given here; title and operate text start null, the color 0 and
     * select-all false until their setters run.
     */
    public AppViewModel(boolean isDirectoryVisibility, boolean isOperationVisibility, boolean isGridViewVisibility, boolean isSelectAllVisibility) {
        this.isDirectoryVisibility = isDirectoryVisibility;
        this.isOperationVisibility = isOperationVisibility;
        this.isGridViewVisibility = isGridViewVisibility;
        this.isSelectAllVisibility = isSelectAllVisibility;
    }

    @Bindable
    public int getIsOperationVisibility() {
        // GONE removes the bound view from layout so it takes no space, unlike INVISIBLE; true
        // gives VISIBLE.
        return  isOperationVisibility ? View.VISIBLE : View.GONE;
    }

    public void setIsOperationVisibility(boolean isOperationVisibility) {
        this.isOperationVisibility = isOperationVisibility;
        notifyPropertyChanged(BR.isOperationVisibility);
    }

    @Bindable
    public int getIsGridViewVisibility() {
        return isGridViewVisibility ? View.VISIBLE : View.GONE;
    }

    /**
     * The setter name drops the "is" prefix, but it raises BR.isGridViewVisibility, the id data
     * binding derives from getIsGridViewVisibility, so views bound to that property still refresh.
     */
    public void setGridViewVisibility(boolean gridViewVisibility) {
        isGridViewVisibility = gridViewVisibility;
        notifyPropertyChanged(BR.isGridViewVisibility);
    }

    @Bindable
    public int getIsSelectAllVisibility() {
        return isSelectAllVisibility ? View.VISIBLE : View.GONE;
    }

    public void setIsSelectAllVisibility(boolean selectAllVisibility) {
        isSelectAllVisibility = selectAllVisibility;
        notifyPropertyChanged(BR.isSelectAllVisibility);
    }

    @Bindable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        notifyPropertyChanged(BR.title);
    }

    @Bindable
    public String getOperateText() {
        return operateText;
    }

    public void setOperateText(String operateText) {
        this.operateText = operateText;
        notifyPropertyChanged(BR.operateText);
    }

    @Bindable
    public boolean getIsSelectAll() {
        return isSelectAll;
    }

    /**
     * Raises BR.isSelectAll only; operate text and color are left as they are and change through
     * their own setters.
     */
    public void setSelectAll(boolean selectAll) {
        isSelectAll = selectAll;
        notifyPropertyChanged(BR.isSelectAll);
    }

    @Bindable
    public int getOperationColor() {
        return operationColor;
    }

    public void setOperationColor(int operationColor) {
        // The int is handed to the view as given, with no check on its value.
        this.operationColor = operationColor;
        notifyPropertyChanged(BR.operationColor);
    }
}
