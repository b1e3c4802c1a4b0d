/*
 * Binds the main activity layout to typed fields: inflate loads the layout and hands the root to
 * bind, which looks up each required child by id and builds the binding, or throws naming the
 * first child that is absent. Callers use getRoot as the content view and the button and container
 * fields to wire behaviour.
 */
package com.galnolix.devicetrace.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnolix.devicetrace.R;

public final class ActivityMainBinding implements ViewBinding {
    public final AppCompatButton btnCollect;
    public final AppCompatButton btnCollectAndExtra;
    public final AppCompatButton btnExtra;
    public final LinearLayout llHasLogin;
    public final ConstraintLayout main;
    /**
     * The layout's top-level view; the public field main refers to this same object because bind
     * casts the root for both.
     */
    private final ConstraintLayout rootView;

    private ActivityMainBinding(ConstraintLayout rootView, AppCompatButton btnCollect, AppCompatButton btnCollectAndExtra, AppCompatButton btnExtra, LinearLayout llHasLogin, ConstraintLayout main) {
        this.rootView = rootView;
        this.btnCollect = btnCollect;
        this.btnCollectAndExtra = btnCollectAndExtra;
        this.btnExtra = btnExtra;
        this.llHasLogin = llHasLogin;
        this.main = main;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater gets false so the root takes layout params from parent without being attached;
     * attaching happens afterwards through addView, so parent must be non-null whenever
     * attachToParent is true.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id is reassigned before each lookup, so when a lookup returns null the nested checks exit
     * with id still holding that view's id; for example, a missing btn_extra puts its resource
     * name in the exception message. The root itself must be a ConstraintLayout or the cast fails.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id = R.id.btn_collect;
        AppCompatButton btnCollect = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
        if (btnCollect != null) {
            id = R.id.btn_collect_and_extra;
            AppCompatButton btnCollectAndExtra = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
            if (btnCollectAndExtra != null) {
                id = R.id.btn_extra;
                AppCompatButton btnExtra = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
                if (btnExtra != null) {
                    id = R.id.ll_has_login;
                    LinearLayout llHasLogin = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (llHasLogin != null) {
                        ConstraintLayout main = (ConstraintLayout) rootView;
                        return new ActivityMainBinding((ConstraintLayout) rootView, btnCollect, btnCollectAndExtra, btnExtra, llHasLogin, main);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
