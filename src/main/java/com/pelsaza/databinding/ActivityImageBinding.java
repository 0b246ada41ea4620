/*
 * Binds the activity_image layout to an ImageViewModel through Android data binding. The static
 * inflate and bind methods produce a subclass instance whose constructor receives each view of the
 * layout. Those views are stored here as public final fields for callers to read. The model sits
 * in the bindable mViewModel field. setViewModel is abstract so the subclass can register for
 * property changes and schedule a rebind, and getViewModel reads the field back, which is null
 * until a model is set.
 */
package com.pelsaza.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsaza.R;
import com.pelsaza.viewModel.ImageViewModel;
import com.zhy.android.percent.support.PercentLinearLayout;
import com.zhy.android.percent.support.PercentRelativeLayout;

@SuppressWarnings("unchecked")
public abstract class ActivityImageBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton back;

  @NonNull
  public final PercentLinearLayout bottomMenu;

  @NonNull
  public final ImageButton cancel;

  @NonNull
  public final Button cancle;

  @NonNull
  public final PercentLinearLayout copy;

  @NonNull
  public final ImageButton copybutton;

  @NonNull
  public final PercentLinearLayout delete;

  @NonNull
  public final ImageButton deletebutton;

  @NonNull
  public final View devistion;

  @NonNull
  public final RecyclerView folderRecyclerview;

  @NonNull
  public final Button operation;

  @NonNull
  public final PercentLinearLayout operationView;

  @NonNull
  public final RecyclerView recyclerview;

  @NonNull
  public final ImageButton search;

  @NonNull
  public final CheckBox selectAll;

  @NonNull
  public final TextView title;

  @NonNull
  public final PercentRelativeLayout topMenu;

  /**
   * Written through the subclass's setViewModel, which also observes the model. The subclass reads
   * it when it copies the title, visibilities, check state and operation text and color into the
   * views.
   */
  @Bindable
  protected ImageViewModel mViewModel;

  /**
   * Views come in the parameter order the subclass passes them, already cast. cancel (an
   * ImageButton) and cancle (a Button) are distinct views of different types.
   */
  protected ActivityImageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton back, PercentLinearLayout bottomMenu, ImageButton cancel, Button cancle,
      PercentLinearLayout copy, ImageButton copybutton, PercentLinearLayout delete,
      ImageButton deletebutton, View devistion, RecyclerView folderRecyclerview, Button operation,
      PercentLinearLayout operationView, RecyclerView recyclerview, ImageButton search,
      CheckBox selectAll, TextView title, PercentRelativeLayout topMenu) {
    super(_bindingComponent, _root, _localFieldCount);
    this.back = back;
    this.bottomMenu = bottomMenu;
    this.cancel = cancel;
    this.cancle = cancle;
    this.copy = copy;
    this.copybutton = copybutton;
    this.delete = delete;
    this.deletebutton = deletebutton;
    this.devistion = devistion;
    this.folderRecyclerview = folderRecyclerview;
    this.operation = operation;
    this.operationView = operationView;
    this.recyclerview = recyclerview;
    this.search = search;
    this.selectAll = selectAll;
    this.title = title;
    this.topMenu = topMenu;
  }

  public abstract void setViewModel(@Nullable ImageViewModel viewModel);

  @Nullable
  public ImageViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * With attachToRoot false, root only lends layout parameters. The four-argument overload
   * receives the default component from DataBindingUtil.
   */
  @NonNull
  public static ActivityImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityImageBinding>inflateInternal(inflater, R.layout.activity_image, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with a null parent and attachToRoot false, so the caller adds getRoot() to the
   * hierarchy itself.
   */
  @NonNull
  @Deprecated
  public static ActivityImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityImageBinding>inflateInternal(inflater, R.layout.activity_image, null, false, component);
  }

  public static ActivityImageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Expects view to be the root of an inflated activity_image layout. The layout id selects the
   * binding, and the result is cast to this type.
   */
  @Deprecated
  public static ActivityImageBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityImageBinding)bind(component, view, R.layout.activity_image);
  }
}
