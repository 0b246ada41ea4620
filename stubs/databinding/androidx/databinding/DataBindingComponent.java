/*
 * Stand-in for the androidx.databinding runtime's DataBindingComponent, which no registry reachable
 * here serves. This app's layouts use no instance binding adapters, so it has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
