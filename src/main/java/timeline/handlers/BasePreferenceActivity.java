package timeline.handlers;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Preference activity that routes menu, content view and lifecycle calls through one lazily
 * created delegate.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {
    public f.m_2 delegate;
    public Dialog dialog = null;

    /**
     * The reference is cleared even when the dialog is no longer showing, so later calls do
     * nothing.
     */
    public final void dismissDialog() {
        Dialog currentDialog = this.dialog;
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                this.dialog.dismiss();
            }
            this.dialog = null;
        }
    }

    /**
     * Created on first use and then cached. Every override below goes through this same instance.
     */
    public final f.l_2 getDelegate() {
        if (this.delegate == null) {
            p.d_2<WeakReference<f.l_2>> delegates = f.l_2.q;
            this.delegate = new f.m_2(this, null, null, this);
        }
        return this.delegate;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        return getDelegate().g();
    }

    @Override
    public final void invalidateOptionsMenu() {
        getDelegate().j();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().k(configuration);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The delegate is set up before super.onCreate runs.
        getDelegate().i();
        getDelegate().l();
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delegate is torn down only after the platform's own destroy.
        getDelegate().m();
    }

    @Override
    public void onPause() {
        // Any tracked dialog is closed before the activity pauses.
        dismissDialog();
        super.onPause();
    }

    @Override
    public final void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        ((f.m_2) getDelegate()).G();
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        getDelegate().n();
    }

    @Override
    public final void onStop() {
        super.onStop();
        getDelegate().p();
    }

    @Override
    public final void onTitleChanged(CharSequence charSequence, int color) {
        super.onTitleChanged(charSequence, color);
        getDelegate().x(charSequence);
    }

    @Override
    public final void setContentView(int layoutResId) {
        // Content goes through the delegate only. super.setContentView is never called.
        getDelegate().s(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().t(view);
    }

    @Override
    public final void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().c(view, layoutParams);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().u(view, layoutParams);
    }

    /**
     * Only one dialog is tracked: an existing one is dismissed before the new one replaces it.
     */
    public final void setDialog(androidx.appcompat.app.b_2 alertDialog) {
        if (this.dialog != null) {
            dismissDialog();
        }
        this.dialog = alertDialog;
    }
}
