/*
 * Robolectric tests of the main screen driven by SkatService over a real loopback socket, with the
 * test playing the dispatch server in a line-based text protocol. setUp stores the server address
 * and credentials, makes binding deliver the created service, starts it, accepts its connection,
 * waits for its login line and answers with a session id. Each test then sends server lines with
 * send, reads the app's replies with expect and polls the screen with waitFor. tearDown
 * disconnects the service, closes both sockets and drops the process-wide AppDatabase instance.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.cabinet.WebViewActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.photo.PhotoActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.RouteToggleView;

/** The main screen bound to the service, with this test playing the dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ServerSocket server;
    /**
     * The current connection with its reader and writer; accept replaces all three when the
     * service connects again.
     */
    private Socket socket;
    private BufferedReader in;
    private Writer out;
    /**
     * Kept so tests can read the service's state and disconnect it at the end.
     */
    private ServiceController<SkatService> serviceController;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free loopback port, handed to the app as mainPort; 5 is the accept
        // backlog.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // A 10 s accept timeout makes a service that never connects fail the test rather than hang
        // it.
        server.setSoTimeout(10000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.getLocalPort()))
                .putString("login", "driver7").putString("password", "secret").commit();
        serviceController = Robolectric.buildService(SkatService.class).create();
        // Robolectric runs no real binding: this makes bindService for SkatService return the
        // binder of the service created above, so the activity and the tests share one service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class),
                serviceController.get().onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is set up and bound before startCommand; the connection that accept takes
        // comes after the start.
        serviceController.startCommand(0, 1);
        accept();
        // The service logs in first; expect skips any earlier lines until one starts with $LOGIN.
        expect("$LOGIN");
        // Session id s1; the reconnect test later expects it back in $RESUME;s1.
        send("SID;s1");
    }

    @After
    public void tearDown() throws Exception {
        serviceController.get().disconnect();
        socket.close();
        server.close();
        // The database is one per process: the next test must not see these orders.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    /**
     * After login, connectionStatus must show main_states[1]; BLNC;150 must show as 150.00, so the
     * balance is formatted with two decimals.
     */
    @Test
    public void showsConnectionStateAndBalance() throws Exception {
        waitFor("connected", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.connectionStatus).equals(activity.getResources().getStringArray(R.array.main_states)[1]);
            }
        });
        send("BLNC;150");
        waitFor("balance", new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.balanceStatus).startsWith("150.00");
            }
        });
    }

    /**
     * The screen is closed before the order arrives; the service still receives it and
     * acknowledges with $RCV;78, and a newly built screen must show the offer from the service's
     * state.
     */
    @Test
    public void screenOpenedAfterTheOrderArrivedShowsIt() throws Exception {
        activity.finish();
        send("ORDJSON;{\"orderId\":78,\"status\":1,\"source\":{\"address\":\"Mira 3\"}}");
        expect("$RCV;78");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("order page", new Callable<Boolean>() {
            public Boolean call() {
                return activity.currentPage == 11 && visible(R.id.acceptOrderButton);
            }
        });
    }

    /**
     * RESORD binds booking 601 to the service's order state; a reopened screen must neither take
     * it as currentOrder2 nor switch to page 11, which the other tests reach when an order is
     * offered.
     */
    @Test
    public void reopenedScreenLeavesABookingInTheLists() throws Exception {
        send("RESORD;601;12:30;x;Econom;Lenina 1");
        waitFor("booking bound", new Callable<Boolean>() {
            public Boolean call() {
                return Integer.valueOf(601).equals(serviceController.get().orderState.getOrderId());
            }
        });
        reopen();
        assertEquals(null, activity.currentOrder2);
        assertFalse(activity.currentPage == 11);
    }

    /**
     * RTS delivers rate 1 as JSON; once the taximeter knows it, a trip is started through the
     * service, and a reopened screen must open on page 2.
     */
    @Test
    public void reopenedScreenShowsAnOwnTripOnTheTaximeter() throws Exception {
        send("RTS;k1;{\"id\":1,\"name\":\"Town\",\"price\":50,\"km_price\":20}");
        waitFor("rates", new Callable<Boolean>() {
            public Boolean call() {
                return serviceController.get().taxometer.findRate(1) != null;
            }
        });
        activity.service2.startTaxometer(1);
        reopen();
        assertEquals(Integer.valueOf(2), activity.currentPage);
    }

    /**
     * ORDST for order 79 with value 95 must bring the screen back to page 1 with the
     * order_cancelled dialog shown.
     */
    @Test
    public void orderCancelledByTheServerIsAnnounced() throws Exception {
        send("ORDJSON;{\"orderId\":79,\"status\":1,\"source\":{\"address\":\"Lenina 1\"}}");
        waitFor("order page", new Callable<Boolean>() {
            public Boolean call() {
                return activity.currentPage == 11;
            }
        });
        send("ORDST;79;95");
        waitFor("cancellation", new Callable<Boolean>() {
            public Boolean call() {
                return activity.currentPage == 1 && dialogShows(activity.getString(R.string.order_cancelled));
            }
        });
    }

    /**
     * The first order has a rate with amountShown and source coordinates, which show the source
     * navigation button, and is then cancelled to clear the state. The second has no rate, no
     * comment and no coordinates, is noncash and has one waypoint and a destination: it must list
     * that one waypoint, show a space plus the noncash label as its comment, leave the price empty
     * and hide the navigation button.
     */
    @Test
    public void orderWithoutRateOrCommentShowsItsStopsAndPayment() throws Exception {
        send("ORDJSON;{\"orderId\":79,\"status\":1,\"cost\":100,\"rate\":{\"id\":1,\"amountShown\":true},"
                + "\"source\":{\"address\":\"Lenina 1\",\"lat\":55.7,\"lon\":37.6}}");
        waitFor("order with a rate", new Callable<Boolean>() {
            public Boolean call() {
                return activity.currentPage == 11 && visible(R.id.startSrcNavButton);
            }
        });
        send("ORDST;79;95");
        waitFor("cancellation", new Callable<Boolean>() {
            public Boolean call() {
                return activity.currentPage == 1;
            }
        });
        send("ORDJSON;{\"orderId\":80,\"status\":1,\"noncash\":true,\"source\":{\"address\":\"Lenina 1\"},"
                + "\"waypoints\":[{\"address\":\"Mira 2\"}],\"destination\":{\"address\":\"Gagarina 3\"}}");
        waitFor("order page", new Callable<Boolean>() {
            public Boolean call() {
                return activity.currentPage == 11;
            }
        });
        assertEquals(1, ((RouteToggleView) activity.findViewById(R.id.routeToggleView)).getWaypoints().size());
        assertEquals(" " + activity.getString(R.string.noncash), text(R.id.commentTextView));
        assertEquals("", text(R.id.orderPriceTextView));
        assertFalse(visible(R.id.startSrcNavButton));
    }

    /**
     * Full flow of an offered order: the offer shows the accept button and a time-choice dialog,
     * choosing item 0 sends the confirmation, and after the server's CFRM come arrival, trip
     * start, the taximeter and completion, ending on page 1 with no current order.
     */
    @Test
    public void takesOfferedOrderThroughArrivalTripAndCompletion() throws Exception {
        send("ORDJSON;{\"orderId\":77,\"status\":1,\"source\":{\"address\":\"Lenina 1\",\"lat\":55.7,\"lon\":37.6}}");
        waitFor("order page", new Callable<Boolean>() {
            public Boolean call() {
                return activity.currentPage == 11 && visible(R.id.acceptOrderButton);
            }
        });
        // выбор времени подачи
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The confirmation line carries the chosen time after the id, so only its prefix is
        // checked.
        assertTrue(expect("$CFRM;77;").length() > 0);
        // The server's confirmation is what swaps the accept button for the arrival controls.
        send("CFRM;77;5");
        waitFor("arrival controls", new Callable<Boolean>() {
            public Boolean call() {
                return visible(R.id.onplaceButton) && !visible(R.id.acceptOrderButton);
            }
        });
        click(R.id.onplaceButton);
        expect("$ONPLACE;77");
        click(R.id.startOrderButton);
        expect("$ORDST;77;4");
        // click drains the looper, so the switch to page 2 after starting the trip is checked
        // without waiting.
        assertEquals(Integer.valueOf(2), activity.currentPage);
        waitFor("taximeter running", new Callable<Boolean>() {
            public Boolean call() {
                return visible(R.id.standActivateButton);
            }
        });
        click(R.id.standActivateButton);
        waitFor("trip result", new Callable<Boolean>() {
            public Boolean call() {
                return visible(R.id.taxometrCloseButton);
            }
        });
        click(R.id.taxometrCloseButton);
        // Closing the taximeter sends $CMPLT;77, and only the server's CMPLTOK returns the screen
        // to page 1.
        expect("$CMPLT;77");
        send("CMPLTOK;77");
        waitFor("back on the main page", new Callable<Boolean>() {
            public Boolean call() {
                return activity.currentPage == 1 && activity.currentOrder2 == null;
            }
        });
    }

    /**
     * RGNSLST lists regions as id,name pairs separated by semicolons, giving two entries. Picking
     * the first asks for its free orders with $NFORDS;1; the pipe-separated reply fills the list
     * and hides the progress view, and picking that order sends $FORD;501.
     */
    @Test
    public void showsFreeOrdersOfARegionAndTakesOne() throws Exception {
        send("RGNSLST;1,Centre;2,Station");
        final ListView regions = (ListView) activity.findViewById(R.id.regionsListView);
        waitFor("regions", new Callable<Boolean>() {
            public Boolean call() {
                return regions.getAdapter().getCount() == 2;
            }
        });
        click(R.id.regionsButton);
        regions.performItemClick(null, 0, 0);
        expect("$NFORDS;1");
        send("NFORDS;501|1|250|Lenina 1|Mira 5|note|Ivan|55.7|37.6|12:00|Taxi|3.5");
        final ListView orders = (ListView) activity.findViewById(R.id.freeOrderListView);
        waitFor("free orders", new Callable<Boolean>() {
            public Boolean call() {
                return orders.getAdapter().getCount() == 1 && !visible(R.id.freeOrdersProgress);
            }
        });
        orders.performItemClick(null, 0, 0);
        expect("$FORD;501");
    }

    /**
     * After Q;2;7 and POS;2;3, region 2, second in the list, must be marked with 7 drivers and a
     * queue position must show. Closing the socket must set connectionState to 1 and empty the
     * region list; after reconnecting, the regions come back.
     */
    @Test
    public void regionListMarksTheQueueCountsDriversAndComesBackAfterReconnect() throws Exception {
        send("RGNSLST;1,Centre;2,Station");
        final ListView regions = (ListView) activity.findViewById(R.id.regionsListView);
        send("Q;2;7");
        send("POS;2;3");
        waitFor("region 2 marked with its drivers", new Callable<Boolean>() {
            public Boolean call() {
                if (regions.getAdapter().getCount() < 2) return false;
                MainActivity.Region station = (MainActivity.Region) regions.getAdapter().getItem(1);
                return station.marked && station.drivers == 7 && !text(R.id.queuePositionView).isEmpty();
            }
        });
        socket.close();
        waitFor("offline", new Callable<Boolean>() {
            public Boolean call() {
                return serviceController.get().connectionState == 1 && regions.getAdapter().getCount() == 0;
            }
        });
        // Moves the main looper's clock 5 s ahead so a delayed reconnect posted there runs without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        accept();
        // The new connection resumes with the session id s1 given at login.
        expect("$RESUME;s1");
        send("SID;s1");
        waitFor("regions back", new Callable<Boolean>() {
            public Boolean call() {
                return regions.getAdapter().getCount() == 2;
            }
        });
    }

    /**
     * With asklogin set, a reopened screen asks for login and password in a dialog. Confirming it
     * empty shows the not-enough-data toast; filling both fields connects with $LOGIN;ivan;pw on a
     * new connection; a further reopen shows no dialog.
     */
    @Test
    public void askLoginAsksTheDriverAndConnectsWithWhatHeEnters() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("asklogin", true).commit();
        reopen();
        loginDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Недостаточно данных для подключения"));
        reopen();
        AlertDialog dialog = loginDialog();
        // The dialog's view holds the login field at index 0 and the password field at index 1.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("ivan");
        ((EditText) fields.getChildAt(1)).setText("pw");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        accept();
        expect("$LOGIN;ivan;pw");
        reopen();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * A repeated FO for 502 adds no second entry: three lines give two orders, 502 first.
     */
    @Test
    public void takesAFreeOrderAnnouncedOneByOne() throws Exception {
        send("FO;502;1;Lenina 2;Mira 7");
        send("FO;502;1;Lenina 2;Mira 7");
        send("FO;503;1;Lenina 3;Mira 8");
        final ListView orders = (ListView) activity.findViewById(R.id.freeOrderListView);
        // Waiting for Lenina 3 as the last entry ensures all three lines were handled before
        // counting.
        waitFor("announced orders", new Callable<Boolean>() {
            public Boolean call() {
                int count = orders.getAdapter().getCount();
                return count > 0 && String.valueOf(orders.getAdapter().getItem(count - 1)).contains("Lenina 3");
            }
        });
        assertEquals(2, orders.getAdapter().getCount());
        orders.performItemClick(null, 0, 0);
        expect("$FORD;502");
    }

    /**
     * A repeated RO for 601 is listed once, so three lines give two preorders. Picking the first
     * opens page 12 showing its time 12:30, and back goes to page 3.
     */
    @Test
    public void showsPreorders() throws Exception {
        send("RO;601;12:30;x;Econom;Lenina 1;Mira 5");
        send("RO;601;12:30;x;Econom;Lenina 1;Mira 5");
        send("RO;1;13:00;x;Econom;Lenina 2;Mira 6");
        final ListView list = (ListView) activity.findViewById(R.id.regularOrdersListView);
        waitFor("preorders", new Callable<Boolean>() {
            public Boolean call() {
                int count = list.getAdapter().getCount();
                return count > 0 && Integer.valueOf(1).equals(((Order) list.getAdapter().getItem(count - 1)).getId());
            }
        });
        assertEquals(2, list.getAdapter().getCount());
        click(R.id.preordersButton);
        list.performItemClick(null, 0, 0);
        assertEquals(Integer.valueOf(12), activity.currentPage);
        assertEquals("12:30", text(R.id.resTimeTextView));
        activity.onBackPressed();
        assertEquals(Integer.valueOf(3), activity.currentPage);
    }

    /**
     * ERR shows its third field as the dialog message.
     */
    @Test
    public void showsServerMessage() throws Exception {
        send("ERR;failed;Check the documents");
        waitFor("message", new Callable<Boolean>() {
            public Boolean call() {
                return dialogShows("Check the documents");
            }
        });
    }

    /**
     * BAN;30 shows you_are_blocked formatted with 30.
     */
    @Test
    public void showsBan() throws Exception {
        send("BAN;30");
        waitFor("ban", new Callable<Boolean>() {
            public Boolean call() {
                return dialogShows(activity.getString(R.string.you_are_blocked, 30));
            }
        });
    }

    /**
     * Menu items follow flags stored in preferences: cabinet_enabled 1 shows the cabinet item,
     * photo_enable 0 hides photo, and promised payment, with no flag stored, stays hidden. Back on
     * the main screen finishes it with RESULT_OK.
     */
    @Test
    public void menuShowsTheScreensTheServerEnablesAndBackExitsWithOk() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("cabinet_enabled", "1").putString("photo_enable", "0").commit();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_cabinet).isVisible());
        assertFalse(menu.findItem(R.id.menu_photo).isVisible());
        assertFalse(menu.findItem(R.id.menu_promised_payment).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_cabinet));
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * PHOTOREPORT must open PhotoActivity with a start_camera extra.
     */
    @Test
    public void photoReportRequestOpensTheCamera() throws Exception {
        send("PHOTOREPORT;reject;Blurry");
        waitFor("photo report", new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so each polling round sees the same start.
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(PhotoActivity.class.getName())
                        && next.getStringExtra("start_camera") != null;
            }
        });
    }

    /**
     * Finishing and building a new instance mimics leaving and coming back; the shared service
     * keeps its state across the two.
     */
    private void reopen() {
        activity.finish();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog loginDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The login dialog is recognized by its LinearLayout of input fields.
        assertTrue(dialog.isShowing() && shadowOf(dialog).getView() instanceof LinearLayout);
        return dialog;
    }

    /** Takes the service's next connection. */
    private void accept() throws Exception {
        socket = server.accept();
        // A 10 s read timeout, so expect cannot block forever on a silent app.
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    private boolean dialogShows(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is checked, so an older dialog still open does not count.
        return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Draining the main looper lets the UI work posted by the click take effect before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String line) throws Exception {
        // Each protocol line ends with \n, and flush sends it at once.
        out.write(line + "\n");
        out.flush();
    }

    /** Reads the app's lines until one starts with prefix. */
    private String expect(String prefix) throws Exception {
        // The deadline is checked between lines, while each readLine is bounded by the socket
        // timeout; null means the app closed the connection.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String line = in.readLine();
            if (line == null) break;
            if (line.startsWith(prefix)) return line;
        }
        fail("no " + prefix);
        return null;
    }

    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Up to 400 rounds of 25 ms, about 10 s, draining the main looper each round so work
        // posted by the service's threads reaches the screen.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }
}
