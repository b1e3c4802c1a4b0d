/*
 * Binds the loading dialog layout: inflate loads it, and bind finds the progress bar and two text
 * views by id, then returns a binding whose root is the layout's LinearLayout, or throws naming
 * the first absent child.
 */
package com.galnolix.devicetrace.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galnolix.devicetrace.R;

public final class DialogLoadingBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ProgressBar progressBar;
    public final TextView tvLoadingDetail;
    public final TextView tvLoadingMessage;

    private DialogLoadingBinding(LinearLayout rootView, ProgressBar progressBar, TextView tvLoadingDetail, TextView tvLoadingMessage) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.tvLoadingDetail = tvLoadingDetail;
        this.tvLoadingMessage = tvLoadingMessage;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static DialogLoadingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated with false so it takes parent's layout params, then added by hand; a
     * null parent with attachToParent true fails at addView.
     */
    public static DialogLoadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_loading, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Views are checked in the order progress bar, detail text, message text; id always holds the
     * id last looked up, so if tv_loading_detail is missing the NullPointerException names it and
     * tv_loading_message is never searched. The root itself must be a LinearLayout.
     */
    public static DialogLoadingBinding bind(View rootView) {
        int id = R.id.progress_bar;
        ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
        if (progressBar != null) {
            id = R.id.tv_loading_detail;
            TextView tvLoadingDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvLoadingDetail != null) {
                id = R.id.tv_loading_message;
                TextView tvLoadingMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (tvLoadingMessage != null) {
                    return new DialogLoadingBinding((LinearLayout) rootView, progressBar, tvLoadingDetail, tvLoadingMessage);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
