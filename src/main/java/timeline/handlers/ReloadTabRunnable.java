/*
 * Runnable that tells the tab's adapter its data changed, then calls the fragment's reload.
 */
package timeline.handlers;

public final class ReloadTabRunnable implements Runnable {
    public final AppTabFragment fragment;

    public ReloadTabRunnable(AppTabFragment appTabFragment) {
        this.fragment = appTabFragment;
    }

    public final void run() {
        this.fragment.adapter.notifyDataSetChanged();
        this.fragment.reload();
    }
}
