/*
 * Tracks whether a search is running and whether it has finished, and derives from each flag a
 * View visibility for a loading view and a results list. The derived visibilities have their own
 * BR ids, so after setSearching or setSearchFinish the caller must also call
 * setLoadingViewVisibility or setRecyclerViewVisibility for those views to refresh.
 */
package com.pelsaza.viewModel;

import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.pelsaza.BR;

public class SearchViewModel extends BaseObservable {
    private boolean isSearching;
    private boolean isSearchFinish;
    private int LoadingViewVisibility;
    private int RecyclerViewVisibility;
    public SearchViewModel(boolean isSearching, boolean isSearchFinish) {
        this.isSearching = isSearching;
        this.isSearchFinish = isSearchFinish;
    }

    @Bindable
    public boolean getIsSearching() {
        return isSearching;
    }

    public void setSearching(boolean searching) {
        isSearching = searching;
        notifyPropertyChanged(BR.isSearching);
    }

    @Bindable
    public boolean getIsSearchFinish() {
        return isSearchFinish;
    }

    public void setSearchFinish(boolean searchFinish) {
        isSearchFinish = searchFinish;
        notifyPropertyChanged(BR.isSearchFinish);
    }

    @Bindable
    public int getIsLoadingViewVisibility() {
        // The field is overwritten on every read; only isSearching decides the result.
        LoadingViewVisibility =  isSearching ? View.VISIBLE : View.GONE;
        return LoadingViewVisibility;
    }
    /**
     * Takes no value: it only raises the id, and the getter recomputes visibility from
     * isSearching.
     */
    public void setLoadingViewVisibility() {
        notifyPropertyChanged(BR.isLoadingViewVisibility);
    }
    @Bindable
    public int getIsRecyclerViewVisibility() {
        // Recomputed from isSearchFinish on each read, so the stored field matters only as the
        // last result.
        RecyclerViewVisibility = isSearchFinish ? View.VISIBLE : View.GONE;
        return RecyclerViewVisibility;
    }
    public void setRecyclerViewVisibility() {
        notifyPropertyChanged(BR.isRecyclerViewVisibility);
    }
}
