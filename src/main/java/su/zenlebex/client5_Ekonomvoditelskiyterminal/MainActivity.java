/*
 * Drives the driver's main screen as pages of one ViewFlipper chosen by showPage. backMapping
 * records which page the back key returns to from a given page. onCreate builds the adapters and
 * controllers, fills the lists from files in the app's private storage, then starts SkatService
 * and binds to it. onServiceBound registers ServiceCallback, whose task Runnables such as
 * AddFreeOrderRunnable reach back into fields like freeOrderAdapter, addedFreeOrderIds and
 * busyController. Driver actions go to the service either as SkatServiceApi calls or as raw
 * protocol strings through sendCommand. Inner classes hold the state of each screen part:
 * BusyController, OrderController, ArrivalState and the list adapters.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Profile;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.RegionPolygon;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.RouteToggleView;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.chat.OrderChatView;

/**
 * Главный экран водителя. Страницы ViewFlipper: 1 - основной экран, 2 - таксометр,
 * 3 - предварительные заказы, 7 - районы, 11 - заказ, 12 - подтверждение предварительного
 * заказа, 14 - ожидание оплаты, 15 - свободные заказы района. События службы приходят через
 * ServiceCallback и выполняются в mainHandler.
 */
public class MainActivity extends BaseActivity {

    // Состояния связи со службой (switchState)
    static final int idleState = 0;
    /**
     * switchState uses the state value directly as an index into R.array.main_states, so these
     * values must match that array's order. Only busyState enables the status view.
     */
    static final int busyState = 1;
    static final int errorState = 2;
    static final int MODE_RESERVED = 3;

    /**
     * Page numbers are ViewFlipper child indexes passed straight to setDisplayedChild, so they
     * depend on the order of children in the main layout.
     */
    static final int MAIN_PAGE = 1;
    static final int TAXOMETR_PAGE = 2;
    static final int PREORDERS_PAGE = 3;
    static final int REGIONS_PAGE = 7;
    static final int ORDER_PAGE = 11;
    static final int FREE_ORDERS_PAGE = 15;

    // Экстры уведомления о рекламе (advert.AdvertNotifier)
    public static final String EXTRA_ADVERT_TITLE = "advert_title";
    /**
     * Only the presence of the text extra decides, in onCreate and onNewIntent, whether the advert
     * dialog opens; the title may be absent.
     */
    public static final String EXTRA_ADVERT_TEXT = "advert_text";

    /**
     * Runs on the main looper. It carries the prepaid countdown and the ArrivalState ticks, and
     * onDestroy removes everything still queued on it.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copied from the inherited service field in onServiceBound and set to null in
     * onServiceUnbound. Click handlers and dialog listeners call it directly, so they expect the
     * binding to be in place.
     */
    public SkatServiceApi service2;
    ServiceCallback callback;
    volatile int serviceState;
    /**
     * Each single call is synchronized on the list. Iterating over it still needs a manual lock on
     * the list.
     */
    final List<RegionPolygon> regions = Collections.synchronizedList(new ArrayList<RegionPolygon>());
    /**
     * Passed to FreeOrderItem and Order.getExtrasText when the free-order rows and the preorder
     * text are built.
     */
    final List<GlobalExtra> extras = new ArrayList<GlobalExtra>();
    // позиция в списке -> номер заказа
    final SparseIntArray reservIds = new SparseIntArray();
    /**
     * Maps a free-order row position to its order id for rows added one at a time by
     * AddFreeOrderRunnable. Rows from FreeOrderAdapter.setItems keep their id in the adapter's ids
     * list instead. Both setItems and a region click clear this map.
     */
    final SparseIntArray addedFreeOrderIds = new SparseIntArray();
    // экран -> экран, на который возвращает "назад"
    final Map<Integer, Integer> backMapping = new HashMap<Integer, Integer>();

    SharedPreferences preferences;
    ViewFlipper flipper;
    /**
     * A boxed Integer, so the == tests against int constants in handleBackKey and setOrder unbox
     * it and compare values.
     */
    Integer currentPage = MAIN_PAGE;
    /**
     * Read only by the receipt button, which builds $ORDERCHECK from its id; while it is null,
     * that click does nothing.
     */
    Order currentOrder;
    /**
     * The current order as the service reports it, stored by setCurrentOrder, which
     * OrderController.updateOrder calls. Navigation, the tariff dialogs, handleBackKey and
     * restoreOrderState read it, and null means there is no current order.
     */
    Order currentOrder2;
    /**
     * Id of the preorder last sent to bindPreorder, taken from the tag on resConfirmLayout.
     */
    Integer pendingOrderId;
    /**
     * Region id chosen on the regions page. It is sent with $NFORDS; for example, region 4 gives
     * "$NFORDS;4".
     */
    int selectedRegion;
    String smsSender;
    int freeTimeout;
    /**
     * True only while the regions or free-orders page is shown. showPage recomputes it on every
     * successful page change.
     */
    boolean autoUpdate;
    // кнопка паузы таксометра показывается
    boolean showPauseButton = true;
    /**
     * True from trackDialog until a tracked dialog is dismissed.
     */
    boolean isDialogShown;
    boolean isTaxometerOn;
    boolean allowReject;
    boolean showDiscount;

