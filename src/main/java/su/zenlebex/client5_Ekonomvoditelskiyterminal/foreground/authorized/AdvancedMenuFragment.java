/*
 * Shows a grid of service actions and dispatches taps by item key. Most keys navigate to another
 * screen; "sync" sends a fixed series of requests to the service, "about" calls openDrawer, and
 * "photo" passes this fragment to PhotoUtils.takePhoto.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.authorized;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.BaseFragment;

import utils.AppLogger;
import utils.PhotoUtils;

public class AdvancedMenuFragment extends BaseFragment
        implements AdapterView.OnItemClickListener {

    View rootView;
    ServiceMenuGridAdapter menuAdapter;

    /**
     * Runs only when a binder is held and sends seven notification strings in a fixed order. A
     * RemoteException stops the remaining sends and is only printed.
     */
    public void syncData() {
        if (ensureServiceRunning()) {
            try {
                service.sendNotification("$GETEXTRAS");
                service.sendNotification("$GETSETTINGS");
                service.sendNotification("$GETRTS");
                service.sendNotification("$GETORDERTIMES");
                service.sendNotification("$GETRATEREGIONS");
                service.sendNotification("$GETRGNS");
                service.sendNotification("$GETSMSTMPLTS");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The main menu layout is reused, but its grid is filled by ServiceMenuGridAdapter, whose
        // item keys drive onItemClick.
        rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);

        menuAdapter = new ServiceMenuGridAdapter(requireContext());

        GridView menuGrid = rootView.findViewById(R.id.mainMenuGrid);
        menuGrid.setOnItemClickListener(this);
        menuGrid.setAdapter(menuAdapter);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The item key picks the branch. Unknown keys do nothing, and any exception from a branch is
        // only printed.
        MainMenuGridBaseAdapter.MenuItem item
                = (MainMenuGridBaseAdapter.MenuItem) menuAdapter.getItem(pos);

        AppLogger.debug("AdvancedMenuFragment", "Menu item selected: " + item.key);

        try {
            switch (item.key) {

                case "pay":
                    navigateTo(R.id.action_advancedMenuFragment_to_paymentFragment);
                    break;

                case "gps":
                    navigateTo(R.id.action_advancedMenuFragment_to_gpsStatusFragment);
                    break;

                case "sync":
                    syncData();
                    break;

                case "promised_payment":
                    navigateTo(R.id.action_advancedMenuFragment_to_promisedPaymentFragment);
                    break;

                case "about":
                    openDrawer();
                    break;

                case "photo":
                    PhotoUtils.takePhoto(this, null);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
