/*
 * Runnable that redraws the live tab fragment's list through its adapter and then calls its
 * onListRefreshed hook.
 */
package timeline.handlers;

public final class AppListRefreshTask implements Runnable {
    public final LiveTabFragment fragment;

    public AppListRefreshTask(LiveTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.adapter.notifyDataSetChanged();
        this.fragment.onListRefreshed();
    }
}