    BusyController busyController;
    OrderController orderController;
    ArrivalState arrivalState;
    RegionAdapter regionAdapter;
    FreeOrderAdapter freeOrderAdapter;
    ReservedAdapter regularOrders;
    ReservedAdapter myReservedAdapter;
    ArrayAdapter<String> carsAdapter;
    ArrayAdapter<String> messageAdapter;
    ArrayAdapter<String> chatAdapter;
    /**
     * Created with the activity rather than in onCreate. It holds the last advert dialog so that a
     * new advert can dismiss the old one first.
     */
    AdsAdapter adsAdapter = new AdsAdapter();
    SoundHelper soundHelper;
    CurrencySettings currencySettings;
    /**
     * askPrintInvoice dismisses it when the check arrives.
     */
    ProgressDialog receiptDialog;
    OrderOnTheRunLayout followingOrderView;
    OrderChatView chatView;
    /**
     * onDestroy cancels it when it is set.
     */
    Timer paymentTimer;
    Handler handler;
    /**
     * Arrival-time choices in minutes, read from the ordertimes file. When the list is empty,
     * showArrivalTimeDialog offers 5, 10, 15 and 20 instead.
     */
    private final List<Integer> orderTimes = new ArrayList<Integer>();
    /**
     * Remaining prepaid minutes; prepaidTick lowers it by one each minute.
     */
    private int prepaidMinutes;
    /**
     * Set by a tap on the rate name and cleared in showRates, so a rate list that arrives without
     * a tap opens no dialog.
     */
    private boolean tariffRequested;
    /**
     * Kept so that OrderController.setOrder can dismiss it when the current order is cleared.
     */
    private AlertDialog arrivalDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        flipper = (ViewFlipper) findViewById(R.id.ViewFlipper);
        // The callback exists before the service is bound, so onServiceBound can register it at
        // once.
        callback = new ServiceCallback(this);
        // Read once here; getCurrency reads the setting again on each call instead.
        currencySettings = CurrencySettings.getInstance(getApplicationContext());
        soundHelper = new SoundHelper(this);
        receiptDialog = new ProgressDialog(this);
        busyController = new BusyController();
        orderController = new OrderController();
        arrivalState = new ArrivalState();

