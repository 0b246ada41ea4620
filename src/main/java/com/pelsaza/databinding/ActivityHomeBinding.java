/*
 * Binds the activity_home layout to a HomeViewModel through Android data binding. The static
 * inflate and bind methods either inflate R.layout.activity_home or attach to an already inflated
 * root. Both routes end in a subclass instance whose constructor receives every view of the layout
 * and stores it in a public final field. The model is held in the bindable mViewModel field.
 * setViewModel is abstract so the subclass can register for the model's changes and schedule a
 * rebind, while getViewModel only reads the field.
 */
package com.pelsaza.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelsaza.R;
import com.pelsaza.ui.viewGroup.RoundProgressBar;
import com.pelsaza.viewModel.HomeViewModel;
import com.zhy.android.percent.support.PercentLinearLayout;
import com.zhy.android.percent.support.PercentRelativeLayout;

@SuppressWarnings("unchecked")
public abstract class ActivityHomeBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton QRScan;

  @NonNull
  public final ImageButton about;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final ImageButton appManager;

  @NonNull
  public final PercentRelativeLayout appManagerView;

  @NonNull
  public final TextView appName;

  @NonNull
  public final TextView availableMemory;

  @NonNull
  public final RoundProgressBar cleanMemory;

  @NonNull
  public final TextView cleanedMemory;

  @NonNull
  public final ImageButton exit;

  @NonNull
  public final ImageButton fileManager;

  @NonNull
  public final PercentRelativeLayout fileManagerView;

  @NonNull
  public final PercentRelativeLayout functionModule;

  @NonNull
  public final PercentLinearLayout memory;

  @NonNull
  public final PercentLinearLayout memoryCleanedDetail;

  @NonNull
  public final PercentLinearLayout memoryDetails;

  @NonNull
  public final ImageButton setting;

  @NonNull
  public final PercentRelativeLayout top;

  @NonNull
  public final TextView totalMemory;

  @NonNull
  public final ImageButton wifiConnection;

  @NonNull
  public final PercentRelativeLayout wifiManagerView;

  /**
   * Null until setViewModel runs. The subclass writes this field and reads it when it copies model
   * values into views, so code outside should change it only through setViewModel.
   */
  @Bindable
  protected HomeViewModel mViewModel;

  /**
   * _localFieldCount is the number of observable objects the binding tracks by slot; the subclass
   * passes 1, for the view model. The views arrive already found and cast by the subclass, in the
   * order of these parameters.
   */
  protected ActivityHomeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton QRScan, ImageButton about, ImageView appIcon, ImageButton appManager,
      PercentRelativeLayout appManagerView, TextView appName, TextView availableMemory,
      RoundProgressBar cleanMemory, TextView cleanedMemory, ImageButton exit,
      ImageButton fileManager, PercentRelativeLayout fileManagerView,
      PercentRelativeLayout functionModule, PercentLinearLayout memory,
      PercentLinearLayout memoryCleanedDetail, PercentLinearLayout memoryDetails,
      ImageButton setting, PercentRelativeLayout top, TextView totalMemory,
      ImageButton wifiConnection, PercentRelativeLayout wifiManagerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.QRScan = QRScan;
    this.about = about;
    this.appIcon = appIcon;
    this.appManager = appManager;
    this.appManagerView = appManagerView;
    this.appName = appName;
    this.availableMemory = availableMemory;
    this.cleanMemory = cleanMemory;
    this.cleanedMemory = cleanedMemory;
    this.exit = exit;
    this.fileManager = fileManager;
    this.fileManagerView = fileManagerView;
    this.functionModule = functionModule;
    this.memory = memory;
    this.memoryCleanedDetail = memoryCleanedDetail;
    this.memoryDetails = memoryDetails;
    this.setting = setting;
    this.top = top;
    this.totalMemory = totalMemory;
    this.wifiConnection = wifiConnection;
    this.wifiManagerView = wifiManagerView;
  }

  /**
   * The implementation moves its change listener to the new model, stores it, marks the model bit
   * dirty and requests a rebind. A null model clears the bound text at the next pass.
   */
  public abstract void setViewModel(@Nullable HomeViewModel viewModel);

  @Nullable
  public HomeViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Uses the default binding component from DataBindingUtil, which may be null. With attachToRoot
   * false, root only supplies layout parameters for the inflated view.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityHomeBinding>inflateInternal(inflater, R.layout.activity_home, root, attachToRoot, component);
  }

  /**
   * Inflates with a null parent and attachToRoot false, so the caller must add getRoot() to a view
   * hierarchy itself, for example through setContentView.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityHomeBinding>inflateInternal(inflater, R.layout.activity_home, null, false, component);
  }

  /**
   * Expects view to be the root of an inflated activity_home layout. The layout id selects the
   * matching binding, and the result is cast to this type.
   */
  public static ActivityHomeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityHomeBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityHomeBinding)bind(component, view, R.layout.activity_home);
  }
}
