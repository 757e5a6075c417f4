// Stand-in for androidx.databinding:databinding-runtime ViewDataBinding (the only served version
// needs lifecycle 2.6 and Kotlin 2.2, beyond what this build can link): the base of the binding
// classes, holding the inflated layout's root view. The app's layouts bind no variables, so
// unbind() has no listeners to remove; it marks the binding released.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {

    private final View root;
    private boolean unbound;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public void unbind() {
        unbound = true;
    }

    /** True once unbind() was called. */
    protected boolean isUnbound() {
        return unbound;
    }
}
