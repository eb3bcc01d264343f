/*
 * Presents one offered order with a countdown and lets the user answer it. The user can pick an
 * arrival time in minutes, reserve or confirm a pre-order, or reject it, and each answer goes to
 * the bound service as a remote call. onCreate fixes the deadline, mode and order from
 * preferences, arguments or saved state; onCreateView inflates the layout, wires the buttons and
 * embeds order details; onResume starts the countdown and pulls the current order from the
 * service. Every order update, whether it arrives through the callback stub or is pulled in
 * onResume, passes through handleOrderUpdate, which opens the order screen on acceptance, leaves
 * on cancellation or otherwise unlocks the buttons. The busy flag keeps a single answer in flight,
 * and refreshToken discards distance results that arrive after a pause or disconnect.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.authorized.orders;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import navigator.NavigatorLauncher;
import orderdetails.OrderDetailsFragment;
import status.OrderStatus;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.App;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.BaseFragment;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.service.SkatOrderCallback;
import ui.BackPressHandler;
import ui.ConfirmDialog;

import utils.StringUtils;
import utils.CountdownTimer;
import utils.AppLogger;
import utils.NavOptionsFactory;

/**
 * Implements onBackPressed for BackPressHandler and onTick for CountdownTimer.Callback; the
 * countdown field passes this instance to its timer, so ticks land in onTick.
 */
public class OrderAskFragment extends BaseFragment implements BackPressHandler, CountdownTimer.Callback {

    /**
     * Read from the "mode" argument in onCreate. Mode 2 attaches a chained order on time clicks;
     * modes 1 and 2 call rejectOrder on decision; mode 3 shows only the pre-order accept button and
     * leaves Back to the default; mode 4 shows the confirm button and calls declineReservedOrder.
     */
    int mode = 0;

    /**
     * Момент (мс), когда истекает время на решение по заказу
     */
    long timeoutAt;

    /**
     * Индикатор того, что решение по заказу отправлено и ожидается ответ
     */
    boolean busy;

    /**
     * Both flags are read from preferences in onCreate. "cfrmTime" (default false) decides whether
     * a time choice or pre-order reservation needs a dialog first, and "cfrmReject" (default true)
     * does the same for the reject button.
     */
    boolean confirmTime = false;    // configuration: confirm time decision
    boolean confirmReject = true;

    /**
     * Holds whichever details child onCreateView handled last; when the layout has both detail
     * containers, the second lookup overwrites the first.
     */
    OrderDetailsFragment orderDetailsFragment;
    Order order;
    View rootView;

    /**
     * Built by initOrderListener before super.onCreate, registered with the service on connect and
     * unregistered on disconnect.
     */
    SkatOrderCallback.OrderCallbackStub orderListener;
    /**
     * The six time buttons in layout order, filled in onCreateView; setBusy and bindOrder walk it
     * only after their rootView checks pass, so it is never read before the view exists.
     */
    List timeButtons;

