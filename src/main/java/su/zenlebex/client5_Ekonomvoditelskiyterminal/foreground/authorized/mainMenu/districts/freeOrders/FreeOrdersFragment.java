/*
 * Hosts the free-order tabs for one region and asks the bound service for that region's free
 * orders. Once the service is connected, it registers its callbacks and calls refresh, which sends
 * a notification carrying regionId. The list comes back through onFreeOrdersReceived, is posted to
 * the main-thread handler, and setOrders passes it to the pager adapter. With auto-update on, a
 * status event for this region triggers refresh again. A positive update interval adds a timer
 * that refreshes when it finishes; the timer is cancelled in onPause and restarted in onResume.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;
import java.util.Locale;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.App;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.BaseFragment;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.service.RegionsCallback;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.service.SkatLocationCallback;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.service.SkatOrdersCallback;

import p7.PreferenceUtils;
import w7.CountDownTimer;
import y7.AppLogger;

public class FreeOrdersFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreate, defaulting to 0. refresh does nothing while it is null.
     */
    Integer regionId;

    View root;
    TabLayout tabLayout;
    ViewPager2 pager;
    FreeOrdersPagerAdapter pagerAdapter;
    TabLayoutMediator tabLayoutMediator;
    /**
     * The last list received, kept so that a pager adapter created later in onCreateView starts
     * with it.
     */
    List orders;
    FreeOrdersFragment.AutoUpdateTimer autoUpdateTimer;

    boolean autoUpdate = false;

    /**
     * Seconds between timed refreshes. A value of zero, a negative value or an unparsable
     * preference creates no timer.
     */
    int updateIntervalSec = 0;

    /**
     * Callback bodies are posted here so that pager updates and refreshes run on the main looper.
     */
    Handler handler;

    SkatOrdersCallback.OrdersCallbackStub ordersCallback;
    SkatLocationCallback.LocationCallbackStub locationCallback;
    /**
     * Created only when auto-update is on, which is why registering and unregistering it are
     * guarded by null checks.
     */
    RegionsCallback.Stub regionsCallback;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            // These are the stubs built by createCallbacks. refresh follows so that orders are
            // requested as soon as a service is available.
            service.registerOrdersCallback(ordersCallback);
            service.registerLocationCallback(locationCallback);

            if(regionsCallback != null)
                service.registerRegionsCallback(regionsCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        refresh();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (service != null) {
            try {
                service.unregisterOrdersCallback(ordersCallback);
                service.unregisterLocationCallback(locationCallback);

                if(regionsCallback != null)
                    service.unregisterRegionsCallback(regionsCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void createCallbacks() {
        ordersCallback = new SkatOrdersCallback.OrdersCallbackStub() {
            @Override
            public void onFreeOrdersReceived(List freeOrders) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        setOrders(freeOrders);
                    }
                });
            }

            @Override
            public void onOrdersAdded(List c) {
            }

            @Override
            public void onOrdersUpdated(List c) {
            }
        };

        if(autoUpdate) {
            regionsCallback = new RegionsCallback.Stub() {
                @Override
                public void onRegionUpdated(int regionId, int orderId) {

                }

                @Override
                public void onRegionChanged(int oldRegionId, int newRegionId) {

                }

                @Override
                public void onRegionStatus(int regionId, int status) {
                    // Status events for other regions are ignored.
                    if(regionId != FreeOrdersFragment.this.regionId)
                        return;
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            AppLogger.log("FreeOrdersFragment", "freeOrdersAutoUpdate");
                            refresh();
                        }
                    });
                }

                @Override
                public void onRegionsReceived(List c) {

                }

                @Override
                public void onRegionsEmpty() {

                }

                @Override
                public void onRegionSelected(int regionId) {

                }

                @Override
                public void onRegionDetails(int regionId, int total, int free) {

                }
            };
        }
    }

    public void refresh() {
        if (service == null || regionId == null)
            return;

        try {
            // Locale.US keeps the region number in ASCII digits whatever the device locale is.
            service.sendNotification(String.format(Locale.US, "$NFORDS;%d", regionId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The pager adapter does not exist yet if orders arrive before onCreateView; the stored list
     * is passed to it there.
     */
    public void setOrders(List orders) {
        this.orders = orders;
        if (pagerAdapter != null)
            pagerAdapter.setOrders(orders);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // autoUpdate must be read before createCallbacks runs below, because it decides whether
        // regionsCallback is built.
        prefs = App.getPreferences(getContext());
        autoUpdate = PreferenceUtils.getBoolean(prefs, "fo_autoupdate");
        String interval = prefs.getString("foUpdateInterval", "0");
        try {
            // Example: "30" gives 30 seconds, while "abc" gives 0 and so no timer.
            this.updateIntervalSec = interval != null ? Integer.parseInt(interval) : 0;
        } catch(Exception e) {
            this.updateIntervalSec = 0;
        }

        if(this.updateIntervalSec > 0) {
            autoUpdateTimer = new FreeOrdersFragment.AutoUpdateTimer(this.updateIntervalSec, this);
        }

        handler = new Handler(this.requireContext().getMainLooper());
        // getArguments() must be non-null here, so the fragment has to be created with arguments.
        regionId = getArguments().getInt("regionId", 0);

        super.onCreate(savedInstanceState);
        createCallbacks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle args) {
        root = inflater.inflate(R.layout.fragment_free_orders, container, false);

        pager = root.findViewById(R.id.freeOrdersViewPager);
        // Swiping between pages is off, so pages change only through the tabs.
        pager.setUserInputEnabled(false);

        pagerAdapter = new FreeOrdersPagerAdapter(this);
        pagerAdapter.setOrders(orders);
        pager.setAdapter(pagerAdapter);

        tabLayout = root.findViewById(R.id.freeOrdersTabLayout);
        tabLayoutMediator = new TabLayoutMediator(tabLayout, pager,
                pagerAdapter.getTabConfigurationStrategy());
        tabLayoutMediator.attach();

        return root;
    }

    @Override
    public void onPause() {
        // The timer stops while the fragment is paused, so no timed refresh fires in the
        // background.
        if(autoUpdateTimer != null)
            autoUpdateTimer.cancel();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(autoUpdateTimer != null)
            autoUpdateTimer.restart(false);
    }

    public static class AutoUpdateTimer extends CountDownTimer {

        FreeOrdersFragment fragment;

        public AutoUpdateTimer(int seconds, FreeOrdersFragment fragment) {
            // Seconds are converted to milliseconds; for example, 30 gives 30000.
            super(false, seconds* 1000);
            this.fragment = fragment;
        }

        @Override
        public void onFinish() {
            // With no fragment there is nothing to refresh, so the timer cancels itself.
            if(fragment == null) {
                cancel();
                return;
            }

            AppLogger.log("FreeOrdersFragment", "freeOrdersAutoUpdateTimeout");
            fragment.refresh();
        }
    }
}
