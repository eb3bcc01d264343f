/*
 * Checks the follow-up order card in MainActivity without a running service: binding to
 * SkatService is refused, and the activity's service2 is replaced by a dynamic proxy that records
 * calls as strings. The test passes an order through the activity callback and runs the main
 * looper. It then presses the accept button and checks that the card hides and the accept command
 * carries the order id. It then reshows the card with a short limit and waits in real time, so
 * that the card expires by itself and records a single reject.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;

@RunWith(RobolectricTestRunner.class)
public class OrderOnTheRunLayoutTest {

    @Test
    public void followUpOrderIsTakenOrRunsOut() throws Exception {
        // Shared by the proxy and the assertions; entries keep the order in which the card called
        // the service.
        final List<String> commands = new ArrayList<>();
        // служба не подключается: ее связку заменяет запись команд
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), SkatService.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The handler returns null for every method, so only void or object-returning
        // SkatServiceApi methods can be reached; a primitive return type would fail on unboxing.
        activity.service2 = (SkatServiceApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SkatServiceApi.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("sendCommand")) commands.add((String) args[0]);
                        if (method.getName().equals("rejectFollowingOrder")) commands.add("reject");
                        // String concatenation turns the first argument into text, so the order id
                        // 77 is recorded as "accept 77".
                        if (method.getName().equals("acceptFollowingOrder")) commands.add("accept " + args[0]);
                        return null;
                    }
                });
        OrderOnTheRunLayout card = (OrderOnTheRunLayout) activity.findViewById(R.id.orderOnTheRunLayout);
        // Only orderId and the source address are given; the id is what the accept command
        // reports.
        Order order = new Order(new JSONObject("{\"orderId\":77,\"source\":{\"address\":\"Майская, 15\"}}"));

        activity.callback.onOrderOnTheRun(order, false);
        // Runs whatever the callback queued on the main looper before the card's visibility is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Майская, 15", ((TextView) card.findViewById(R.id.src_address_view)).getText().toString());
        card.findViewById(R.id.apply_button).performClick();
        assertEquals(View.GONE, card.getVisibility());
        assertEquals("accept 77", commands.get(0));
        assertTrue(card.sending);

        // без ответа водителя предложение истекает (отсчет идет по настоящим секундам)
        card.reject();
        // Cleared after reject() so that anything that call recorded does not count in the timeout
        // check below.
        commands.clear();
        // The 2 is the offer's countdown; the 3000 ms sleep below leaves one second past it before
        // the looper is run.
        card.show(order, 2);
        assertEquals(View.VISIBLE, card.getVisibility());
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, card.getVisibility());
        assertFalse(card.active);
        // Exactly one entry: the expiry sends a single reject and nothing else.
        assertEquals(Arrays.asList("reject"), commands);
    }
}
