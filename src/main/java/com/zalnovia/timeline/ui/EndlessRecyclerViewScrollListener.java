package com.zalnovia.timeline.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the list is scrolled to its last row. reset() starts counting pages
 * again after the list was reloaded from its first page.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        if (dy > 0 && totalItemCount > previousTotalItemCount
                && layoutManager.findLastVisibleItemPosition() >= totalItemCount - 1) {
            previousTotalItemCount = totalItemCount;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    public void reset() {
        currentPage = 1;
        previousTotalItemCount = 0;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    public abstract int getFooterViewType(int i);
}
