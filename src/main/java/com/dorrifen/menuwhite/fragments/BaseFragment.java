package com.dorrifen.menuwhite.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.dorrifen.menuwhite.callbacks.AnalyticsCallback;
import com.dorrifen.menuwhite.callbacks.CrashlyticsLogCallback;
import com.dorrifen.menuwhite.coordinators.AuthCoordinator;
import com.dorrifen.menuwhite.coordinators.Coordinator;
import com.dorrifen.menuwhite.coordinators.VerifyCoordinator;
import com.dorrifen.sdk.modules.MenuCoreModule;
import com.dorrifen.sdk.resources.StringResourceManager;

/**
 * Base of the screens: the core module, strings by key, and the host activity's coordinators and
 * callbacks (the host implements them).
 */
public abstract class BaseFragment extends Fragment {
    private CharSequence titleBeforeProcessing;

    protected MenuCoreModule getCoreModule() {
        return MenuCoreModule.get();
    }

    protected StringResourceManager getStringResources() {
        return StringResourceManager.get();
    }

    protected String getString(String key) {
        return getStringResources().getString(key);
    }

    protected Coordinator getActiveCoordinator() {
        return (Coordinator) requireActivity();
    }

    protected VerifyCoordinator getVerifyCoordinator() {
        return (VerifyCoordinator) requireActivity();
    }

    protected AuthCoordinator getAuthCoordinator() {
        return (AuthCoordinator) requireActivity();
    }

    protected AnalyticsCallback getAnalyticsCallback() {
        return (AnalyticsCallback) requireActivity();
    }

    protected CrashlyticsLogCallback getCrashlyticsLogCallback() {
        return (CrashlyticsLogCallback) requireActivity();
    }

    /**
     * The screen's name for analytics, 0 for none.
     */
    @StringRes
    protected int getScreenName() {
        return 0;
    }

    /**
     * Back pressed in the host; true when the screen handled it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * While [process] runs, [views] are disabled and [processingView] shows [message]; afterwards
     * its own text comes back.
     */
    protected void setProcessingBackground(TextView processingView, boolean process, String message, View[] views) {
        for (View view : views) {
            view.setEnabled(!process);
        }
        if (process) {
            titleBeforeProcessing = processingView.getText();
            processingView.setText(message);
        } else if (titleBeforeProcessing != null) {
            processingView.setText(titleBeforeProcessing);
            titleBeforeProcessing = null;
        }
    }
}