    /**
     * Sends the pending decision once navigation reaches a destination whose l() value matches
     * none of the four ids listed, so leaving this flow by any other route still answers the
     * order; the same listener is passed to the controller in onResume and onPause.
     */
    NavController.OnDestinationChangedListener destinationListener = new NavController.OnDestinationChangedListener() {
        @Override
        public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
            if (destination.l() != R.id.orderAskFragment && destination.l() != R.id.orderFragment
                    && destination.l() != R.id.acceptOrderActionFragment && destination.l() != R.id.rejectOrderActionFragment) {
                sendDecision();
            }
        }
    };

    /**
     * Таймер активной задержки
     */
    CountdownTimer countdown = new CountdownTimer(this);

    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);
    /**
     * Set the first time an accepted update is routed to the order screen, so later accepted
     * updates do not route there again.
     */
    boolean orderOpened = false;
    /**
     * Bound to the main looper in onCreate; the callback stub and the distance ResultReceiver both
     * post through it, so their view work runs on the main thread.
     */
    Handler handler;

    /**
     * Токен для проверки устаревания результатов расчёта расстояния
     */
    private int refreshToken;

    /**
     * Registers the order listener and asks for the pending state of the current order, then
     * refreshes the distance; updateDistance sits outside the try, so it still runs when a remote
     * call fails.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            service.registerOrderCallback(orderListener);
            if (order != null && order.getId() != null) {
                service.getPendingOrder(order.getId());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        updateDistance();
    }

    /**
     * Снимает слушатель заказа и делает устаревшими ожидающие результаты расчёта расстояния
     */
    @Override
    protected void onServiceDisconnected() {
        // Bumped first, so a distance request started on the old connection fails its token check
        // when its result arrives.
        refreshToken++;
        super.onServiceDisconnected();
        if (service != null) {
            try {
                service.unregisterOrderCallback(orderListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Отправить решение по заказу и закрыть экран
     */
    void dismissOrder() {
        // Sends first, then leaves; unlike expireOrder, this path does not stop the countdown.
        sendDecision();
        leaveScreen();
    }

    /**
     * Reached from Back outside mode 3. Returns silently when there is no order or an answer is
     * already in flight; on confirmation the decision is sent and expireOrder stops the countdown
     * and leaves.
     */
    public void confirmCancelOrder() {
        if (order == null || busy)
            return;

        new ConfirmDialog(getContext(),
                R.string.confirm_cancel_order,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendDecision();
                        expireOrder();
                    }
                });
    }

    /**
     * Modes 1 and 2 call rejectOrder, mode 4 calls declineReservedOrder, and any other mode only
     * marks the screen busy with no call. Busy is set before the call, so any later trigger
     * returns at the first check; a RemoteException clears it so the user can answer again.
     */
    public void sendDecision() {
        if (busy || service == null || order == null) {
            return;
        }
        try {
            setBusy(true);
            switch (mode) {
                case 1:
                case 2:
                    service.rejectOrder(order.getId());
                    break;
                case 4:
                    service.declineReservedOrder(order.getId());
            }
        } catch (RemoteException e) {
            setBusy(false);
            e.printStackTrace();
        }
    }

    /**
     * Инициализация колбека для уведомлений от сервиса
     */
    public void initOrderListener() {
        // onOrderUpdated re-posts to handler, so handleOrderUpdate runs on the main looper;
        // status-only changes are ignored here.
        this.orderListener = new SkatOrderCallback.OrderCallbackStub() {

            @Override
            public void onOrderUpdated(final Order order) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleOrderUpdate(order);
                    }
                });
            }
            @Override
            public void onOrderStatusChanged(int orderId, int status) {
            }
        };
    }

    /**
     * Кнопка выбора времени прибытия (в минутах)
     *
     * @param view нажатая кнопка
     */
    public void onTimeButtonClick(View view) {
        // Ignores the click when there is no order, an answer is pending or the service is not
        // running.
        if (order == null ||
                busy ||
                !ensureServiceRunning()) {
            // nothing to do
            return;
        }
        // The minutes come from the button label, so a label of "10" sends 10; bindOrder may have
        // relabelled the buttons from preferences.
        final int time = Integer.parseInt(((Button) view).getText().toString());

        if (!confirmTime) {
            try {
                setBusy(true);
                // Mode 2 ties the time to the order by id through attachChainedOrder; other modes
                // send only the minutes.
                if (mode == 2) {
                    service.attachChainedOrder(order.getId(), time);
                } else {
                    service.confirmArrivalTime(time);
                }
            } catch (RemoteException e) {
                setBusy(false);
                e.printStackTrace();
            }
        } else {
            // The prompt is the confirmation string, the number and the minutes suffix joined
            // together. The service check is repeated when the user confirms, because time passes
            // while the dialog is open.
            new ConfirmDialog(getContext(),
                    getString(R.string.arrival_confirmation)
                            + time
                            + getString(R.string.minutes_with_question_mark),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (ensureServiceRunning()) {
                                setBusy(true);
                                try {
                                    if (mode == 2) {
                                        service.attachChainedOrder(order.getId(), time);
                                    } else {
                                        service.confirmArrivalTime(time);
                                    }
                                } catch (RemoteException e) {
                                    setBusy(false);
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Кнопка "беру" для предзаказа
     */
    public void onAcceptPreOrderClick() {
        if (order == null ||
                busy ||
                !ensureServiceRunning()) {
            // nothing to do
            return;
        }

        // reserveOrder runs before setBusy(true), so a RemoteException leaves the buttons enabled
        // without a reset.
        if (!confirmTime) {
            try {
                service.reserveOrder(order.getId());
                setBusy(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            new ConfirmDialog(getContext(),
                    getString(R.string.take_order_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (ensureServiceRunning()) {
                                try {
                                    service.reserveOrder(order.getId());
                                    setBusy(true);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    public void onConfirmPreOrderClick() {
        if (order == null ||
                busy ||
                !ensureServiceRunning()) {
            // nothing to do
            return;
        }
        // Busy is set only after confirmReservedOrder returns without throwing.
        try {
            service.confirmReservedOrder(order.getId());
            setBusy(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * With confirmReject on (the default), the user confirms in a dialog first; either way
     * dismissOrder sends the decision and leaves.
     */
    public void onRejectClick() {
        if (confirmReject) {
            new ConfirmDialog(getContext(),
                    R.string.confirm_cancel_order,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissOrder();
                        }
                    });
        } else {
            dismissOrder();
        }
    }

    /**
     * Passes the service's current location and the order address to NavigatorLauncher; a
     * RemoteException shows a short toast instead.
     */
    public void onStartNavigatorClick() {
        if (order != null && ensureServiceRunning()) {
            try {
                NavigatorLauncher.launch(requireActivity(),
                        service.getLocation(),
                        order.getAddress());
            } catch (RemoteException e) {
                Toast.makeText(getContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
		    }
        }
    }

    /**
     * An IllegalStateException from the controller call is logged under the screen's tag instead
     * of propagating, so lifecycle methods and callbacks can call this directly.
     */
    void leaveScreen() {
        try {
            navController.U();
		} catch (IllegalStateException e) {
            AppLogger.error("OrderAskFragment", e.getMessage());
		}
	}

    /**
     * Обработать изменение заказа.
     *
     * @param order обновлённый заказ
     */
    protected void handleOrderUpdate(Order order) {
        // Only updates for the order on screen count: a null field, a null update or a different
        // id returns with busy untouched.
        if (this.order == null ||
                order == null ||
                !order.getId().equals(this.order.getId())) {
            // it's other order update
            return;
        }

        // An update without a state unlocks the buttons, so the user can answer again.
        if (order.getState() == null) {
            setBusy(false);
            return;
        }

        // Outside mode 2, the first accepted update passes the order id, R.id.orderFragment and
        // default options to the controller. orderOpened is set beforehand, so even if that call
        // throws IllegalStateException it is not retried.
        if (mode != 2
                && OrderStatus.isAccepted(order.getState())
                && !orderOpened) {
            orderOpened = true;
            Bundle args = new Bundle();
            args.putInt("orderId", order.getId());
            try {
                navController.O(R.id.orderFragment, args, NavOptionsFactory.defaultOptions(navController));
                return;
            } catch (IllegalStateException e) {
                return;
            }
        }
        // In mode 2, a confirmed state makes the screen leave without unlocking the buttons.
        if (mode == 2
                && OrderStatus.isConfirmed(order.getState())) {
            leaveScreen();
            return;
        }
        // A cancelled order shows a long toast and leaves. requireContext throws
        // IllegalStateException when the fragment is detached, and that is caught so leaveScreen
        // still runs.
        if (OrderStatus.isCancelled(order.getState())) {
	        try {
		        Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
	        } catch (IllegalStateException t) {
		        t.printStackTrace();
	        }
	        leaveScreen();
            return;
        }
        // Any state not handled above unlocks the buttons for another answer.
        setBusy(false);
	}

	/**
	 * Показывает кнопки, соответствующие режиму экрана
	 */
	public void updateButtonVisibility() {
		// Returns early until onCreateView has inflated the layout; onCreateView calls this once
		// rootView is set.
		if (rootView == null) {
			// fragment not yet shown
			return;
		}
		Button acceptPreOrderButton = rootView.findViewById(R.id.acceptPreOrderButton);
		Button confirmPreOrderButton = rootView.findViewById(R.id.acceptPreOrderConfirmButton);
		View orderAskTimeButtonsContainer = rootView.findViewById(R.id.orderAskTimeButtonsContainer);

		if (mode == 3) {
			confirmPreOrderButton.setVisibility(View.GONE);
			acceptPreOrderButton.setVisibility(View.VISIBLE);
			orderAskTimeButtonsContainer.setVisibility(View.GONE);
		} else if (mode == 4) {
			confirmPreOrderButton.setVisibility(View.VISIBLE);
			acceptPreOrderButton.setVisibility(View.GONE);
			orderAskTimeButtonsContainer.setVisibility(View.GONE);
		} else {
			// Modes 0, 1 and 2, and any unlisted value, show only the time buttons.
			confirmPreOrderButton.setVisibility(View.GONE);
			acceptPreOrderButton.setVisibility(View.GONE);
			orderAskTimeButtonsContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @param busy TRUE, если решение отправлено и кнопки нужно заблокировать
	 */
	protected void setBusy(boolean busy) {
		// The flag is stored even with no view, so the click guards see it; once the layout
		// exists, onCreateView syncs the buttons through setBusy(false).
		this.busy = busy;
		if (rootView == null) {
			// If fragment is not shown, no button can be disabled
			return;
		}
		// Each element is null-checked because findViewById returns null for an id the layout
		// lacks.
		for (int i = 0; i < timeButtons.size(); i++) {
			TextView timeButton = (TextView) timeButtons.get(i);
			if (timeButton != null) {
				timeButton.setEnabled(!busy);
			}
		}
		Button rejectButton = rootView.findViewById(R.id.rejectButton);
		if (rejectButton != null) {
			rejectButton.setEnabled(!busy);
		}
		Button ackButton = rootView.findViewById(R.id.acceptPreOrderButton);
		if (ackButton != null) {
			ackButton.setEnabled(!busy);
		}
		ackButton = rootView.findViewById(R.id.acceptPreOrderConfirmButton);
		if (ackButton != null) {
			ackButton.setEnabled(!busy);
		}
	}

	/**
	 * Returns early without a view or an order; onCreateView calls it after the time buttons
	 * exist, since the relabelling loop needs them.
	 */
	protected void bindOrder(Order order) {
        if (rootView == null) {
            // fragment wasn't yet inited completely
            return;
        }
        if (order == null) {
            // Nothing to do when order is null
            return;
        }

        SharedPreferences prefs = App.getPreferences(requireContext());
        LinearLayout priorityLevel = (LinearLayout) rootView.findViewById(R.id.priorityLevel);
        // The priority colour string goes through Color.parseColor, so it must be a form that
        // method accepts, such as "#FF0000"; no priority hides the strip.
        if (order.getPriority() != null) {
            priorityLevel.setBackgroundColor(Color.parseColor(order.getPriority().getColor()));
            priorityLevel.setVisibility(View.VISIBLE);
        } else {
            priorityLevel.setVisibility(View.GONE);
        }

		// A comma-separated list of minutes overrides the button labels by index. For example,
		// "5,10,15" relabels the first three buttons and the rest keep their layout text. Extra
		// values beyond six are ignored. Spaces around a value are dropped, so "5, 10" works too.
		String timeChoice = prefs.getString("orderTimeChoose", "");
		if (!StringUtils.isEmpty(timeChoice)) {
            String[] timeStr = timeChoice.split(",");
            for (int i = 0; i < timeButtons.size(); i++) {
                TextView timeButton = ((TextView) timeButtons.get(i));
                if (timeButton != null) {
                    if (timeStr.length <= i) {
                        // В настройках указано меньше значений, чем кнопок
                        break;
                    }
                    // Each value is trimmed and rewritten with %d, so " 07" becomes "7", which
                    // onTimeButtonClick later parses back into minutes.
                    timeButton.setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(timeStr[i].trim())));
                }
            }
        }
        // Pre-orders show their time text in the timer field; onResume starts no countdown for
        // them, so this text stays.
        if (order.isPreliminary()) {
            ((TextView) rootView.findViewById(R.id.orderAskTimer)).setText(order.getTimeText());
        }
    }

    protected void expireOrder() {
        // Stops the countdown before leaving, so onTick does not fire again for a deadline already
        // passed.
        countdown.stop();
        leaveScreen();
    }

    /**
     * Показывает расстояние от текущего местоположения до адреса заказа
     */
    protected void updateDistance() {
        // Each call takes a fresh token, and a result is applied only if refreshToken still equals
        // it. For example, a call holding token 5 is ignored once onPause or a disconnect has
        // raised the counter to 6.
        final int token;
        if (rootView != null) {
            token = ++refreshToken;
            final TextView distanceView = rootView.findViewById(R.id.orderAskDistance);
            final View progressView = rootView.findViewById(R.id.orderAskDistanceProgress);
            // Both views start hidden and stay hidden when there is no address with coordinates,
            // no service or no known location.
            progressView.setVisibility(View.GONE);
            distanceView.setVisibility(View.GONE);
            if (order == null ||
                    !order.hasAddress() ||
                    !order.getAddress().hasCoordinates()) {
                distanceView.setVisibility(View.GONE);
                return;
            }
            Location here = null;
            try {
                if (service == null) {
                    return;
                }
                here = service.getLocation();
                if (here == null) {
                    return;
                }
                Location there = new Location("");
                there.setLatitude(order.getAddress().getLatitude());
                there.setLongitude(order.getAddress().getLongitude());
                // With distance requests disabled, the straight-line distance is shown at once:
                // distanceTo gives metres, so 2500 m becomes 2.5 for the km string.
                if (!service.isDistanceRequestEnabled()) {
                    // Расстояние по прямой
                    distanceView.setVisibility(View.VISIBLE);
                    distanceView.setText(getString(R.string.order_distance_km, here.distanceTo(there) / 1000.0));
                    return;
                }
                // Otherwise the progress view stays up until the service answers through a
                // ResultReceiver posting on handler.
                progressView.setVisibility(View.VISIBLE);
                service.requestDistance(here, there, new ResultReceiver(handler) {

                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // A stale token or a destroyed view drops the result. resultCode 0 with
                        // data shows the "d" value in km, so 4200 becomes 4.2; anything else shows
                        // the unavailable text.
                        if (token == refreshToken) {
                            if (getView() == null) {
                                return;
                            }
                            progressView.setVisibility(View.GONE);
                            distanceView.setVisibility(View.VISIBLE);
                            if (resultCode == 0
                                    && resultData != null) {
                                distanceView.setText(getString(R.string.order_distance_km, resultData.getDouble("d") / 1000));
                            } else {
                                distanceView.setText(R.string.order_distance_unavailable);
                            }
                        }
                    }
                });
            } catch (NullPointerException | RemoteException e) {
                // A failed remote call or a null met along the way hides both views.
                progressView.setVisibility(View.GONE);
                distanceView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return TRUE, если кнопка <em>Назад</em> обработана полностью и дальнейшая её обработка не нужна
     */
    @Override
    public boolean onBackPressed() {
        // Mode 3 returns false, so default Back handling runs; every other mode asks to cancel the
        // order and consumes the press.
        switch (mode) {
            case 3:
                return false;
            default:
                confirmCancelOrder();
                return true;
        }
    }

    /**
     * Обновляет оставшееся время и закрывает заказ по истечении
     */
    @Override
    public void onTick() {
        // Remaining time is the deadline minus now: with the default 15 s timeout set 3.2 s ago,
        // val is 11800 ms. At zero or below the order expires, and the log shows val/1000 as whole
        // seconds by integer division.
        long nowMillis = System.currentTimeMillis();
        long val = timeoutAt - nowMillis;
        if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.orderAskTimer)).setText(StringUtils.formatDuration(val, false, true, true));
        }
        if (val <= 0) {
            AppLogger.debug("OrderAskFragment", "Timeout order #" + order.getId() + " reached: " + val / 1000 + " sec = " + timeoutAt + " vs " + nowMillis);
		    expireOrder();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // requireContext needs the fragment attached; handler and orderListener are ready before
        // the rest of onCreate runs.
        handler = new Handler(requireContext().getMainLooper());
        initOrderListener();

        super.onCreate(savedInstanceState);

        confirmTime = preferences.getBoolean("cfrmTime", false);
        confirmReject = preferences.getBoolean("cfrmReject", true);

        // The default "15" puts the deadline 15 × 1000 = 15000 ms from now; the tick right after
        // runs while rootView is still null, so it sets no text.
        String timeout = preferences.getString("timeselect_timeout", "15");
        timeoutAt = System.currentTimeMillis() + Math.round(Integer.parseInt(timeout) * 1000);
        onTick();

        // Mode is always taken from the arguments, even when saved state exists, although
        // onSaveInstanceState stores it too.
        mode = getArguments().getInt("mode");
        long timestamp = (savedInstanceState != null ? savedInstanceState : getArguments()).getLong("timeoutTimestamp", -1);
		// Only a positive timeoutTimestamp replaces the computed deadline: the saved one of a
		// recreated screen, else the argument. The default -1 keeps it.
		if (timestamp > 0) {
			timeoutAt = timestamp;
		}
        // A missing order shows a toast and calls leaveScreen; onResume checks for null again
        // before using it.
        order = getArguments().getParcelable("order");
        if (order == null) {
            Toast.makeText(requireContext(), "Order to show is not specified", Toast.LENGTH_SHORT).show();
            leaveScreen();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the absolute deadline lets a recreated screen count down to the same moment
        // instead of restarting the timeout.
        outState.putInt("mode", mode);
        outState.putLong("timeoutTimestamp", timeoutAt);
        outState.putParcelable("order", order);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; once rootView is set, the other view methods stop returning
		// early.
		rootView = inflater.inflate(R.layout.fragment_order_ask, container,
                false);

        // A child for the first details container is created with newInstance only when i0 returns
        // none for its tag.
        if (rootView.findViewById(R.id.orderDetails) != null) {
            orderDetailsFragment = (OrderDetailsFragment) getChildFragmentManager()
                    .i0("OrderDetailsFragment");
            if (orderDetailsFragment == null) {
                orderDetailsFragment = OrderDetailsFragment
                        .newInstance(order);
                FragmentTransaction tx = getChildFragmentManager().p();
                tx.s(R.id.orderDetails, orderDetailsFragment, "OrderDetailsFragment");
                tx.i();
	        }
        }
        // An anonymous ArrayList subclass whose initializer adds the six buttons; each button's
        // click is routed to onTimeButtonClick with the clicked view.
        timeButtons = new ArrayList() {
            {
                add((Button) rootView.findViewById(R.id.timeButton1));
                add((Button) rootView.findViewById(R.id.timeButton2));
                add((Button) rootView.findViewById(R.id.timeButton3));
                add((Button) rootView.findViewById(R.id.timeButton4));
                add((Button) rootView.findViewById(R.id.timeButton5));
                add((Button) rootView.findViewById(R.id.timeButton6));
            }
        };
        for (Iterator iterator = timeButtons.iterator(); iterator.hasNext(); ) {
            Button button = (Button) iterator.next();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimeButtonClick(v);
                }
            });
	    }
	    // Runs after timeButtons is filled, because setBusy walks that list once rootView is set;
	    // it enables every button to start.
	    setBusy(false);

        Button startNavigatorButton = rootView.findViewById(R.id.startNavigatorButton);
        startNavigatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartNavigatorClick();
            }
        });

        Button acceptPreOrderButton = rootView.findViewById(R.id.acceptPreOrderButton);
        // These buttons are null-checked because findViewById returns null for an id the layout
        // lacks.
        if (acceptPreOrderButton != null) {
            acceptPreOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAcceptPreOrderClick();
                }
            });
        }

        Button rejectButton = rootView.findViewById(R.id.rejectButton);
        if (rejectButton != null) {
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRejectClick();
                }
            });
        }
        Button confirmPreOrderButton = rootView.findViewById(R.id.acceptPreOrderConfirmButton);
        if (confirmPreOrderButton != null) {
            confirmPreOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onConfirmPreOrderClick();
                }
            });
        }

	    // For the second container, a new child is built only when i0 finds none for its tag (mode
	    // 2 in landscape, 0 otherwise), but its transaction runs every time.
	    if (rootView.findViewById(R.id.orderAskDetails) != null) {
		    orderDetailsFragment = (OrderDetailsFragment) getChildFragmentManager()
				    .i0("OrderDetailsFragment-waiting");
		    if (orderDetailsFragment == null) {
			    int orientation = getResources().getConfiguration().orientation;
			    orderDetailsFragment = OrderDetailsFragment
					    .newInstanceWithMode(order, orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 0);
		    }
		    FragmentTransaction tx = getChildFragmentManager().p();
		    tx.s(R.id.orderAskDetails, orderDetailsFragment, "OrderDetailsFragment-waiting");
		    tx.i();
	    }
	    // Visibility is set before bindOrder, which may overwrite the timer text for pre-orders.
	    updateButtonVisibility();
	    bindOrder(order);
	    return rootView;
	}

	@Override
	public void onPause() {
        // Raising the token makes any distance result still in flight be ignored after the pause.
        refreshToken++;
        countdown.stop();
        // The listener passed here is the one passed to p in onResume.
        navController.g0(destinationListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
        AppLogger.debug("OrderAskFragment", "onResume: " + (order != null ? order.toString() : "null"));
        // Passed before any early return, so it pairs with the call in onPause.
        navController.p(destinationListener);

		if (order == null) {
			leaveScreen();
			return;
		}
		// A closed order shows a short toast and leaves at once.
		if (OrderStatus.isClosed(order.getState())) {
			Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_SHORT).show();
		    leaveScreen();
		    return;
		}
        // Only non-preliminary orders with a positive deadline start the countdown; pre-orders
        // keep the time text set by bindOrder.
        if (order != null && !order.isPreliminary()) {
            if (timeoutAt > 0) {
                countdown.start(true);
            }
        }
        // Запрашиваем актуальное состояние заказа у сервиса
        runOnActivity(() -> {
            // The service's current copy goes through handleOrderUpdate, which ignores null and
            // other ids; a RemoteException is dropped, leaving the screen as it was.
            try {
                if (order != null && service != null) {
                    handleOrderUpdate(service.getOrderAt(order.getId()));
                }
            } catch (RemoteException e) {
            }
        });
	}

}
