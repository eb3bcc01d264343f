/*
 * Shows one tab's free orders in a pull-to-refresh list backed by FreeOrdersAdapter and passes a
 * tapped order's r() to the service. Orders arrive through showOrders, which stops both loading
 * indicators and hands the list to the adapter. A pull or a refresh call turns the indicators on
 * and asks the parent FreeOrdersFragment to request the orders again. The adapter gets the bound
 * service on connect and null on disconnect, which starts or stops its distance lookups.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.FreeOrder;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.widgets.LoadingListView;

public class FreeOrdersListFragment extends FreeOrdersTabFragment implements AdapterView.OnItemClickListener {

    LoadingListView listView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Kept so that orders delivered before onCreate can be given to the adapter created there.
     */
    List orders;
    FreeOrdersAdapter adapter;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        if (adapter != null)
            adapter.setService(service);
    }

    @Override
    protected void onServiceDisconnected() {
        // The adapter is cleared before the base class handles the disconnect, so it reloads
        // without the service and sends no more distance requests.
        if (adapter != null)
            adapter.setService(null);

        super.onServiceDisconnected();
    }

    @Override
    public void showOrders(final List orders) {
        this.orders = orders;

        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);

        if (listView != null)
            listView.setLoading(false);

        if (adapter != null)
            adapter.setOrders(orders);
    }

    /**
     * Acts only inside a FreeOrdersFragment; anywhere else the indicators are left alone and
     * nothing is requested.
     */
    public void refresh() {
        Fragment parent = getParentFragment();

        if (!(parent instanceof FreeOrdersFragment))
            return;
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
        if (listView != null)
            listView.setLoading(true);
        ((FreeOrdersFragment)parent).refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new FreeOrdersAdapter(getContext());
        // Orders may already have arrived through showOrders before the adapter existed.
        if (orders != null)
            adapter.setOrders(orders);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_free_orders_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.freeOrdersLayout);
        // The spinner shows from the start and stays until the first showOrders call turns it off;
        // orders already shown before this view was created leave it off.
        swipeRefresh.setRefreshing(orders == null);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        listView = view.findViewById(R.id.freeOrdersList);
        listView.setEmptyView(view.findViewById(R.id.emptyList));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list counts as a top offset of 0, so pull-to-refresh stays enabled.
                int topRowVerticalPosition =
                        (absListView == null || absListView.getChildCount() == 0) ? 0 : absListView.getChildAt(0).getTop();

                // Обновление свайпом только когда список прокручен в самый верх
                swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView adapter, View child, int position, long id) {
        // The item comes from the adapter rather than the orders field, because the adapter's list
        // is the sorted one that positions refer to.
        FreeOrder order = (FreeOrder)this.adapter.getItem(position);

        // Without a bound service, a tap does nothing.
        if (isServiceBound()) {
            try {
                service.setDriverStatus(order.r());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
