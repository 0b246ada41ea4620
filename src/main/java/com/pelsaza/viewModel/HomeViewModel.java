/*
 * Supplies memory figures and editable text to a data-bound home screen. The constructor calls
 * Init once, which reads available and total memory from DataManager, formats both with FileSize,
 * and derives used memory as their difference. The formatted strings are computed only there, so
 * later calls to setTotalMemory or setUsedMemory leave them unchanged.
 */
package com.pelsaza.viewModel;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.pelsaza.data.DataManager;
import com.pelsaza.data.FileSize;

public class HomeViewModel extends BaseObservable {
    private  Context context;
    private String text;
    private String cleanMemory;
    private String totalMemoryStr;
    private String availableMemoryStr;
    private long usedMemory;
    private long totalMemory;
    public HomeViewModel(Context context) {
        this.context = context;
        Init();
    }
    private void Init(){
        long avail = DataManager.getAvailMemory(context);
        availableMemoryStr = FileSize.FormatFileSize(avail);

        totalMemory= DataManager.getTotalMemory(context);
        totalMemoryStr = FileSize.FormatFileSize(totalMemory);

        // Example: a total of 4,000,000,000 and 1,500,000,000 available give 2,500,000,000 used,
        // in whatever unit DataManager returns.
        usedMemory = (totalMemory - avail);
    }
    @Bindable
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        notifyPropertyChanged(com.pelsaza.BR.text);
    }

    @Bindable
    public String getCleanMemory() {
        return cleanMemory;
    }

    public void setCleanMemory(String cleanMemory) {
        this.cleanMemory = cleanMemory;
        notifyPropertyChanged(com.pelsaza.BR.cleanMemory);
    }
    @Bindable
    public long getUsedMemory() {
        return usedMemory;
    }

    public void setUsedMemory(long usedMemory) {
        this.usedMemory = usedMemory;
        notifyPropertyChanged(com.pelsaza.BR.usedMemory);
    }
    @Bindable
    public long getTotalMemory() {
        return totalMemory;
    }

    /**
     * The Integer argument is unboxed and widened to long; a null value throws
     * NullPointerException, and an Integer cannot carry totals above Integer.MAX_VALUE.
     */
    public void setTotalMemory(Integer totalMemory) {
        this.totalMemory = totalMemory;
        notifyPropertyChanged(com.pelsaza.BR.totalMemory);
    }
    @Bindable
    public String getAvailableMemoryStr() {
        return availableMemoryStr;
    }

    public void setAvailableMemoryStr(String availableMemoryStr) {
        this.availableMemoryStr = availableMemoryStr;
        notifyPropertyChanged(com.pelsaza.BR.availableMemoryStr);
    }

    public String getTotalMemoryStr() {
        return totalMemoryStr;
    }

    /**
     * Each call builds a new listener whose click only writes an info log entry.
     */
    public View.OnClickListener onClickTest() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("==========","hello");
            }
        };
    }
}
