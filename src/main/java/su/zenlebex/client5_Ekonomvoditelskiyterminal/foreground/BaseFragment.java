/*
 * Shared base for the app's fragments: it holds the service binder, keeps an EventManager pointed
 * at that same binder, and offers helpers for the drawer, navigation, credentials and server
 * addresses. The binder is inherited in onAttach from a parent BaseFragment or, under a
 * NavHostFragment, from the hosting BaseActivity. onPause clears it and drops all event
 * subscriptions, and onResume takes it again from the activity. Subclasses react through the
 * onServiceConnected and onServiceDisconnected hooks. Credentials are loaded lazily and cached,
 * while the server and web URL are rebuilt on each call.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import java.util.List;
import java.util.Objects;

import prefs.PreferenceUtils;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.App;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.event.EventManager;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Server;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.service.SkatServiceBinder2;

import utils.AppLogger;
import utils.LocaleUtils;
import utils.PasswordUtils;
import utils.StringUtils;

public abstract class BaseFragment extends Fragment {

	/**
	 * Null while no binder is held, including between onPause and onResume, which is why callers
	 * go through ensureServiceRunning first.
	 */
	public SkatServiceBinder2 service;
	protected EventManager eventManager;
	protected NavController navController;
	public SharedPreferences preferences;
	public BaseActivity activity;

	/**
	 * Both stay null until the first getLogin or getPassword call loads them; an empty result is
	 * cached and not retried.
	 */
	private String login, password;

	/**
	 * Called by setService when a non-null binder arrives while a context exists, and by onCreate
	 * when a binder was inherited in onAttach.
	 */
	protected void onServiceConnected() {
	}

	protected void onServiceDisconnected() {
	}

	public void runOnActivity(Runnable task) {
		if (activity == null) return;
		activity.runWhenReady(task);
	}

	public void dismissActivityDialog() {
		if (activity == null) return;
		activity.dismissDialog();
	}

	/**
	 * Returns true when a binder is held; otherwise it shows a short toast, dismisses any activity
	 * dialog and returns false.
	 */
	public boolean ensureServiceRunning() {
		if (service != null) {
			return true;
		}
		// requireContext throws IllegalStateException when the fragment is detached; the toast is
		// then skipped, but the dialog is still dismissed.
		try {
			Toast.makeText(requireContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException ignore) {
		}
		dismissActivityDialog();
		return false;
	}

	/**
	 * The disconnect hook runs before the field is cleared, so an override still sees the old
	 * binder; the field and the EventManager are then set together, and the connect hook runs only
	 * with a non-null binder and a live context.
	 */
	protected void setService(SkatServiceBinder2 _service) {
		if (_service == null) {
			onServiceDisconnected();
		}
		service = _service;
		eventManager.setService(service);

		if (service != null && getContext() != null) {
			onServiceConnected();
		}
	}

	/**
	 * Each drawer helper looks the DrawerLayout up by the window id on every call and returns
	 * quietly when no activity is attached.
	 */
	public void openDrawer() {
		Activity act = getActivity();
		if (act == null) return;
		DrawerLayout drawer = act.findViewById(R.id.window);
		drawer.L();
	}

	public void closeDrawer() {
		Activity act = getActivity();
		if (act == null) return;
		DrawerLayout drawer = act.findViewById(R.id.window);
		drawer.d();
	}

	public void toggleDrawer() {
		Activity act = getActivity();
		if (act == null) return;
		DrawerLayout drawer = act.findViewById(R.id.window);
		if (drawer.I()) {
			drawer.d();
		} else {
			drawer.L();
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		eventManager = new EventManager(context);
		Fragment parent = getParentFragment();
		if (parent instanceof BaseFragment) {
			service = ((BaseFragment) parent).service;
			eventManager.setService(service);
		} else if (parent instanceof NavHostFragment) {
			service = ((BaseActivity) parent.requireActivity()).service;
			eventManager.setService(service);
		}
		Activity act = getActivity();
		if (act instanceof BaseActivity)
			activity = (BaseActivity) act;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The stored "locale", or the LocaleUtils default when none is stored, is applied before
		// super.onCreate.
		preferences = App.getPreferences(getContext());
		LocaleUtils.applyLocale(requireContext(), preferences.getString("locale", LocaleUtils.getDefaultLocale(requireContext())));
		super.onCreate(savedInstanceState);
		navController = NavHostFragment.w(this);
		// Covers a binder inherited in onAttach, which never passed through setService.
		if (service != null) {
			onServiceConnected();
		}
	}

	@Override
	public void onPause() {
		eventManager.unsubscribeAll();
		setService(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity == null) return;

		// Only a non-null activity binder is applied; a fragment resumed before the service binds
		// stays without one until setService is called again.
		SkatServiceBinder2 binder = activity.service;
		if (binder != null) {
			setService(binder);
		}
	}

	// Falls back to the credentials held by the service when preferences give none
	private void loadCredentials() {

		// With "asklogin" set, both values become empty strings, which then forces the fallback to
		// the service's credentials below.
		login = preferences.getBoolean("asklogin", false)
				? ""
				: preferences.getString("login", "");

		password = preferences.getBoolean("asklogin", false)
				? ""
				: PasswordUtils.getPassword(preferences);

		// The service is asked only when either value is empty. Its list is read as login at index
		// 0 and the trimmed password at index 1; on RemoteException the preference values are
		// kept.
		if (service != null && (
				(StringUtils.isEmpty(login) || StringUtils.isEmpty(password))
		)) {
			try {
				List<String> creds = service.getCredentials();
				login = creds.get(0);
				password = creds.get(1).trim();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	protected String getPassword() {
		if (password == null) {
			loadCredentials();
		}
		return password;
	}

	protected String getLogin() {
		if (login == null) {
			loadCredentials();
		}
		return login;
	}

	/**
	 * Any IllegalArgumentException from the NavController call is logged under the BaseFragment
	 * tag and printed, and the caller carries on; the two variants below handle it the same way.
	 */
	protected void navigateTo(@IdRes int destId) {
		try {
			navController.M(destId);
		} catch (IllegalArgumentException e) {
			AppLogger.warn("BaseFragment", e.toString());
			e.printStackTrace();
		}
	}

	protected void navigateWithArgs(
			@IdRes int destId,
			@Nullable Bundle args
	) {
		try {
			navController.N(destId, args);
		} catch (IllegalArgumentException e) {
			AppLogger.warn("BaseFragment", e.toString());
			e.printStackTrace();
		}
	}

	protected void navigateWithOptions(
			@IdRes int destId,
			@Nullable Bundle args,
			@Nullable NavOptions navOptions
	) {
		try {
			navController.O(destId, args, navOptions);
		} catch (IllegalArgumentException e) {
			AppLogger.warn("BaseFragment", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A RemoteException, or a null binder caught as NullPointerException, falls through to a
	 * Server named "main" built from preferences.
	 */
	public Server getMainServer() {

		try {
			return service.getServer();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NullPointerException ignore) {
			AppLogger.warn("BaseFragment", "Not connected to service, getting server from preferences");
		}

		Server server = new Server();
		server.setName("main");
		server.setHost(preferences.getString("mainServer", ""));

		// A stored port that is not an integer, such as "abc", falls back to 1050, the same value
		// used when "mainPort" is absent.
		try {
			server.setPort(
					Integer.parseInt(Objects.requireNonNull(preferences.getString("mainPort", "1050")))
			);
		} catch (NumberFormatException ignore) {
			server.setPort(1050);
		}

		return server;
	}

	public String getWebUrl() {

		boolean useSsl = PreferenceUtils.getBoolean(preferences, "web_use_ssl", false);

		String scheme = useSsl ? "https" : "http";
		String host = getMainServer().getHost();
		String port = preferences.getString("webport", "80");
		if (useSsl ? port.equals("443") : port.equals("80")) {
			return String.format("%s://%s", scheme, host);
		}
		return String.format("%s://%s:%s", scheme, host, port);
	}

	public void returnToStart() {
		if (activity == null) return;
		activity.returnToStart();
	}
}