        regionAdapter = new RegionAdapter(this);
        freeOrderAdapter = new FreeOrderAdapter(this);
        regularOrders = new ReservedAdapter(this);
        myReservedAdapter = new ReservedAdapter(this);
        carsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        messageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        chatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.regionsListView)).setAdapter(regionAdapter);
        ((ListView) findViewById(R.id.freeOrderListView)).setAdapter(freeOrderAdapter);
        ((ListView) findViewById(R.id.regularOrdersListView)).setAdapter(regularOrders);
        ((ListView) findViewById(R.id.myReservedListView)).setAdapter(myReservedAdapter);
        ((ListView) findViewById(R.id.chatListView)).setAdapter(chatAdapter);
        followingOrderView = (OrderOnTheRunLayout) findViewById(R.id.orderOnTheRunLayout);
        followingOrderView.setParent(this);
        // Pairs with saveState in onSaveInstanceState, so a pending following order outlives a
        // recreation of the activity.
        followingOrderView.restoreState(savedInstanceState);
        chatView = (OrderChatView) findViewById(R.id.orderChatView);
        chatView.init(this);
        // Attaches click and item listeners to views that already have their adapters, so the list
        // handlers can use regionAdapter and freeOrderAdapter.
        setupControls();
        // The regions, templates and order-times files are read before any binding, so the lists
        // show the last data the service wrote.
        regionAdapter.reload();
        loadMessageTemplates();
        loadOrderTimes();
        // Settings are applied before the first page is shown, so the autoreg checkbox and the
        // free timeout are ready from the start.
        applySettings();
        switchState(idleState);
        showPage(MAIN_PAGE);

        // служба работает и без экрана: запускаем её, а не только подключаемся
        startService(new Intent(this, SkatService.class));
        // onServiceBound runs later, when the connection is made, not inside this call.
        bindToService();
        // A launch from the advert notification opens the dialog here; later notifications arrive
        // through onNewIntent.
        if (getIntent().getStringExtra(EXTRA_ADVERT_TEXT) != null) showAdvertDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Needed because showAdvertDialog reads getIntent(). Without setIntent, the dialog would
        // show the extras of the intent that first launched the screen.
        setIntent(intent);
        if (intent.getStringExtra(EXTRA_ADVERT_TEXT) != null) showAdvertDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        followingOrderView.resume();
    }

    @Override
    protected void onPause() {
        // The following-order view pauses before super.onPause, the reverse of onResume, where it
        // resumes after super.
        followingOrderView.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        followingOrderView.saveState(outState);
    }

    @Override
    protected void onServiceBound() {
        service2 = service;
        try {
            // Registration comes before refreshStatus so that any events the refresh causes
            // already reach this screen.
            service2.registerCallback(callback);
            chatView.attachService(service2);
            service2.refreshStatus();
            // asklogin: без логина этого запуска служба не подключается
            if (preferences.getBoolean("asklogin", false) && getLogin().isEmpty()) callback.onLoginDialogShow();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceUnbound() {
        // Only the reference is dropped. The callback itself is unregistered in onDestroy, which
        // skips that step once service2 is null.
        service2 = null;
    }

    @Override
    protected void onDestroy() {
        if (service2 != null) {
            try {
                service2.unregisterCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // reset also removes ArrivalState's pending ticks from mainHandler before the clear-all
        // below.
        arrivalState.reset();
        if (paymentTimer != null) paymentTimer.cancel();
        // Passing null removes every pending callback and message, including the prepaid
        // countdown.
        mainHandler.removeCallbacksAndMessages(null);
        followingOrderView.releaseViews();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default handling. handleBackKey decides, and it finishes the
        // activity only from the main page when no return page is recorded.
        handleBackKey();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_screen, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // пункты показываются по настройкам, присланным сервером
        menu.findItem(R.id.menu_cabinet).setVisible(preferences.getString("cabinet_enabled", "0").equals("1"));
        // Like the cabinet item, each item needs its string setting to equal "1" exactly; a
        // missing key falls back to "0" and hides the item. applySettings calls
        // invalidateOptionsMenu so this runs again.
        menu.findItem(R.id.menu_photo).setVisible(preferences.getString("photo_enable", "0").equals("1"));
        menu.findItem(R.id.menu_promised_payment).setVisible(preferences.getString("promised_payments_active", "0").equals("1"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_cabinet) {
            startActivity(new Intent(this, su.zenlebex.client5_Ekonomvoditelskiyterminal.cabinet.WebViewActivity.class));
        } else if (id == R.id.menu_photo) {
            startActivity(new Intent(this, su.zenlebex.client5_Ekonomvoditelskiyterminal.photo.PhotoActivity.class));
        } else if (id == R.id.menu_promised_payment) {
            startActivity(new Intent(this, su.zenlebex.client5_Ekonomvoditelskiyterminal.promisedPayment.PromisedPaymentActivity.class));
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Ids not handled here go to the default handling and its result is returned.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setupControls() {
        findViewById(R.id.onplaceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    service2.arrive();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // A failed call leaves the buttons as they were, so the driver can tap again.
                    return;
                }
                // на месте: дальше посадка клиента или платное ожидание
                v.setVisibility(View.GONE);
                findViewById(R.id.startOrderButton).setVisibility(View.VISIBLE);
                findViewById(R.id.clientNotOutButton).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.startOrderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    service2.startOrder();
                    // The page changes only when startOrder returns normally, because showPage
                    // sits inside the same try block.
                    showPage(TAXOMETR_PAGE);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.clientNotOutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    service2.enterWaitingMode();
                    // As with the start button, the taxometer page opens only if enterWaitingMode
                    // succeeds.
                    showPage(TAXOMETR_PAGE);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.rejectOrderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    service2.rejectOrder();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Unlike the start buttons, the screen returns to the main page even when the
                // rejection call fails.
                arrivalState.reset();
                showPage(MAIN_PAGE);
            }
        });
        findViewById(R.id.taxometrPauseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    service2.pauseTaxometer();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // показывается, пока таксометр идёт: останавливает его, итог поездки приходит от службы
        findViewById(R.id.standActivateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    service2.stopTaxometer();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.taxometrCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    service2.closeOrder();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.acceptOrderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showArrivalTimeDialog();
            }
        });
        findViewById(R.id.cash_accepted_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    service2.acceptPayment();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.receiptButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentOrder == null) return;
                // ответ ORDERCHECK приходит в askPrintInvoice
                new ReceiptWaitTask(callback).run();
                // The wait task is run directly, not posted, so it finishes before the command is
                // sent. Locale.ENGLISH keeps the digits ASCII; for example, order 57 gives
                // "$ORDERCHECK;57;1".
                sendCommand(String.format(Locale.ENGLISH, "$ORDERCHECK;%d;1", currentOrder.getId()));
            }
        });
        findViewById(R.id.rateName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // выбор тарифа откроется, когда служба получит свежие тарифы (DataSyncRunnable)
                tariffRequested = true;
                // The reply goes through the service; showTariffDialog or
                // showTaximeterTariffDialog opens the list only while tariffRequested is still
                // set.
                sendCommand("$GETRTS");
            }
        });
        findViewById(R.id.profileSelectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfileDialog();
            }
        });
        findViewById(R.id.autoreg_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                // The choice is saved before any service call, so it is kept even if the call
                // fails. Only switching it on asks the service to check region entry.
                preferences.edit().putBoolean("autoreg_activated", checked).apply();
                if (!checked) return;
                try {
                    service2.checkRegionEntry(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.startSrcNavButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // navigate ignores a source that is null or has no latitude.
                if (currentOrder2 != null) navigate(currentOrder2.getSource());
            }
        });
        findViewById(R.id.startDstNavButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentOrder2 == null) return;
                // The order's own destination is used when it has one, otherwise the last
                // waypoint. For example, waypoints A and B with no destination navigate to B. With
                // no waypoints the destination is passed anyway, and navigate drops it if it is
                // empty.
                List<Place> points = currentOrder2.getWaypoints();
                navigate(currentOrder2.hasDestination() || points == null || points.isEmpty()
                        ? currentOrder2.getDestination() : points.get(points.size() - 1));
            }
        });
        findViewById(R.id.taxShowInfoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the page the driver came from, so back from the order page returns
                // there; for example, from the taxometer the driver goes back to page 2.
                backMapping.put(ORDER_PAGE, currentPage);
                showPage(ORDER_PAGE);
            }
        });
        findViewById(R.id.regionsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(REGIONS_PAGE);
            }
        });
        findViewById(R.id.preordersButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(PREORDERS_PAGE);
            }
        });
        findViewById(R.id.confirmPreorderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPreorder(true);
            }
        });
        findViewById(R.id.rejectPreorderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPreorder(false);
            }
        });
        findViewById(R.id.closePreorderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackKey();
            }
        });
        // Shared by both close buttons. It hides the button's direct parent, so each close button
        // must sit directly inside the panel it closes.
        View.OnClickListener hideParent = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((View) v.getParent()).setVisibility(View.GONE);
            }
        };
        findViewById(R.id.simpleMessageClose).setOnClickListener(hideParent);
        findViewById(R.id.smsMessageClose).setOnClickListener(hideParent);

        ((ListView) findViewById(R.id.regionsListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter clear also empties its ids, and addedFreeOrderIds is cleared too, so
                // no rows of the previous region remain when the $NFORDS reply arrives. The
                // progress indicator stays on until that reply is handled.
                selectedRegion = regionAdapter.getItem(position).id;
                freeOrderAdapter.clear();
                addedFreeOrderIds.clear();
                showPage(FREE_ORDERS_PAGE);
                showFreeOrdersLoading(true);
                sendCommand(String.format(Locale.ENGLISH, "$NFORDS;%d", selectedRegion));
            }
        });
        ((ListView) findViewById(R.id.freeOrderListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row from setItems has its id in ids. A row from addOrder has null there, so
                // its id comes from addedFreeOrderIds at the same position, with -1 when absent.
                // For example, row 3 added with id 812 sends "$FORD;812", and a missing id sends
                // nothing.
                Integer orderId = freeOrderAdapter.ids.get(position);
                if (orderId == null) orderId = addedFreeOrderIds.get(position, -1);
                if (orderId >= 0) sendCommand("$FORD;" + orderId);
            }
        });
        // свой предварительный заказ можно взять в работу, общий - только посмотреть
        AdapterView.OnItemClickListener bindPreorder = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Order order = (Order) parent.getItemAtPosition(position);
                // showOrderDetails stores the order id as the tag of resConfirmLayout, where the
                // bind button and confirmPreorder read it back.
                showOrderDetails(order);
                findViewById(R.id.resConfirmLayout).setVisibility(View.GONE);
                findViewById(R.id.resOrderActionLayout).setVisibility(View.VISIBLE);
                // showOrderDetails has just hidden the bind button, so this line decides it: only
                // rows from the driver's own reserved list show it.
                findViewById(R.id.bindPreorderButton).setVisibility(parent.getId() == R.id.myReservedListView
                        ? View.VISIBLE : View.GONE);
                // Back from the preorder page returns to the list it was opened from.
                backMapping.put(12, currentPage);
                showPage(12);
            }
        };
        ((ListView) findViewById(R.id.regularOrdersListView)).setOnItemClickListener(bindPreorder);
        ((ListView) findViewById(R.id.myReservedListView)).setOnItemClickListener(bindPreorder);
        findViewById(R.id.bindPreorderButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the id that showOrderDetails stored as the tag.
                pendingOrderId = (Integer) findViewById(R.id.resConfirmLayout).getTag();
                try {
                    service2.bindPreorder(pendingOrderId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The page is left whether or not bindPreorder succeeded.
                handleBackKey();
            }
        });
    }

    /**
     * Every raw protocol command goes through here. A RemoteException is only printed, so callers
     * cannot tell that a send failed.
     */
    private void sendCommand(String command) {
        try {
            service2.sendCommand(command);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ответ на запрос подтверждения предварительного заказа (CFRMRESORD).
     */
    private void confirmPreorder(boolean accept) {
        // The tag holds the id from the confirm request. For example, id 77 accepted sends
        // "$CFRMRESORD;77;1". Without a tag nothing is sent, but the page still closes.
        Object id = findViewById(R.id.resConfirmLayout).getTag();
        if (id != null) sendCommand("$CFRMRESORD;" + id + (accept ? ";1" : ";0"));
        handleBackKey();
    }

    /**
     * Передаёт точку навигатору системы.
     */
    private void navigate(Place place) {
        // Only latitude is checked for null before formatting.
        if (place == null || place.getLatitude() == null) return;
        // Locale.ENGLISH makes the decimal separator a dot. For example, 55.75 and 37.62 give
        // "55.750000,37.620000".
        String point = String.format(Locale.ENGLISH, "%f,%f", place.getLatitude(), place.getLongitude());
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)));
        } catch (android.content.ActivityNotFoundException e) {
            // With no app able to open the geo URI, a message is shown instead of the exception
            // reaching the caller.
            showMessage(getString(R.string.no_navigator));
        }
    }

    void switchState(int newState) {
        TextView status = (TextView) findViewById(R.id.connectionStatus);
        // newState is used directly as an array index, so a value outside main_states throws
        // ArrayIndexOutOfBoundsException.
        status.setText(getResources().getStringArray(R.array.main_states)[newState]);
        status.setEnabled(newState == busyState);
    }

    void setBusy(boolean busy) {
        busyController.setBusy(busy);
    }

    void setCurrentOrder(Order order) {
        // Only stores the order; OrderController and updateOrderScreen redraw the screen.
        currentOrder2 = order;
    }

    /**
     * Показывает страницу ViewFlipper с данным номером.
     */
    void showPage(int page) {
        // Out-of-range pages are logged and ignored, leaving currentPage and autoUpdate unchanged.
        if (page < 0 || page >= flipper.getChildCount()) {
            Log.w("skat", "Нет экрана " + page);
            return;
        }
        autoUpdate = page == REGIONS_PAGE || page == FREE_ORDERS_PAGE;
        currentPage = page;
        flipper.setDisplayedChild(page);
    }

    void handleBackKey() {
        // remove uses up the mapping, so a recorded return page is followed once. For example,
        // page 12 opened from page 3 goes back to 3; the next back from 3 falls through to the
        // rules below.
        Integer back = backMapping.remove(currentPage);
        if (back != null) {
            showPage(back);
        } else if (currentPage == MAIN_PAGE) {
            setResult(RESULT_OK);
            finish();
        } else if (currentOrder2 == null || currentPage == ORDER_PAGE || currentPage == TAXOMETR_PAGE
                || currentPage == 14) {
            showPage(MAIN_PAGE);
        } else {
            restoreOrderState();
        }
    }

    void showMessage(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Tracked before show, so isDialogShown is true while the message is visible.
        trackDialog(dialog);
        dialog.show();
    }

    void showStatus(String text) {
        ((TextView) findViewById(R.id.statusTextView)).setText(text);
    }

    void trackDialog(AlertDialog dialog) {
        isDialogShown = true;
        // The listener set here replaces any dismiss listener set earlier on the same dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                isDialogShown = false;
            }
        });
    }

    Currency getCurrency() {
        // Reads the setting on every call, so a currency change from the server shows without
        // restarting the screen.
        return new Currency(preferences.getString("currency", getString(R.string.currency_default)));
    }

    boolean getBooleanSetting(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * Применяет настройки, присланные сервером.
     */
    void applySettings() {
        try {
            // A non-numeric value falls back to 10, the same as the default. For example, "15"
            // gives 15 and "abc" gives 10.
            freeTimeout = Integer.parseInt(preferences.getString("free_timeout", "10"));
        } catch (NumberFormatException e) {
            freeTimeout = 10;
        }
        CheckBox autoreg = (CheckBox) findViewById(R.id.autoreg_button);
        autoreg.setVisibility(preferences.getString("autoreg_enable", "0").equals("1") ? View.VISIBLE : View.GONE);
        // The checked state comes from the local autoreg_activated setting that the checkbox
        // itself writes.
        autoreg.setChecked(preferences.getBoolean("autoreg_activated", false));
        // Makes onPrepareOptionsMenu run again, so the menu items follow the new settings.
        invalidateOptionsMenu();
    }

    void showFreeOrdersLoading(boolean loading) {
        findViewById(R.id.freeOrdersProgress).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Высоты обоих списков предварительных заказов по их содержимому: страница прокручивается
     * целиком.
     */
    void adjustReservListHeights() {
        int[] lists = {R.id.regularOrdersListView, R.id.myReservedListView};
        for (int id : lists) {
            ListView list = (ListView) findViewById(id);
            int height = 0;
            // Each row is built by the adapter and measured against at most the list's width. Row
            // heights plus one divider per row are summed; for example, three rows of 80 px with 2
            // px dividers give 246.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View item = list.getAdapter().getView(i, null, list);
                item.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.UNSPECIFIED);
                height += item.getMeasuredHeight() + list.getDividerHeight();
            }
            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = height;
            list.setLayoutParams(params);
        }
    }

    /**
     * Экран заказа перед показом нового заказа.
     */
    void prepareOrderScreen() {
        // Resets the arrival buttons to the first step, where only "on place" is visible.
        findViewById(R.id.onplaceButton).setVisibility(View.VISIBLE);
        findViewById(R.id.startOrderButton).setVisibility(View.GONE);
        // INVISIBLE, unlike GONE, keeps the button's space in the layout.
        findViewById(R.id.clientNotOutButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.priorityIndicator).setVisibility(View.GONE);
        // Drops a return page recorded for the previous order, so back from the new order's page
        // follows the default rules.
        backMapping.remove(ORDER_PAGE);
    }

    void updateOrderScreen() {
        orderController.setOrder(currentOrder2);
    }

    /**
     * Данные предварительного заказа на экране 12.
     */
    void showOrderDetails(Order order) {
        // The tag is the id that the bind button and confirmPreorder read later.
        findViewById(R.id.resConfirmLayout).setTag(order.getId());
        // Hidden by default; the preorder list's item listener may show it again right after this
        // call.
        findViewById(R.id.bindPreorderButton).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.resClientTextView)).setText(order.getClient() != null
                ? order.getClient().getName() : "");
        ((TextView) findViewById(R.id.resTimeTextView)).setText(order.getTime());
        ((TextView) findViewById(R.id.resCommentTextView)).setText(order.getComment());
        ((TextView) findViewById(R.id.resExtrasTextView)).setText(order.getExtrasText(extras));
        Place src = order.getSource();
        ((TextView) findViewById(R.id.resSrcLatLngTextView)).setText(src != null && src.getLatitude() != null
                ? src.getLatitude() + ";" + src.getLongitude() : "");
        RouteToggleView route = (RouteToggleView) findViewById(R.id.resRoutePointsView);
        // The route view is reset before the new source is set, so no points of the previous order
        // remain.
        route.reset();
        route.setSrc(src);
    }

    /**
     * Таймер подтверждённого заказа: время подачи в минутах.
     */
    void startOrderTimer(int minutes) {
        orderController.showArrivalControls(false, orderController.hidePrice, false);
        arrivalState.reset();
        // Confirmed is set before start, so start keeps the seconds from setTime and ignores its
        // argument. For example, 7 minutes gives 420 seconds, shown as 07:00 and counting down.
        arrivalState.setConfirmed(true);
        arrivalState.setTime(minutes * 60);
        arrivalState.start(minutes * 60);
    }

    /**
     * Оплаченное время смены в минутах, отсчитывается на экране.
     */
    void startPrepaidTimer(int minutes) {
        prepaidMinutes = minutes;
        // Removing any pending tick first keeps a single countdown running. run() shows the value
        // at once and schedules the next tick.
        mainHandler.removeCallbacks(prepaidTick);
        prepaidTick.run();
    }

    private final Runnable prepaidTick = new Runnable() {
        @Override
        public void run() {
            ((TextView) findViewById(R.id.prepaidTimeView)).setText(prepaidMinutes > 0
                    ? getString(R.string.prepaid_time, prepaidMinutes / 60, prepaidMinutes % 60) : "");
            // The test uses the value before it is lowered. For example, 1 shows 0 h 1 min and
            // schedules one more tick, which then clears the label and stops. 125 minutes shows
            // hours 2 and minutes 5.
            if (prepaidMinutes-- > 0) mainHandler.postDelayed(this, 60000);
        }
    };

    void updateReceiptButton(boolean visible) {
        findViewById(R.id.receiptButton).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void loadMessageTemplates() {
        messageAdapter.clear();
        // Replaces the adapter's contents; a missing file leaves it empty.
        messageAdapter.addAll(readLines("msg_templates"));
    }

    void loadOrderTimes() {
        orderTimes.clear();
        for (String line : readLines("ordertimes")) {
            // Several values may share a line, split by ';' or ','. Entries that are not numbers
            // are skipped; for example, "5;10, 15,x" gives 5, 10 and 15.
            for (String time : line.split("[;,]")) {
                try {
                    orderTimes.add(Integer.parseInt(time.trim()));
                } catch (NumberFormatException ignore) {
                }
            }
        }
    }

    /**
     * Строки файла, записанного службой в личную папку приложения.
     */
    List<String> readLines(String file) {
        List<String> lines = new ArrayList<String>();
        try {
            // Read as UTF-8 whatever the device's default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(file), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines are dropped and the others trimmed. An IOException, including a
                    // missing file, ends reading and returns the lines collected so far, which may
                    // be none.
                    if (line.trim().length() > 0) lines.add(line.trim());
                }
            } finally {
                // Closing in finally releases the file even when a read fails partway.
                reader.close();
            }
        } catch (java.io.IOException e) {
            Log.d("skat", "Нет файла " + file);
        }
        return lines;
    }

    /**
     * Выбор времени подачи для предложенного заказа.
     */
    private void showArrivalTimeDialog() {
        // The list is captured as final, so the click listener maps the chosen index to the same
        // minutes that were shown.
        final List<Integer> times = orderTimes.isEmpty() ? java.util.Arrays.asList(5, 10, 15, 20) : orderTimes;
        String[] items = new String[times.size()];
        for (int i = 0; i < items.length; i++) items[i] = getString(R.string.minutes_value, times.get(i));
        arrivalDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.arrival_time)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        try {
                            service2.acceptOrder(times.get(which));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
        trackDialog(arrivalDialog);
        arrivalDialog.show();
    }

    void showTariffDialog(final List rates) {
        // A tap on the rate name, a current order and a non-empty list are all needed. On an early
        // return tariffRequested stays set for the next list.
        if (!tariffRequested || currentOrder2 == null || rates == null || rates.isEmpty()) return;
        showRates(R.string.choose_tariff, rates, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                try {
                    // The raw list is cast element by element, so it must hold Rate objects.
                    service2.setRate(((Rate) rates.get(which)).getId());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Тариф таксометра для поездки без заказа службы.
     */
    void showTaximeterTariffDialog(final List rates) {
        // The opposite of showTariffDialog on currentOrder2: with no current order, the chosen
        // rate starts a stand-alone taxometer.
        if (!tariffRequested || currentOrder2 != null || rates == null || rates.isEmpty()) return;
        showRates(R.string.taximeter_tariff, rates, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                try {
                    service2.startTaxometer(((Rate) rates.get(which)).getId());
                    // The page changes only after startTaxometer returns normally.
                    showPage(TAXOMETR_PAGE);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showRates(int title, List rates, DialogInterface.OnClickListener listener) {
        // Clearing the flag here means one tap opens at most one tariff dialog.
        tariffRequested = false;
        String[] names = new String[rates.size()];
        for (int i = 0; i < names.length; i++) names[i] = ((Rate) rates.get(i)).getName();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setItems(names, listener).create();
        trackDialog(dialog);
        dialog.show();
    }

    private void showProfileDialog() {
        final List<Profile> profiles;
        try {
            // If the profiles cannot be fetched, no dialog is shown.
            profiles = service2.getProfiles();
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }
        String[] names = new String[profiles.size()];
        for (int i = 0; i < names.length; i++) names[i] = profiles.get(i).getName();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        try {
                            // The index picked maps back to the same list the names were built
                            // from.
                            service2.selectProfile(profiles.get(which).getId());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }).create();
        trackDialog(dialog);
        dialog.show();
    }

    // Платная смена: подтверждение уже отправлено службе, диалоги сообщают условия.
    void showStartSessionDialog(String message, double amount) {
        // The amount is formatted by the string resource together with the message.
        showMessage(getString(R.string.session_start, message, amount));
    }

    void showSessionBillingDialog(String message, double amount, Date date) {
        showMessage(getString(R.string.session_billing, message, amount,
                DateFormat.getDateTimeInstance().format(date)));
    }

    void showSessionAskDialog(String message, double amount, int fee) {
        showMessage(getString(R.string.session_ask, message, amount, fee));
    }

    /**
     * Чек заказа: QR-код для клиента.
     */
    void askPrintInvoice(int orderId, String qrCode) {
        // The wait dialog closes first, even when the QR encoding then fails and nothing else is
        // shown.
        receiptDialog.dismiss();
        ImageView image = new ImageView(this);
        try {
            // Encoded at 400 by 400. Each matrix cell becomes one pixel, black when set, so the
            // loop below makes 160000 setPixel calls.
            BitMatrix matrix = new QRCodeWriter().encode(qrCode, BarcodeFormat.QR_CODE, 400, 400);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int x = 0; x < matrix.getWidth(); x++)
                for (int y = 0; y < matrix.getHeight(); y++)
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            image.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.invoice_title, orderId))
                .setView(image)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        trackDialog(dialog);
        dialog.show();
    }

    void showGpsDisabledDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.gps_disabled)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // OK opens the system location settings; Cancel only closes the dialog.
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        trackDialog(dialog);
        dialog.show();
    }

    /**
     * asklogin: логин и пароль этого запуска передаются службе, она подключается.
     */
    void showLoginDialog() {
        final EditText login = new EditText(this);
        login.setHint(R.string.settings_login);
        final EditText password = new EditText(this);
        password.setHint(R.string.settings_password);
        // The password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(login);
        fields.addView(password);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(fields)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        try {
                            // The login is trimmed and the password is sent exactly as typed. This
                            // dialog writes nothing to preferences itself.
                            service2.setCredentials(login.getText().toString().trim(), password.getText().toString());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
        trackDialog(dialog);
        dialog.show();
    }

    /**
     * Реклама из уведомления, открывшего экран.
     */
    void showAdvertDialog() {
        Intent intent = getIntent();
        // Any advert dialog still open is dismissed before the new one is built, so only the
        // latest advert stays up.
        adsAdapter.stop();
        adsAdapter.dialog = new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra(EXTRA_ADVERT_TITLE))
                .setMessage(intent.getStringExtra(EXTRA_ADVERT_TEXT))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        trackDialog(adsAdapter.dialog);
        adsAdapter.dialog.show();
    }

    /**
     * Фотоотчёт, которого требует служба; reason - причина отказа в прошлом отчёте или пусто.
     */
    void requestPhotoReport(String reason) {
        // A reason is shown only when it is non-empty, and the photo screen opens in either case.
        if (reason != null && reason.length() > 0) showMessage(reason);
        Intent intent = new Intent(this, su.zenlebex.client5_Ekonomvoditelskiyterminal.photo.PhotoActivity.class);
        // The extra is the string "1", not a boolean.
        intent.putExtra("start_camera", "1");
        startActivity(intent);
    }

    // Заказ вдогонку (OrderOnTheRunLayout)

    /**
     * Водитель берёт заказ вдогонку: подтверждение с временем подачи, как у предложенного заказа.
     */
    void startCall(Order order, Integer wait) {
        if (order == null) return;
        try {
            // wait is passed on unchanged, so it may be null.
            service2.acceptFollowingOrder(order.getId(), wait);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void bindOrder(Order order, Integer wait) {
        // An order without a source gets an empty label that is still made visible.
        orderController.showQueuedOrders(order.hasSource() ? order.getSource().toString() : "");
    }

    /**
     * Возвращает экран текущего заказа: начатого - таксометр.
     */
    void restoreOrderState() {
        // Does nothing without a current order. A started order opens the taxometer page 2, any
        // other order opens the order page 11.
        if (currentOrder2 != null) showPage(currentOrder2.isInProgress() ? TAXOMETR_PAGE : ORDER_PAGE);
    }

    void onFollowingOrderExpired() {
        restoreOrderState();
    }

    /**
     * Формат денежных сумм валюты из настроек.
     */
    static class Currency {
        final String balanceFormat;
        final String amountFormat;

        Currency(String sign) {
            balanceFormat = "%.2f " + sign;
            amountFormat = "%.2f " + sign;
        }
    }

    /**
     * Занятость водителя, число объявлений и предварительных заказов на основном экране.
     */
    class BusyController {
        boolean busy;
        int announcements;
        int reserved;

        /**
         * Each setter stores its value and redraws the one status line, so busy, announcements and
         * reserved always appear together. For example, busy with 3 and 1 shows the busy text
         * followed by busy_counts built from 3 and 1.
         */
        void setBusy(boolean busy) {
            this.busy = busy;
            update();
        }

        void setAnnouncementCount(int count) {
            announcements = count;
            update();
        }

        void setReservedCount(int count) {
            reserved = count;
            update();
        }

        private void update() {
            ((TextView) findViewById(R.id.busyStatus)).setText(getString(busy ? R.string.busy : R.string.free)
                    + "  " + getString(R.string.busy_counts, announcements, reserved));
        }
    }

    /**
     * Экран текущего заказа.
     */
    class OrderController {
        Order order;
        boolean enabled = true;
        boolean hidePrice;

        /**
         * hidePrice is stored because startOrderTimer passes orderController.hidePrice back in,
         * keeping the current choice.
         */
        void setOrderOptions(boolean enabled, boolean hidePrice, boolean callEnabled) {
            this.enabled = enabled;
            this.hidePrice = hidePrice;
            findViewById(R.id.orderPriceTextView).setVisibility(hidePrice ? View.GONE : View.VISIBLE);
            findViewById(R.id.onplaceButton).setEnabled(enabled);
            findViewById(R.id.startOrderButton).setEnabled(enabled);
        }

        /**
         * Новый текущий заказ открывает свой экран, снятый заказ возвращает на основной.
         */
        void setOrder(Order order) {
            // Counts as changed when there was no order before or the id differs. A repeat with
            // the same id only stores the newer object. getId() is compared with equals, so it
            // must be non-null.
            boolean changed = order != null && (this.order == null || !order.getId().equals(this.order.getId()));
            this.order = order;
            if (order == null || changed) {
                // The chat is switched only when the order changes or is cleared, so updates to
                // the same order keep it open.
                chatView.setOrder(order);
                chatView.setVisibility(order != null && order.isChatEnabled() ? View.VISIBLE : View.GONE);
            }
            if (order == null) {
                arrivalState.reset();
                // A pending arrival-time dialog is dismissed so the driver cannot answer for an
                // order that is gone.
                if (arrivalDialog != null) arrivalDialog.dismiss();
                if (currentPage == ORDER_PAGE || currentPage == TAXOMETR_PAGE) showPage(MAIN_PAGE);
            } else if (changed) {
                show(order);
                // The payment-wait page 14 and the preorder page 12 are not left when a new order
                // arrives.
                if (currentPage != 14 && currentPage != 12) restoreOrderState();
            }
        }

        void showOrder(Order order) {
            setOrder(order);
        }

        /**
         * Изменённый текущий заказ.
         */
        void updateOrder(Order order, boolean active) {
            // Inactive updates are dropped entirely, and currentOrder2 is not touched.
            if (!active) return;
            setCurrentOrder(order);
            // экран, открытый во время заказа, показывает его страницу
            if (this.order == null) {
                setOrder(order);
                return;
            }
            // Redraws the details and route in place, without changing the page or resetting the
            // chat.
            this.order = order;
            show(order);
        }

        private void show(Order order) {
            // Both Runnables run synchronously on the calling thread rather than being posted.
            new OrderDetailsRunnable(callback, order).run();
            new RouteViewRunnable(callback, order).run();
        }

        /**
         * With chooseTime the order is being offered: the accept button replaces "on place" and
         * the time dialog opens at once. The reject button is shown in both cases.
         */
        void showArrivalControls(boolean chooseTime, boolean hidePrice, boolean callEnabled) {
            // The current enabled value is kept; only hidePrice changes.
            setOrderOptions(enabled, hidePrice, callEnabled);
            findViewById(R.id.onplaceButton).setVisibility(chooseTime ? View.GONE : View.VISIBLE);
            findViewById(R.id.acceptOrderButton).setVisibility(chooseTime ? View.VISIBLE : View.GONE);
            findViewById(R.id.rejectOrderButton).setVisibility(View.VISIBLE);
            if (chooseTime) showArrivalTimeDialog();
        }

        void showQueuedOrders(String label) {
            TextView view = (TextView) findViewById(R.id.queuedOrderLabel);
            view.setText(label);
            view.setVisibility(View.VISIBLE);
        }

        void hideQueuedOrders() {
            findViewById(R.id.queuedOrderLabel).setVisibility(View.GONE);
        }

        void resetRoute() {
            ((RouteToggleView) findViewById(R.id.taxRoutePointsView)).reset();
        }

        void stopWaiting() {
            arrivalState.reset();
        }

        void setExtrasAvailable(boolean available) {
            findViewById(R.id.extrasTextView).setEnabled(available);
        }
    }

    /**
     * Отсчёт времени на экране заказа: выбор времени подачи, затем подача и ожидание клиента.
     */
    class ArrivalState implements Runnable {
        boolean confirmed;
        int seconds;

        void setTime(int seconds) {
            this.seconds = seconds;
            show();
        }

        void reset() {
            mainHandler.removeCallbacks(this);
            seconds = 0;
            show();
        }

        void setConfirmed(boolean confirmed) {
            this.confirmed = confirmed;
        }

        /**
         * Без подтверждения отсчитывает timeout секунд на выбор времени, иначе время подачи.
         */
        void start(Integer timeout) {
            // Unconfirmed, timeout replaces seconds; confirmed, the seconds from setTime stay and
            // timeout is ignored. Pending ticks are removed first so that two countdowns never run
            // at once.
            if (!confirmed) seconds = timeout;
            mainHandler.removeCallbacks(this);
            run();
        }

        /**
         * Shows the value and then lowers it. For example, 3 shows 00:03, 00:02 and 00:01, then
         * the label clears at 0 and no tick is reposted.
         */
        @Override
        public void run() {
            show();
            if (seconds > 0) {
                seconds--;
                mainHandler.postDelayed(this, 1000);
            }
        }

        /**
         * Minutes and seconds; for example, 125 shows 02:05.
         */
        private void show() {
            ((TextView) findViewById(R.id.arrivalTimeView)).setText(seconds > 0
                    ? String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60) : "");
        }
    }

    /**
     * Районы: водители, свободные заказы, место в очереди района, где водитель отмечен.
     */
    static class Region {
        final int id;
        final String name;
        int drivers;
        int freeOrders;
        boolean marked;

        Region(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            // The adapter's row text. For example, region "North" with 5 drivers and 2 free orders
            // reads "North  5 / 2".
            return String.format(Locale.getDefault(), "%s  %d / %d", name, drivers, freeOrders);
        }
    }

    class RegionAdapter extends ArrayAdapter<Region> {

        RegionAdapter(Context context) {
            // The activated layout lets setActivated in getView highlight the marked region.
            super(context, android.R.layout.simple_list_item_activated_1);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = super.getView(index, convertView, parent);
            view.setActivated(getItem(index).marked);
            return view;
        }

        /**
         * Linear search returning the first region with the id, or null for an unknown id; the
         * callers below then do nothing.
         */
        private Region find(int id) {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).id == id) return getItem(i);
            }
            return null;
        }

        /**
         * Перечитывает районы из файла regions, записанного службой ("id,name" в строке).
         */
        void reload() {
            clear();
            for (String line : readLines("regions")) {
                // Only the first comma splits, so names may contain commas. For example,
                // "12,Airport" gives id 12. A line without a comma gets its position as its id. A
                // non-numeric id is logged and the line skipped.
                String[] parts = line.split(",", 2);
                try {
                    add(parts.length > 1 ? new Region(Integer.parseInt(parts[0].trim()), parts[1])
                            : new Region(getCount(), parts[0]));
                } catch (NumberFormatException e) {
                    Log.w("skat", "Район: " + line);
                }
            }
        }

        void setCounts(int region, int drivers, int freeOrders) {
            Region r = find(region);
            if (r == null) return;
            r.drivers = drivers;
            r.freeOrders = freeOrders;
            // Redraws the rows so the new counts show in toString.
            notifyDataSetChanged();
        }

        void updateFreeOrdersCount(int region, int count) {
            Region r = find(region);
            if (r == null) return;
            r.freeOrders = count;
            notifyDataSetChanged();
        }

        void setFreeOrdersCount(int region, int count) {
            // Same as updateFreeOrdersCount.
            updateFreeOrdersCount(region, count);
        }

        /**
         * Число водителей одного района (Q).
         */
        void setDriversCount(int region, int drivers) {
            Region r = find(region);
            if (r == null) return;
            r.drivers = drivers;
            notifyDataSetChanged();
        }

        /**
         * Место водителя в очереди района, где он зарегистрирован; 0 - не в очереди.
         */
        void setPosition(int position) {
            ((TextView) findViewById(R.id.queuePositionView)).setText(position > 0
                    ? getString(R.string.queue_position, position) : "");
        }

        /**
         * Отмечает район, в очереди которого стоит водитель.
         */
        void selectItem(int region) {
            // Clearing also resets the queue label through setPosition(0). At most one region is
            // marked, and an unknown id leaves none marked.
            clearMarks();
            Region r = find(region);
            if (r != null) r.marked = true;
            notifyDataSetChanged();
        }

        void clearMarks() {
            for (int i = 0; i < getCount(); i++) getItem(i).marked = false;
            setPosition(0);
            notifyDataSetChanged();
        }
    }

    /**
     * Свободные заказы района: строки протокола NFORDS или готовые подписи FO.
     */
    class FreeOrderAdapter extends ArrayAdapter<String> {
        /**
         * Parallel to the rows: one entry per row, null for rows added by addOrder.
         */
        final List<Integer> ids = new ArrayList<Integer>();

        FreeOrderAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        void setItems(String[] lines) {
            clear();
            ids.clear();
            // A full list replaces any rows added one at a time, so their position map is cleared
            // too.
            addedFreeOrderIds.clear();
            for (String line : lines) {
                FreeOrderItem item = new FreeOrderItem(line, true, extras);
                ids.add(item.orderId);
                // Each row has up to four lines: amount, source → destination, then the comment or
                // an empty line.
                add(String.format("%s\n%s → %s\n%s", item.amount, item.source, item.destination,
                        item.comment != null ? item.comment : ""));
            }
        }

        void addOrder(String label) {
            // The null placeholder keeps ids aligned with row positions, so the click handler
            // falls back to addedFreeOrderIds.
            ids.add(null);
            add(label);
        }

        @Override
        public void clear() {
            // ids is cleared together with the rows so positions stay aligned; addedFreeOrderIds
            // is left to the callers.
            super.clear();
            ids.clear();
        }
    }

    /**
     * Предварительные заказы.
     */
    class ReservedAdapter extends ArrayAdapter<Order> {
        ReservedAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        void addOrder(Order order) {
            add(order);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(index, convertView, parent);
            Order order = getItem(index);
            // Rows show the time and the source's text, or just the time when there is no source.
            view.setText(order.getTime() + "  " + (order.hasSource() ? order.getSource() : ""));
            return view;
        }
    }

    /**
     * Показ рекламы; останавливается, когда служба выключена.
     */
    static class AdsAdapter {
        AlertDialog dialog;

        void stop() {
            // Dismisses the last advert dialog if there is one.
            if (dialog != null) dialog.dismiss();
        }
    }

    /**
     * Звуки экрана.
     */
    static class SoundHelper {
        final SoundPlayer player;

        SoundHelper(Context context) {
            // The application context keeps the player from holding a reference to the activity.
            player = new SoundPlayer(context.getApplicationContext());
        }

        void playSound(int sound) {
            player.play(sound);
        }
    }
}
