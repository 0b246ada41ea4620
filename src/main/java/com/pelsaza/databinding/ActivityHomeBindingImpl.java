/*
 * Implements the home binding, which pushes one model value, the cleanMemory string, into the
 * cleanedMemory text view. Construction walks the view tree once to fill a slot array, hands the
 * slots to the base class, then invalidates everything so the first pass binds. After that,
 * setViewModel and property changes reported by the model each set a bit in mDirtyFlags under the
 * object's lock and request a rebind. executeBindings later takes and clears those bits and
 * updates the text when any of them is set.
 */
package com.pelsaza.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelsaza.BR;
import com.pelsaza.R;

public class ActivityHomeBindingImpl extends ActivityHomeBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id in the layout to its slot in the array that mapBindings fills. Slot 0
        // is the root, and slot 1 is cleanedMemory, which is found by its binding tag rather than
        // by an id, so the mapped slots run from 2 to 21.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.top, 2);
        sViewsWithIds.put(R.id.app_icon, 3);
        sViewsWithIds.put(R.id.app_name, 4);
        sViewsWithIds.put(R.id.setting, 5);
        sViewsWithIds.put(R.id.about, 6);
        sViewsWithIds.put(R.id.QR_scan, 7);
        sViewsWithIds.put(R.id.clean_memory, 8);
        sViewsWithIds.put(R.id.memory, 9);
        sViewsWithIds.put(R.id.memory_details, 10);
        sViewsWithIds.put(R.id.availableMemory, 11);
        sViewsWithIds.put(R.id.totalMemory, 12);
        sViewsWithIds.put(R.id.memory_cleaned_detail, 13);
        sViewsWithIds.put(R.id.function_module, 14);
        sViewsWithIds.put(R.id.app_manager_view, 15);
        sViewsWithIds.put(R.id.app_manager, 16);
        sViewsWithIds.put(R.id.wifi_manager_view, 17);
        sViewsWithIds.put(R.id.wifi_connection, 18);
        sViewsWithIds.put(R.id.file_manager_view, 19);
        sViewsWithIds.put(R.id.file_manager, 20);
        sViewsWithIds.put(R.id.exit, 21);
    }
    // views
    @NonNull
    private final com.zhy.android.percent.support.PercentRelativeLayout mboundView0;

    public ActivityHomeBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 22 is the slot count, one past the highest index 21 used above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }
    private ActivityHomeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The literal 1 is the number of observed objects, the view model at local field 0. The
        // casts pick slots in the order of the base constructor's parameters; for example, QRScan
        // is slot 7 and cleanedMemory is slot 1.
        super(bindingComponent, root, 1
            , (android.widget.ImageButton) bindings[7]
            , (android.widget.ImageButton) bindings[6]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageButton) bindings[16]
            , (com.zhy.android.percent.support.PercentRelativeLayout) bindings[15]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[11]
            , (com.pelsaza.ui.viewGroup.RoundProgressBar) bindings[8]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageButton) bindings[21]
            , (android.widget.ImageButton) bindings[20]
            , (com.zhy.android.percent.support.PercentRelativeLayout) bindings[19]
            , (com.zhy.android.percent.support.PercentRelativeLayout) bindings[14]
            , (com.zhy.android.percent.support.PercentLinearLayout) bindings[9]
            , (com.zhy.android.percent.support.PercentLinearLayout) bindings[13]
            , (com.zhy.android.percent.support.PercentLinearLayout) bindings[10]
            , (android.widget.ImageButton) bindings[5]
            , (com.zhy.android.percent.support.PercentRelativeLayout) bindings[2]
            , (android.widget.TextView) bindings[12]
            , (android.widget.ImageButton) bindings[18]
            , (com.zhy.android.percent.support.PercentRelativeLayout) bindings[17]
            );
        // Clears the binding tags that mapBindings used to find the bound views. setRootTag then
        // tags the root, so a later lookup of the binding on that view returns this instance.
        this.cleanedMemory.setTag(null);
        this.mboundView0 = (com.zhy.android.percent.support.PercentRelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces any pending bits with 0x4, the bit that stands for rebinding
                // everything, instead of merging into them. executeBindings acts on it because its
                // 0x7 mask includes 0x4.
                mDirtyFlags = 0x4L;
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

    /**
     * Only BR.viewModel belongs to this layout. Any other id returns false so the caller can tell the
     * variable does not belong to this layout.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((com.pelsaza.viewModel.HomeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.pelsaza.viewModel.HomeViewModel ViewModel) {
        // Moves the change listener from the previous model, if any, to the new one at local field
        // 0, so later property changes reach onFieldChange. Passing null only drops the old
        // registration.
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
                return onChangeViewModel((com.pelsaza.viewModel.HomeViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.pelsaza.viewModel.HomeViewModel ViewModel, int fieldId) {
        // BR._all means all properties changed, so the whole-model flag is raised. BR.cleanMemory
        // raises only the cleanMemory flag. Any other id returns false and triggers no rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.cleanMemory) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags in one locked step. A change that arrives while views are
        // being updated then sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelCleanMemory = null;
        com.pelsaza.viewModel.HomeViewModel viewModel = mViewModel;

        // 0x7 covers all three flags, so any cause re-reads the value. For example, a cleanMemory
        // change sets 0x2, and 0x2 & 0x7 is nonzero. With no model, viewModelCleanMemory stays
        // null and the text view gets null text.
        if ((dirtyFlags & 0x7L) != 0) {



                if (viewModel != null) {
                    // read viewModel.cleanMemory
                    viewModelCleanMemory = viewModel.getCleanMemory();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cleanedMemory, viewModelCleanMemory);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): viewModel.cleanMemory
        flag 2 (0x4L): null
    flag mapping end*/
}
