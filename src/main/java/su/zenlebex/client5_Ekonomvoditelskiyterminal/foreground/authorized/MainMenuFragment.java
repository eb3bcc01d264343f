/*
 * Drives the main menu grid, dispatching taps by item key to navigation, status changes, the
 * taximeter or the exit flow. A status change calls setBusy on the service, marks the adapter as
 * changing and arms a 15-second timeout. A status event from the service, or onPause, cancels the
 * timeout; if it fires, failure is reported. On each resume the fragment subscribes to five
 * "SkatServiceState" event codes. These update the adapter's status, counters and taximeter flag,
 * or clear history on the service.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.authorized;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavOptions;

import dialogs.BreakDialogFragment;
import dialogs.ExitDialogFragment;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import prefs.PreferenceUtils;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.App;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.event.EventReceiver;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.BaseFragment;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;

import ui.BackPressHandler;
import utils.AppLogger;
import utils.NavOptionsFactory;

public class MainMenuFragment extends BaseFragment
        implements BackPressHandler,
        AdapterView.OnItemClickListener,
        RateChooseDialogFragment.RateChooseListener {

    /**
     * One Toast instance serves every short message here; its text is set before each show.
     */
    Toast exitToast;
    /**
     * Main-looper handler created in onCreate; it holds the pending status timeout.
     */
    Handler handler;
    View rootView;
    MainMenuGridAdapter menuAdapter;

    /**
     * Fires only if no status event arrives within 15 seconds of setStatus. It ends the adapter's
     * changing state and shows the failure text.
     */
    private final Runnable statusTimeoutTask
            = new Runnable() {
        @Override
        public void run() {
            menuAdapter.setChanging(false);
            exitToast.setText(R.string.status_change_failed);
            exitToast.show();
        }
    };

    /**
     * Static so that any BaseFragment can use it. With "exit_no_dialog" set, it returns to start
     * at once; otherwise it hands an ExitDialogFragment tagged "exit" to a transaction on that
     * fragment's child fragment manager.
     */
    public static void showExitDialog(BaseFragment context) {
        if (context.preferences.getBoolean("exit_no_dialog", false)) {
            context.returnToStart();
        } else {
            FragmentManager fm = context.getChildFragmentManager();
            FragmentTransaction transaction = fm.p();
            ExitDialogFragment dialog;
            dialog = ExitDialogFragment.newInstance();
            transaction.e(dialog, "exit");
            transaction.i();
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        showMessagingShowcase();
    }

    /**
     * A RemoteException returns before the adapter is touched, so no timeout is armed. Removing
     * the callback before posting keeps a single pending timeout and restarts the 15 seconds on
     * each call.
     */
    public void setStatus(boolean onBreak) {
        if (!ensureServiceRunning()) return;

        try {
            service.setBusy(onBreak);
        } catch (RemoteException e) {
            AppLogger.error("MainMenuFragment", e);
            return;
        }
        menuAdapter.setChanging(true);
        handler.removeCallbacks(statusTimeoutTask);
        handler.postDelayed(statusTimeoutTask, 15000);
    }

    public void showBreakDialog() {
        // The "break_no_dialog" preference skips BreakDialogFragment and requests the break
        // straight away.
        if (preferences.getBoolean("break_no_dialog", false)) {
            setStatus(true);
        } else {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.p();
            BreakDialogFragment dialog;
            dialog = BreakDialogFragment.newInstance();
            transaction.e(dialog, "break");
            transaction.i();
        }
    }

    protected void showMessagingShowcase() {
        // Called from both onCreateView and onServiceConnected. The guard lets it proceed only
        // once both the view and the binder exist, in whichever order they arrive.
        if (rootView == null || service == null) return;

        final FancyShowCaseView showcaseView = new FancyShowCaseView.Builder(requireActivity())
                .g(getString(R.string.showcase_messaging))
                .b()
                .d(
                        requireActivity()
                                .findViewById(R.id.navigationMenuMessagingButton)
                )
                .e(FocusShape.ROUNDED_RECTANGLE)
                .f("globalMessaging")
                .c(true)
                .a();

        // When the check on the built view is false, the drawer is opened first, and the view's
        // delayed call runs 1000 ms later on the main looper.
        if (!showcaseView.y()) {
            openDrawer();
            Runnable showTask = new Runnable() {
                @Override
                public void run() {
                    showcaseView.D();
                }
            };
            Handler handler = new Handler(requireContext().getMainLooper());
            handler.postDelayed(showTask, 1000);
        }
    }

    public void exitApp() {
        showExitDialog(this);
    }

    /**
     * A RemoteException while starting the taximeter counts as refused. It navigates only
     * when the service reports a current order; otherwise it does nothing more.
     */
    public void selectRate(Rate favorite) {
        if (!ensureServiceRunning()) return;

        boolean started = false;
        try {
            started = service.startTaximeter(favorite.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (!started) {
            Toast.makeText(getContext(), R.string.skat_service_blocked, Toast.LENGTH_LONG).show();
            return;
        }

        Order order = null;
        try {
            order = service.getCurrentOrder();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (order != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("orderId", order.getId());
            // The same NavOptionsFactory options are used on the taxometr menu path, so both
            // routes reach orderFragment the same way.
            NavOptions opts = NavOptionsFactory.create();
            navigateWithOptions(R.id.orderFragment, bundle, opts);
        }
    }

    @Override
    public void onRateChosen(Rate rate) {
        selectRate(rate);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press; the fragment stays and only the hint toast is
        // shown.
        exitToast.setText(R.string.exit_using_button);
        exitToast.show();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
        handler = new Handler(requireContext().getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        menuAdapter = new MainMenuGridAdapter(requireContext());

        GridView menuGrid = rootView.findViewById(R.id.mainMenuGrid);
        menuGrid.setOnItemClickListener(this);
        menuGrid.setAdapter(menuAdapter);

        // Also tried here because a binder inherited in onAttach triggers onServiceConnected
        // during onCreate, before rootView exists.
        showMessagingShowcase();
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        MainMenuGridBaseAdapter.MenuItem item
                = (MainMenuGridBaseAdapter.MenuItem) menuAdapter.getItem(pos);

        AppLogger.debug("MainMenuFragment", "Menu item selected: " + item.key);

        try {
            switch (item.key) {

                case "changestatus":
                    // While the system is busy, no status change is sent. Otherwise the adapter's
                    // onBreak flag picks the direction: on break goes straight back through
                    // setStatus(false), and off break goes through the break dialog or its skip
                    // preference.
                    if (menuAdapter.systemBusy) {
                        exitToast.setText(R.string.status_system_busy_hint);
                        exitToast.show();
                        break;
                    }
                    if (menuAdapter.onBreak) {
                        setStatus(false);
                    } else {
                        showBreakDialog();
                    }
                    break;

                case "reservorders":
                    navigateTo(R.id.action_mainMenuFragment_to_preOrdersFragment);
                    break;

                case "taxometr":
                    if (!ensureServiceRunning()) break;

                    // The service mode decides the target. For example, mode 2 opens
                    // assignedOrdersFragment at page 0, and mode 1 with a current order opens
                    // orderFragment for that id. Mode 1 without an order, or mode 0 or below,
                    // falls through to the rate chooser. RemoteExceptions from these calls reach
                    // the outer catch and are only printed.
                    int serviceMode = service.getMode();
                    if (serviceMode > 1) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("page", 0);
                        NavOptions opts = NavOptionsFactory.create();
                        navigateWithOptions(R.id.assignedOrdersFragment, bundle, opts);
                        break;
                    } else if (serviceMode == 1) {
                        Order order = service.getCurrentOrder();
                        if (order != null) {
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("orderId", order.getId());
                            NavOptions opts = NavOptionsFactory.create();
                            navigateWithOptions(R.id.orderFragment, bundle1, opts);
                            break;
                        }
                    }

                    // With "taxometr_block" enabled, the rate chooser is not opened and a toast is
                    // shown instead.
                    if (PreferenceUtils.isEnabled(App.getPreferences(parent.getContext()), "taxometr_block")) {
                        Toast.makeText(parent.getContext(), R.string.only_order_taximeter_allowed, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    if (!ensureServiceRunning()) break;
                    // The chosen rate comes back through onRateChosen, which runs selectRate.
                    RateChooseDialogFragment.showRateChooser(this, service);
                    break;

                case "messages":
                    navigateTo(R.id.action_mainMenuFragment_to_globalChatChannelFragment);
                    break;

                // Both keys lead to the same cabinet destination.
                case "cabinet":
                case "statistic":
                    navigateTo(R.id.action_mainMenuFragment_to_cabinetFragment);
                    break;

                case "settings":
                    // "sid" is cleared with commit, which writes synchronously, before the
                    // settings screen opens.
                    preferences.edit().putString("sid", "").commit();
                    navigateTo(R.id.action_mainMenuFragment_to_preferencesFragment);
                    break;

                case "regions":
                    navigateTo(R.id.action_mainMenuFragment_to_districtsFragment);
                    break;

                case "exit":
                    exitApp();
                    break;

                case "advanced":
                    navigateTo(R.id.action_mainMenuFragment_to_advancedMenuFragment);
                    break;

                case "ads":
                    navigateTo(R.id.action_mainMenuFragment_to_articlesListFragment);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Once the base pause drops the subscriptions, no status event can cancel the timeout, so
        // it is cancelled here along with the adapter's changing flag.
        handler.removeCallbacks(statusTimeoutTask);
        menuAdapter.setChanging(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribing after super.onResume lets the base restore the binder first, and
        // runOnActivity defers the work to the activity's readiness. Because onPause drops every
        // subscription, all five are made again on each resume.
        runOnActivity(new Runnable() {
            @Override
            public void run() {

                EventReceiver.Listener statusReceiver = new EventReceiver.Listener() {
                    @Override
                    public void onEvent(int resultCode, Bundle data) {
                        // A status event cancels the pending timeout and sets the adapter from the
                        // "isBusy" and "isSystemBusy" flags.
                        handler.removeCallbacks(statusTimeoutTask);
                        menuAdapter.setStatus(
                                data.getBoolean("isBusy"),
                                data.getBoolean("isSystemBusy")
                        );
                    }
                };

                EventReceiver.Listener adsReceiver = new EventReceiver.Listener() {
                    @Override
                    public void onEvent(int resultCode, Bundle data) {
                        menuAdapter.setUnreadAdsCount(data.getInt("adsCount"));
                    }
                };

                EventReceiver.Listener taximeterReceiver = new EventReceiver.Listener() {
                    @Override
                    public void onEvent(int resultCode, Bundle data) {
                        // The class loader is set so that the "activeOrder" Order parcelable can
                        // be read; only whether it is present matters.
                        data.setClassLoader(Order.class.getClassLoader());
                        menuAdapter.setTaxometerActive(
                                data.getParcelable("activeOrder") != null
                        );
                    }
                };

                EventReceiver.Listener preOrdersReceiver = new EventReceiver.Listener() {
                    @Override
                    public void onEvent(int resultCode, Bundle data) {
                        menuAdapter.setUnreadOrdersCount(data.getInt("preOrdersCount"));
                    }
                };

                EventReceiver.Listener clearHistoryReceiver = new EventReceiver.Listener() {
                    @Override
                    public void onEvent(int resultCode, Bundle data) {
                        // Any exception, including one from a null binder, is swallowed, so the
                        // event then has no effect.
                        try {
                            service.clearHistory();
                        } catch (Exception ignore) {
                        }
                    }
                };

                // Codes on "SkatServiceState" as wired below: 1 status, 2 ads count, 4 taximeter
                // state, 6 pre-orders count, 8 history clear.
                eventManager.subscribe(
                        "SkatServiceState",
                        1,
                        statusReceiver
                );

                eventManager.subscribe(
                        "SkatServiceState",
                        2,
                        adsReceiver
                );

                eventManager.subscribe(
                        "SkatServiceState",
                        4,
                        taximeterReceiver
                );

                eventManager.subscribe(
                        "SkatServiceState",
                        6,
                        preOrdersReceiver
                );

                eventManager.subscribe(
                        "SkatServiceState",
                        8,
                        clearHistoryReceiver
                );
            }
        });
    }
}
