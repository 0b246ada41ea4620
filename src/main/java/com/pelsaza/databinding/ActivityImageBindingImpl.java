/*
 * Implements the image-screen binding, which copies eight model properties into views: a title, a
 * select-all check state, an operation button's text and color, and four visibility values that
 * show or hide groups of views. Each property change reported by the model sets its own bit in
 * mDirtyFlags. setViewModel sets 0x1 and invalidateAll sets 0x200, all under the object's lock.
 * executeBindings then re-reads a property and updates its views only when that property's bit,
 * the model bit or the invalidate bit is set, so a single property change touches only its own
 * views.
 */
package com.pelsaza.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelsaza.BR;
import com.pelsaza.R;

public class ActivityImageBindingImpl extends ActivityImageBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to slots 11 to 18 of the array that mapBindings fills. Slots 0 to 10 hold
        // the root and the views that receive model values, which are found by their binding tags,
        // so only views with no bound values are listed here.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.top_menu, 11);
        sViewsWithIds.put(R.id.back, 12);
        sViewsWithIds.put(R.id.search, 13);
        sViewsWithIds.put(R.id.operation_view, 14);
        sViewsWithIds.put(R.id.cancle, 15);
        sViewsWithIds.put(R.id.devistion, 16);
        sViewsWithIds.put(R.id.deletebutton, 17);
        sViewsWithIds.put(R.id.copybutton, 18);
    }
    // views
    @NonNull
    private final com.zhy.android.percent.support.PercentRelativeLayout mboundView0;
    /**
     * A layout at slot 4 with no id of its own. It is kept here so executeBindings can set its
     * visibility together with bottomMenu and recyclerview.
     */
    @NonNull
    private final com.zhy.android.percent.support.PercentRelativeLayout mboundView4;

    public ActivityImageBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 19 is the slot count, one past the highest index 18.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private ActivityImageBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There is one observed object, the view model. The casts take slots in the base
        // constructor's parameter order; for example, back is slot 12 and title is slot 2.
        super(bindingComponent, root, 1
            , (android.widget.ImageButton) bindings[12]
            , (com.zhy.android.percent.support.PercentLinearLayout) bindings[7]
            , (android.widget.ImageButton) bindings[1]
            , (android.widget.Button) bindings[15]
            , (com.zhy.android.percent.support.PercentLinearLayout) bindings[10]
            , (android.widget.ImageButton) bindings[18]
            , (com.zhy.android.percent.support.PercentLinearLayout) bindings[9]
            , (android.widget.ImageButton) bindings[17]
            , (android.view.View) bindings[16]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (android.widget.Button) bindings[8]
            , (com.zhy.android.percent.support.PercentLinearLayout) bindings[14]
            , (androidx.recyclerview.widget.RecyclerView) bindings[5]
            , (android.widget.ImageButton) bindings[13]
            , (android.widget.CheckBox) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (com.zhy.android.percent.support.PercentRelativeLayout) bindings[11]
            );
        // Clears the binding tags of every view found by tag, including the root and mboundView4,
        // once the slot array is built. setRootTag then tags the root with this binding.
        this.bottomMenu.setTag(null);
        this.cancel.setTag(null);
        this.copy.setTag(null);
        this.delete.setTag(null);
        this.folderRecyclerview.setTag(null);
        this.mboundView0 = (com.zhy.android.percent.support.PercentRelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView4 = (com.zhy.android.percent.support.PercentRelativeLayout) bindings[4];
        this.mboundView4.setTag(null);
        this.operation.setTag(null);
        this.recyclerview.setTag(null);
        this.selectAll.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only flag 9 (0x200) and discards any pending bits. Every read and update
                // mask below includes 0x200, so one pass refreshes all eight properties.
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.viewModel belongs to this layout. Any other id returns false.
        if (BR.viewModel == variableId) {
            setViewModel((com.pelsaza.viewModel.ImageViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.pelsaza.viewModel.ImageViewModel ViewModel) {
        // Moves the listener to the new model at local field 0 so its property changes reach
        // onFieldChange. A null model only unregisters the old one, and at the next pass every
        // bound view falls back to the defaults set in executeBindings.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.pelsaza.viewModel.ImageViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelsaza.viewModel.ImageViewModel ViewModel, int fieldId) {
        // BR._all raises the whole-model flag; each property raises its own flag, as listed in
        // the flag mapping below. Unknown ids return false and trigger no rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.isSelectAllVisibility) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.title) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.isSelectAll) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.isGridViewVisibility) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.isDirectoryVisibility) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.operateText) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.operationColor) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == BR.isOperationVisibility) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags together, so bits set during the view updates survive for the
        // next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // With no model, these defaults are applied. Visibility 0 is View.VISIBLE, so every bound
        // view is shown. Color 0 is fully transparent. select-all is unchecked, and both texts are
        // null.
        int viewModelOperationColor = 0;
        boolean viewModelIsSelectAll = false;
        int viewModelIsSelectAllVisibility = 0;
        int viewModelIsGridViewVisibility = 0;
        java.lang.String viewModelTitle = null;
        int viewModelIsDirectoryVisibility = 0;
        int viewModelIsOperationVisibility = 0;
        java.lang.String viewModelOperateText = null;
        com.pelsaza.viewModel.ImageViewModel viewModel = mViewModel;

        // Each mask is one property bit plus 0x1 for a new model and 0x200 for invalidateAll; for
        // example, 0x241 is 0x200 + 0x40 + 0x1 for operateText. A title change sets 0x4, which
        // meets 0x205 and none of the other masks, so only the title is read and set. 0x3ff is all
        // ten flags together.
        if ((dirtyFlags & 0x3ffL) != 0) {


            if ((dirtyFlags & 0x241L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.operateText
                        viewModelOperateText = viewModel.getOperateText();
                    }
            }
            if ((dirtyFlags & 0x203L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isSelectAllVisibility
                        viewModelIsSelectAllVisibility = viewModel.getIsSelectAllVisibility();
                    }
            }
            if ((dirtyFlags & 0x301L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isOperationVisibility
                        viewModelIsOperationVisibility = viewModel.getIsOperationVisibility();
                    }
            }
            if ((dirtyFlags & 0x211L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isGridViewVisibility
                        viewModelIsGridViewVisibility = viewModel.getIsGridViewVisibility();
                    }
            }
            if ((dirtyFlags & 0x221L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isDirectoryVisibility
                        viewModelIsDirectoryVisibility = viewModel.getIsDirectoryVisibility();
                    }
            }
            if ((dirtyFlags & 0x205L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.title
                        viewModelTitle = viewModel.getTitle();
                    }
            }
            if ((dirtyFlags & 0x209L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isSelectAll
                        viewModelIsSelectAll = viewModel.getIsSelectAll();
                    }
            }
            if ((dirtyFlags & 0x281L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.operationColor
                        viewModelOperationColor = viewModel.getOperationColor();
                    }
            }
        }
        // Visibility values go straight to setVisibility, so the model's getters must return
        // View.VISIBLE, INVISIBLE or GONE. One value drives bottomMenu, mboundView4 and
        // recyclerview together.
        if ((dirtyFlags & 0x211L) != 0) {

            this.bottomMenu.setVisibility(viewModelIsGridViewVisibility);
            this.mboundView4.setVisibility(viewModelIsGridViewVisibility);
            this.recyclerview.setVisibility(viewModelIsGridViewVisibility);
        }
        // cancel and selectAll are shown and hidden together by the same value.
        if ((dirtyFlags & 0x203L) != 0) {

            this.cancel.setVisibility(viewModelIsSelectAllVisibility);
            this.selectAll.setVisibility(viewModelIsSelectAllVisibility);
        }
        // copy and delete share the operation visibility.
        if ((dirtyFlags & 0x301L) != 0) {

            this.copy.setVisibility(viewModelIsOperationVisibility);
            this.delete.setVisibility(viewModelIsOperationVisibility);
        }
        if ((dirtyFlags & 0x221L) != 0) {

            this.folderRecyclerview.setVisibility(viewModelIsDirectoryVisibility);
        }
        if ((dirtyFlags & 0x241L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.operation, viewModelOperateText);
        }
        // The operation button's text and color have separate flags, so a color change alone
        // leaves the text untouched.
        if ((dirtyFlags & 0x281L) != 0) {

            this.operation.setTextColor(viewModelOperationColor);
        }
        // The binding adapter skips setChecked when the box already has the requested state.
        if ((dirtyFlags & 0x209L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.selectAll, viewModelIsSelectAll);
        }
        if ((dirtyFlags & 0x205L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, viewModelTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): viewModel.isSelectAllVisibility
        flag 2 (0x4L): viewModel.title
        flag 3 (0x8L): viewModel.isSelectAll
        flag 4 (0x10L): viewModel.isGridViewVisibility
        flag 5 (0x20L): viewModel.isDirectoryVisibility
        flag 6 (0x40L): viewModel.operateText
        flag 7 (0x80L): viewModel.operationColor
        flag 8 (0x100L): viewModel.isOperationVisibility
        flag 9 (0x200L): null
    flag mapping end*/
}
