/*
 * RecyclerView scroll listener that requests the next page when the user scrolls down to the end,
 * and shows a loading view until stopLoading is called.
 */
package profes.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Starts as true, so no page is requested until the first call to stopLoading.
     */
    private boolean loading = true;
    private View loadingView;
    private LoadMoreListener listener;
    public static String TAG = EndlessScrollListener.class.getSimpleName();

    public EndlessScrollListener(View loadingView, LoadMoreListener listener) {
        this.loadingView = loadingView;
        this.listener = listener;
    }

    public void stopLoading() {
        loadingView.setVisibility(View.GONE);
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Fires at most once per load: loading stays true until stopLoading is called, and only
        // downward scrolls that cannot go further down count.
        if (!loading && dy > 0 && !recyclerView.canScrollVertically(130)) {
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);
            loading = true;
            listener.onLoadMore();
        }
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}
