/*
 * Stand-in for DataBindingUtil of the androidx.databinding runtime, which no registry reachable here
 * serves. This app sets no default binding component.
 */
package androidx.databinding;

public class DataBindingUtil {

    public static DataBindingComponent getDefaultComponent() {
        return null;
    }
}
