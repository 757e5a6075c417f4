/*
 * Shows a kid's photo albums grouped into sections in a two-column grid, loaded through
 * MemoriesManager with the kid id and cc from the arguments. If the device is offline when the
 * view is created, only the no-connection panel is shown and nothing else is set up. The fragment
 * acts as both the data source and the listener of HeadersAdapter, so every count, header and row
 * it binds comes from the manager's sections and albums. The manager reports back through
 * onMemoriesLoaded, which updates the views on the UI thread. Pull to refresh retries only after a
 * failed load.
 */
package profes.directory;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Picasso;

import org.zakariya.stickyheaders.SectioningAdapter;

import pencil.memories.MemoriesManager;

import profes.model.MemoriesAlbum;
import profes.tools.Constants;
import profes.util.Connectivity;
import profes.util.HeadersAdapter;
import profes.util.adapters.AdapterListener;
import profes.util.adapters.DataSourceListener;

public class PhotosFragment extends Fragment implements MemoriesManager.MemoriesListener, DataSourceListener, AdapterListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "PhotosFragment";

    private ProgressBar loading;
    private RecyclerView recycler;

    private Toolbar toolbar;

    /**
     * Computed once in onCreateView and read by each AlbumRow constructor to size its photo.
     */
    private int windowHeight, windowWidth, cardWidth, cardHeight;

    private HeadersAdapter adapter;

    private SwipeRefreshLayout swipe; //pull to refresh component

    /**
     * Holds the albums by section. Every count and bind callback below reads from it.
     */
    private MemoriesManager manager;

    private TextView emptyStateMessage;
    private ImageView emptyStateImage;
    private View emptyState;

    /**
     * Passed on to MemoriesManager and, when an album is opened, to MemoriesActivity.
     */
    String kidId, kidCC;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_albums, container, false);

        final Bundle bundle = getArguments();
        kidId = bundle.getString("id");
        kidCC = bundle.getString("cc");
        final String title = bundle.getString("title");
        Log.i(TAG, "Title: " + title);

        // Offline at creation, only the no-connection panel is shown. The fields below then stay
        // unset and no load is started.
        if (Connectivity.checkConnectivity(getContext())) {
            view.findViewById(R.id.noconectionrl).setVisibility(View.GONE);
            view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            view.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            windowHeight = displayMetrics.heightPixels;
            windowWidth = displayMetrics.widthPixels;
            // The card is a little under half the screen width, and its height is three quarters
            // of that width. For example, a width of 1080 gives (int)(1080 / 2.125) = 508 and a
            // height of (int)(508 * 0.75) = 381.
            cardWidth = (int) (windowWidth / 2.125);
            cardHeight = (int) (cardWidth * 0.75);

            manager = new MemoriesManager(getContext(), this, kidId, kidCC);

            loading = (ProgressBar) view.findViewById(R.id.loading);
            recycler = (RecyclerView) view.findViewById(R.id.recycler_view);

            emptyState = view.findViewById(R.id.emptyState);
            emptyStateImage = (ImageView) view.findViewById(R.id.emptyStateImage);
            emptyStateMessage = (TextView) view.findViewById(R.id.emptyStateMessage);

            swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
            swipe.setOnRefreshListener(this);
            swipe.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.blue_4kidz));
            swipe.setColorSchemeResources(com.soldaro.pencillib.R.color.white);

            recycler = (RecyclerView) view.findViewById(R.id.recycler_view);
            // This local shadows the manager field, which is why the load below goes through
            // this.manager.
            GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View type 0 takes both grid columns and type 1 takes one, so two type-1
                    // cells sit side by side under a full-width type-0 cell.
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return 2;
                        case 1:
                            return 1;
                        default:
                            return -1;

                    }
                }
            });

            recycler.setLayoutManager(manager);
            adapter = new HeadersAdapter(this, this);
            recycler.setAdapter(adapter);

            // The spinner stays on and the empty state stays hidden until onMemoriesLoaded
            // reports.
            loading.setIndeterminate(true);
            loading.setVisibility(View.VISIBLE);
            emptyState.setVisibility(View.GONE);
            this.manager.loadAlbums();

        } else {
            view.findViewById(R.id.noconectionrl).setVisibility(View.VISIBLE);
            view.findViewById(R.id.loading).setVisibility(View.GONE);
            view.findViewById(R.id.recycler_view).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public int countSections() {
        return manager.countYears();
    }

    @Override
    public int countItemsInSection(int section) {
        return manager.countAlbumsAtSection(section);
    }

    @Override
    public void onBindHeader(RecyclerView.ViewHolder header, int section) {
        ((YearHeaderRow) header).title.setText(manager.getNameForCollectionAtSection(section));
    }

    @Override
    public void onBindRow(RecyclerView.ViewHolder row, int section, int index) {
        ((AlbumRow) row).bind(manager.getAlbumCollection(section, index));
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeader() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_title_header_simple, null);
        return new YearHeaderRow(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateRow() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_memories_album, null);
        return new AlbumRow(view);
    }

    @Override
    public void onMemoriesLoaded(int status, final boolean succeed, final int albumsCount, final int addedAlbumsCount) {
        // Returns when the fragment is no longer attached, since the UI work below needs the
        // activity.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The views are changed only on the UI thread, whatever thread the manager reports from.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both the pull-to-refresh spinner and the first-load progress bar are stopped on
                // every outcome.
                swipe.setRefreshing(false);
                loading.setIndeterminate(false);
                loading.setVisibility(View.GONE);

                // On success: no albums at all shows the empty memories box, albums with none
                // newly added only shows a toast, and new albums refresh the adapter. On failure:
                // with nothing loaded the connection empty state appears, and with albums already
                // loaded they stay on screen.
                if (succeed) {
                    if (albumsCount == 0) {
                        setEmptyBox(true, R.drawable.emptystate_memories, R.string.no_more_photos);

                    } else {
                        if (addedAlbumsCount == 0) {
                            setEmptyBox(false, 0, 0);
                            Toast.makeText(getContext(), R.string.no_more_photos, Toast.LENGTH_SHORT).show();

                        } else {
                            setEmptyBox(false, 0, 0);
                            adapter.notifyChanges();

                        }
                    }
                } else {
                    if (albumsCount == 0) {
                        Toast.makeText(getContext(), R.string.no_connection_short, Toast.LENGTH_SHORT).show();
                        setEmptyBox(true, R.drawable.emptystate_connection, R.string.no_connection);

                    } else {
                        setEmptyBox(false, 0, 0);
                    }
                }
            }
        });
    }

    /**
     * The drawable and message are used only when show is true, so callers pass 0 to hide the box.
     * Any exception while updating these views is ignored.
     */
    private void setEmptyBox(final boolean show, final int drawable, final int emptyMessageCode) {
        try {
            emptyState.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                if (emptyState != null) {
                    emptyStateImage.setImageResource(drawable);
                    emptyStateMessage.setText(emptyMessageCode);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRefresh() {
        // Reloads only when no load is running and the last one failed. Otherwise it just stops
        // the spinner, so a successful list is not fetched again.
        if (manager.isLoading() || !manager.hasFailed()) {
            swipe.setRefreshing(false);
            return;
        }

        manager.loadAlbums();
    }

    /**
     * Grid cell for one album. Its photo is sized to the fragment's cardWidth by cardHeight.
     */
    public class AlbumRow extends SectioningAdapter.ItemViewHolder implements View.OnClickListener {

        private TextView month, count;
        private ImageView photo;

        private MemoriesAlbum album;
        private String monthName;

        public AlbumRow(View itemView) {
            super(itemView);

            month = (TextView) itemView.findViewById(R.id.month);
            count = (TextView) itemView.findViewById(R.id.count);
            photo = (ImageView) itemView.findViewById(R.id.photo);

            final ViewGroup.LayoutParams layoutParams = photo.getLayoutParams();

            layoutParams.width = cardWidth;
            layoutParams.height = cardHeight;

            photo.setLayoutParams(layoutParams);

            itemView.setOnClickListener(this);
        }

        public void bind(MemoriesAlbum album) {
            // The cover is reloaded only for a new holder or a different cover, so rebinding a
            // recycled row with the same cover skips the Picasso request.
            boolean shouldUpdatePicture = this.album == null || !this.album.cover.equals(album.cover);
            this.album = album;

            count.setText("" + album.count);

            try {
                // An index outside Constants.MONTHS, or any other error here, leaves an empty
                // month label.
                monthName = Constants.MONTHS[album.month];

            } catch (Exception e) {
                e.printStackTrace();
                monthName = "";

            }

            month.setText(monthName);

            if (shouldUpdatePicture) {
                try {
                    Picasso.with(getContext()).load(album.cover).into(photo);
                } catch (Exception e) {
                    // If Picasso throws while starting the load, the placeholder is shown instead.
                    photo.setImageResource(R.drawable.placeholder);

                }
            }
        }

        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick() -> (" + album.id + ") " + monthName + " de " + album.year);
            // Opens the tapped album with the same kid id and cc the fragment was given.
            startActivity(MemoriesActivity.init(getContext(), album, kidId, kidCC));

        }
    }

    public class YearHeaderRow extends SectioningAdapter.HeaderViewHolder {

        /**
         * The header's whole item view, kept for callers.
         */
        public View background;
        public TextView title;

        public YearHeaderRow(View itemView) {
            super(itemView);
            this.background = itemView;

            title = (TextView) itemView.findViewById(butterknife.R.id.title);
        }
    }

}
