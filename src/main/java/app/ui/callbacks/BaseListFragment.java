/*
 * Base for list screens that show a RecyclerView with swipe-to-refresh and an optional progress
 * bar. onCreateView builds the list from the subclass's layout and adapter. onStart registers the
 * fragment in DataManager's refreshListeners and onStop removes it, so state-change callbacks
 * reach it only while it is started. onStateChanged swaps in a fresh adapter or refreshes the
 * current one, and a swipe calls the subclass's loadData.
 */
package app.ui.callbacks;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.R;

import app.data.DataManager;
import app.tracking2.BottomSpaceDecoration;

/**
 * Base class for common list operations
 */
public abstract class BaseListFragment extends BaseFragment
    implements DataManager.StateListener,
    SwipeRefreshLayout.OnRefreshListener {
  public ProgressBar progressBar;
  public RecyclerView recyclerView;
  public SwipeRefreshLayout swipeRefresh;

  public abstract RecyclerView.Adapter createAdapter(final Context context);

  @Override
  public void onStateChanged(boolean resetList) {
    // A new adapter is built when a reset is requested or none is attached yet; otherwise the
    // existing adapter rebinds all rows.
    if (resetList || recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(createAdapter(getContext()));
    } else {
      recyclerView.getAdapter().notifyDataSetChanged();
    }
    setLoading(false);
  }

  public abstract Bundle getAddItemArgs();

  public abstract void loadData();

  @Override
  public void onRefresh() {
    loadData();
  }

  /**
   * Showing affects only the progress bar, which may be absent; hiding also stops the swipe
   * spinner.
   */
  public void setLoading(final boolean visible) {
    if (progressBar != null) {
      progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    if (!visible) {
      swipeRefresh.setRefreshing(false);
    }
  }

  public abstract int getLayoutId();

  public void onViewReady(final View content) {
  }

  @Override
  public final View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // The layout from getLayoutId must contain items_list and items_refresh, which are used
    // without null checks; progress_view may be missing.
    View view = inflater.inflate(getLayoutId(), container, false);

    progressBar = view.findViewById(R.id.progress_view);

    recyclerView = view.findViewById(R.id.items_list);
    swipeRefresh = view.findViewById(R.id.items_refresh);
    swipeRefresh.setOnRefreshListener(this);

    BottomSpaceDecoration paddingDecoration =
        new BottomSpaceDecoration((int) getResources().getDimension(R.dimen.list_padding_bottom));
    recyclerView.addItemDecoration(paddingDecoration);

    recyclerView.setHasFixedSize(true);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(createAdapter(inflater.getContext()));
    // onViewReady runs after the list is fully set up and before addItemArgs is published to the
    // activity.
    onViewReady(view);

    // The add button's arguments are replaced each time this view is created.
    if (getActivity() != null) {
      ((MainActivity) getActivity()).addItemArgs = getAddItemArgs();
    }

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    if (recyclerView.getAdapter() != null) {
      recyclerView.getAdapter().notifyDataSetChanged();
    }

    DataManager dataManager = DataManager.getInstance();
    // The contains check keeps the fragment from appearing twice in refreshListeners.
    if (!dataManager.refreshListeners.contains(this)) {
      dataManager.refreshListeners.add(this);
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    DataManager.getInstance().refreshListeners.remove(this);
  }
}
