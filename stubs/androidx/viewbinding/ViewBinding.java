/*
 * Stand-in for the ViewBinding interface of androidx.databinding:viewbinding, which no registry
 * here serves: the generated bindings in devicetrace/databinding implement it.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
