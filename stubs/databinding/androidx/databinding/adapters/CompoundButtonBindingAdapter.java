/*
 * Stand-in for the androidx.databinding adapters (databinding-adapters), which no registry reachable
 * here serves: sets a CompoundButton's checked state where it changed.
 */
package androidx.databinding.adapters;

import android.widget.CompoundButton;

public class CompoundButtonBindingAdapter {

    public static void setChecked(CompoundButton view, boolean checked) {
        if (view.isChecked() != checked) {
            view.setChecked(checked);
        }
    }
}
