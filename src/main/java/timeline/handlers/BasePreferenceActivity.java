/*
 * PreferenceActivity that forwards menu, title, content-view and lifecycle calls to a lazily
 * created AppCompatDelegate, so the screen uses AppCompat views and decor. It also tracks at most
 * one dialog, which it dismisses on pause or when a new one replaces it. The view factory has to
 * be installed before super.onCreate, which is why onCreate calls the delegate first.
 */
package timeline.handlers;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class BasePreferenceActivity extends PreferenceActivity {
    public AppCompatDelegate delegate;
    /**
     * Null whenever no dialog is tracked; dismissDialog resets it to null.
     */
    public Dialog dialog = null;

    public final void dismissDialog() {
        Dialog currentDialog = this.dialog;
        if (currentDialog != null) {
            // Only a dialog that is showing is dismissed, but the reference is dropped either way.
            if (currentDialog.isShowing()) {
                this.dialog.dismiss();
            }
            this.dialog = null;
        }
    }

    public final AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            // Created on the first call, so any forwarding method still gets a delegate, even one
            // called before onCreate.
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public final void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Must run before super.onCreate inflates any view, or AppCompat cannot substitute its
        // widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onPause() {
        // Closes a tracked dialog so it stays in place only while the activity is in the
        // foreground.
        dismissDialog();
        super.onPause();
    }

    @Override
    public final void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().onPostCreate(bundle);
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public final void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public final void onTitleChanged(CharSequence charSequence, int color) {
        super.onTitleChanged(charSequence, color);
        // The title is passed on to the delegate so the AppCompat bar shows it.
        getDelegate().setTitle(charSequence);
    }

    @Override
    public final void setContentView(int layoutResId) {
        // Content goes through the delegate so it is placed inside the AppCompat decor rather than
        // the platform's.
        getDelegate().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public final void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }

    public final void setDialog(AlertDialog alertDialog) {
        // Any previous dialog is dismissed first, so only one is tracked; the new dialog is stored
        // but not shown here.
        if (this.dialog != null) {
            dismissDialog();
        }
        this.dialog = alertDialog;
    }
}
