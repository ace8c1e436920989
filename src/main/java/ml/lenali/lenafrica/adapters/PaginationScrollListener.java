/*
 * Scroll listener that asks a subclass for the next page when the list reaches its end. On each
 * scroll event it compares the visible window of the LinearLayoutManager with the item count and
 * calls loadMoreItems unless a load is running or the last page was reached.
 */
package ml.lenali.lenafrica.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {

    LinearLayoutManager layoutManager;

    public PaginationScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        // loadMoreItems fires on every scroll event that meets the test, so isLoading must turn
        // true inside it to avoid repeated requests.
        if (!isLoading() && !isLastPage()) {
            // Example: 10 rows visible starting at position 40 of 50 items gives 10 + 40 = 50 >=
            // 50, so a page loads; the position check skips an empty list, where the first visible
            // position is -1.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                    && firstVisibleItemPosition >= 0) {
                loadMoreItems();
            }
        }
    }

    protected abstract void loadMoreItems();

    public abstract int getTotalPageCount();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();
}
