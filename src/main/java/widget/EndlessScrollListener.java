package widget;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the last row comes into view. isLoading stays true until the owner
 * has posted the page; a page that adds no rows ends the paging until reset().
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public boolean isLoading = false;
    private int loadedCount = 0;
    private final LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int totalItemCount, int lastVisibleItem);

    /**
     * The view type of a loading row at the end of the list, which is not counted; -1 for none.
     */
    public abstract int getLoadingViewType(int position);

    public void reset() {
        isLoading = false;
        loadedCount = 0;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (total > 0 && recyclerView.getAdapter().getItemViewType(total - 1) == getLoadingViewType(total - 1)) {
            total--;
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (!isLoading && dy > 0 && total > loadedCount && lastVisible >= total - 1) {
            loadedCount = total;
            isLoading = true;
            onLoadMore(total, lastVisible);
        }
    }
}
