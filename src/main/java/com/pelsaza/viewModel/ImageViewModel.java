/*
 * Holds observable state for a data-bound image screen: a title, an operation label and color, a
 * select-all flag, four section visibilities, and a count string plus a Drawable for each of the
 * camera, picture and screenshot categories. Visibilities are stored as booleans and exposed as
 * View constants; all other properties are returned as stored. Each setter assigns its field and
 * then raises the BR id of its @Bindable getter, so only views bound to that property re-read it.
 * Values set in the constructor raise no change ids.
 */
package com.pelsaza.viewModel;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.pelsaza.BR;

public class ImageViewModel extends BaseObservable {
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
     * Only the four visibilities are set here; titles, totals, texts and images stay null and the
     * color 0 until their setters run.
     */
    public ImageViewModel(boolean isDirectoryVisibility, boolean isOperationVisibility, boolean isGridViewVisibility, boolean isSelectAllVisibility) {
        this.isDirectoryVisibility = isDirectoryVisibility;
        this.isOperationVisibility = isOperationVisibility;
        this.isGridViewVisibility = isGridViewVisibility;
        this.isSelectAllVisibility = isSelectAllVisibility;
    }

    @Bindable
    public int getIsDirectoryVisibility() {
        // GONE collapses the bound view so it takes no layout space; true shows it.
        return isDirectoryVisibility ? View.VISIBLE : View.GONE;
    }

    /**
     * The setter lacks the "is" prefix, yet the id it raises, BR.isDirectoryVisibility, matches
     * the getter getIsDirectoryVisibility that the binding watches.
     */
    public void setIsDirectoryVisibility(boolean directoryVisibility) {
        isDirectoryVisibility = directoryVisibility;
        notifyPropertyChanged(BR.isDirectoryVisibility);
    }

    @Bindable
    public int getIsOperationVisibility() {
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
    public String getCameraTotal() {
        return cameraTotal;
    }

    /**
     * The count is kept as text, so any formatting happens in the caller and the view shows the
     * string unchanged.
     */
    public void setCameraTotal(String cameraTotal) {
        this.cameraTotal = cameraTotal;
        notifyPropertyChanged(BR.cameraTotal);
    }

    @Bindable
    public String getPictureTotal() {
        return pictureTotal;
    }

    public void setPictureTotal(String pictureTotal) {
        this.pictureTotal = pictureTotal;
        notifyPropertyChanged(BR.pictureTotal);
    }

    @Bindable
    public String getScreenshotTotal() {
        return screenshotTotal;
    }

    public void setScreenshotTotal(String screenshotTotal) {
        this.screenshotTotal = screenshotTotal;
        notifyPropertyChanged(BR.screenshotTotal);
    }

    @Bindable
    public Drawable getCameraImage() {
        return cameraImage;
    }

    /**
     * Image and total for a category are separate properties with separate ids; updating a
     * category fully takes both setters.
     */
    public void setCameraImage(Drawable cameraImage) {
        this.cameraImage = cameraImage;
        notifyPropertyChanged(BR.cameraImage);
    }

    @Bindable
    public Drawable getPictureImage() {
        return pictureImage;
    }

    public void setPictureImage(Drawable pictureImage) {
        this.pictureImage = pictureImage;
        notifyPropertyChanged(BR.pictureImage);
    }

    @Bindable
    public Drawable getScreenshotImage() {
        return screenshotImage;
    }

    public void setScreenshotImage(Drawable screenshotImage) {
        this.screenshotImage = screenshotImage;
        notifyPropertyChanged(BR.screenshotImage);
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
     * Changes only the select-all flag; the operate text and color shown with it are set through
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

    /**
     * Passed to the view as given; no range or format check is made on the int.
     */
    public void setOperationColor(int operationColor) {
        this.operationColor = operationColor;
        notifyPropertyChanged(BR.operationColor);
    }
}
