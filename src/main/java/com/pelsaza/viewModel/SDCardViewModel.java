/*
 * Holds observable state for a data-bound screen with selectable rows: whether checkboxes and the
 * operation area show, the operation label and color, and a select-all flag. Visibility flags are
 * booleans turned into View constants on read. Each setter stores its value and then raises the BR
 * id of the matching getter, so the bound views re-read it.
 */
package com.pelsaza.viewModel;

import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.pelsaza.BR;

public class SDCardViewModel extends BaseObservable {
    private boolean isCheckBoxVisibility;
    private boolean isOperationVisibility;
    private boolean isSelectAll;
    private String operationText;
    private int operationColor;
    /**
     * Only the two visibilities are given; operationText starts null, operationColor 0 and
     * select-all false.
     */
    public SDCardViewModel(boolean isCheckBoxVisibility, boolean isOperationVisibility) {
        this.isCheckBoxVisibility = isCheckBoxVisibility;
        this.isOperationVisibility = isOperationVisibility;
    }

    @Bindable
    public int getIsCheckBoxVisibility() {
        return  isCheckBoxVisibility ? View.VISIBLE : View.GONE;
    }

    /**
     * The name lacks the "is" prefix, but the raised id BR.isCheckBoxVisibility matches
     * getIsCheckBoxVisibility, which the layout binds.
     */
    public void setCheckBoxVisibility(boolean checkBoxVisibility) {
        isCheckBoxVisibility = checkBoxVisibility;
        notifyPropertyChanged(BR.isCheckBoxVisibility);
    }

    @Bindable
    public int getIsOperationVisibility() {
        return isOperationVisibility ? View.VISIBLE : View.GONE;
    }

    public void setOperationVisibility(boolean operationVisibility) {
        isOperationVisibility = operationVisibility;
        notifyPropertyChanged(BR.isOperationVisibility);
    }

    @Bindable
    public String getOperationText() {
        return operationText;
    }

    public void setOperationText(String operationText) {
        this.operationText = operationText;
        notifyPropertyChanged(BR.operationText);
    }

    @Bindable
    public int getOperationColor() {
        return operationColor;
    }

    public void setOperationColor(int operationColor) {
        this.operationColor = operationColor;
        notifyPropertyChanged(BR.operationColor);
    }

    @Bindable
    public boolean getIsSelectAll() {
        return isSelectAll;
    }

    /**
     * Raises only BR.isSelectAll; label, color and visibilities are left to their own setters.
     */
    public void setSelectAll(boolean selectAll) {
        isSelectAll = selectAll;
        notifyPropertyChanged(BR.isSelectAll);
    }
}
