/*
 * Fills the order details screen from one Order. It resets and refills the route toggle view, then
 * sets the show-info button, extras, registration time, client line, comment with its priority and
 * non-cash notes, price lines and the source and destination navigator buttons. Each view is
 * looked up through the activity, and settings come from getBooleanSetting, getString and
 * getCurrency. When the order has no rate, run stops after the comment: it clears the price and
 * hides both navigator buttons.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.graphics.Color;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Client;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.PriorityLevel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Service;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.RouteToggleView;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

class OrderDetailsRunnable implements Runnable {
    private final Order order;
    private final ServiceCallback callback;

    OrderDetailsRunnable(ServiceCallback callback, Order order) {
        this.callback = callback;
        this.order = order;
    }

    public void run() {
        TextView clientView = (TextView) callback.activity.findViewById(R.id.clientTextView);
        TextView commentView = (TextView) callback.activity.findViewById(R.id.commentTextView);
        TextView priceView = (TextView) callback.activity.findViewById(R.id.orderPriceTextView);
        LinearLayout priorityIndicator = (LinearLayout) callback.activity.findViewById(R.id.priorityIndicator);
        Button srcNavButton = (Button) callback.activity.findViewById(R.id.startSrcNavButton);
        Button dstNavButton = (Button) callback.activity.findViewById(R.id.startDstNavButton);

        // The route view is reset before any set call, so points from the previously shown order
        // do not remain when this order lacks a source or destination.
        RouteToggleView routeView = (RouteToggleView) callback.activity.findViewById(R.id.routeToggleView);

        // Обнуляем маршрут
        routeView.reset();

        // The show-info button is set explicitly in both branches, so it never keeps the state
        // left by a previous order.
        if(order.isInfoHidden()) {
            callback.activity.findViewById(R.id.taxShowInfoButton).setVisibility(View.GONE);
        } else {
            callback.activity.findViewById(R.id.taxShowInfoButton).setVisibility(View.VISIBLE);
        }

        // Доп. опции заказа
        TextView extrasView = (TextView) callback.activity.findViewById(R.id.extrasTextView);
        extrasView.setText(order.getExtrasText(callback.activity.extras));
        // The null guard turns missing text into null for StringUtils.isEmpty; the extras view is
        // gone when that check holds and visible otherwise.
        if(StringUtils.isEmpty(extrasView.getText() != null ? extrasView.getText().toString() : null)) {
            extrasView.setVisibility(View.GONE);
        } else {
            extrasView.setVisibility(View.VISIBLE);
        }

        // HH:mm gives the 24-hour time, for example 14:05; the formatter uses the default time
        // zone.
        java.text.DateFormat f = new java.text.SimpleDateFormat("HH:mm");

        // The order_sendregtime setting, false by default, gates the registration-time row.
        boolean orderSendRegTime = callback.activity.getBooleanSetting("order_sendregtime", false);

        String regTimeCaption = callback.activity.getString(R.string.registered_time);

        TextView regTimeView = (TextView) callback.activity.findViewById(R.id.orderRegTime);

        // The orderRegTime view is only touched when findViewById returned it, so layouts without
        // that view are still handled.
        if(regTimeView != null) {
            // The time is shown only when the setting is on and getRegisteredTime is non-null with
            // a non-empty string form; otherwise the row is gone.
            if (orderSendRegTime && !StringUtils.isEmpty(order.getRegisteredTime() != null ? order.getRegisteredTime().toString() : null)) {
                regTimeView.setText(regTimeCaption + " " + f.format(order.getRegisteredTime()));
                regTimeView.setVisibility(View.VISIBLE);
            } else {
                regTimeView.setVisibility(View.GONE);
            }
        }

        Client client = order.getClient();

        Service service = order.getService();

        // clientName stays null when the order has no client; the service checks below then choose
        // the final text.
        String clientName = null;

        if (order.hasClient()) {
            // A counterparty client shows the counterparty name, falling back to the counterparty
            // string when that name is empty. A person's name, if present, goes first, as in Name
            // (Org).
            if (order.getClient().isCounterparty()) {
                // Если клиент - организация, показываем ее название
                clientName = client.getCounterpartyName();

                if (StringUtils.isEmpty(clientName))
                    clientName = callback.activity.getString(R.string.counterparty);

                if (order.getClient().hasName())
                    clientName = String.format("%s (%s)", order.getClient().getName(), clientName);
            }
            else
                // иначе - просто имя клиента
                clientName = order.getClient().getName();
        }

        // With a shown service and a client name the text is (Service) Name. With a shown service
        // but no name, it is just the service name. With neither, the text is --. A hidden or
        // missing service leaves an existing client name unchanged.
        if (order.hasService() && service.isShown() && clientName != null) {
            clientName = String.format("(%s) %s", service.getName(), clientName);
        }
        else if (order.hasService() && service.isShown()) {
            clientName = service.getName();
        }
        else if (!order.hasClient() || clientName == null) {
            clientName = "--";
        }

        clientView.setText(clientName);

        // Source and destination are set only when present; waypoints are passed unconditionally.
        if(order.hasSource()) {
            routeView.setSrc(order.getSource());
        }

        if(order.hasDestination()) {
            routeView.setDst(order.getDestination());
        }

        routeView.setWaypoints(order.getWaypoints());

        // A null comment becomes empty so that the priority name can be put in front and the
        // non-cash note added after it.
        String comment = order.getComment() != null ? order.getComment() : "";

        // A priority puts its name on a line above the comment and shows priorityIndicator in the
        // level's color. Color.parseColor accepts strings such as #RRGGBB and throws
        // IllegalArgumentException on anything else.
        if(order.hasPriority()) {
            PriorityLevel level = order.getPriority();

            comment = String.format("%s\n%s", level.getName(), comment);

            priorityIndicator.setVisibility(View.VISIBLE);
            priorityIndicator.setBackgroundColor(Color.parseColor(level.getColor()));
        }

        // The non-cash note is appended after a space, so an empty comment becomes a leading space
        // followed by the note.
        if (order.isNoncash()) {
            comment = String.format("%s %s", comment, callback.activity.getString(R.string.noncash));
        }

        // The pattern matches four or more digits with an optional leading plus sign, bounded by
        // non-digits or the ends of the text. For example, call +1234567 matches and 123 does not;
        // Linkify turns the matches into tel: links.
        Pattern phonePattern = Pattern.compile("(?:^|[^0-9])(\\+?[0-9]{4,})(?:[^0-9]|$)");

        // The comment view is hidden only when the combined text is empty.
        if (!StringUtils.isEmpty(comment)) {

            commentView.setText(comment);
            Linkify.addLinks(commentView, phonePattern, "tel:");
            commentView.setVisibility(View.VISIBLE);

        } else {
            commentView.setVisibility(View.GONE);
        }

        // Если у заказа нет тарифа
        if(! order.hasRate()) {
            // Without a rate, the price is blanked and both navigator buttons are hidden before
            // returning, so none of the price or navigator logic below runs.
            priceView.setText("");
            srcNavButton.setVisibility(View.GONE);
            dstNavButton.setVisibility(View.GONE);
            return;
        }

        // The price is cleared first so that it stays empty when no amount, markup or discount
        // line is produced.
        priceView.setText("");

        if(order.hasRate()) {
            Rate rate = order.getRate();

            BigDecimal amount = null;
            String amountStr = null;

            // The amount is fetched and formatted only when the rate shows amounts; otherwise
            // amount stays null and is passed as null to getDiscountDescription.
            if (rate.isAmountShown()) {

                amount = order.getAmount(rate.getId());

                // The amount_value caption and the currency's amountFormat are concatenated into
                // one format string, so the result is the caption followed by the formatted
                // amount.
                amountStr = String.format(callback.activity.getString(R.string.amount_value) + callback.activity.getCurrency().amountFormat ,amount);
            }

            String markup = null;

            // The markup and discount lines get their caption only when the description is
            // non-null; a null description leaves that line out.
            if (order.hasMarkup()) {
                markup = order.getMarkupDescription(rate.getId(), callback.activity.getCurrency().amountFormat);

                if (markup != null)
                    markup = String.format("%s: %s", callback.activity.getString(R.string.markup), markup);
            }

            String discount = null;

            // A discount line appears only for a positive discount, and only when the order is
            // confirmed or the activity's showDiscount flag is set.
            if((order.isConfirmed() || callback.activity.showDiscount)
                    && order.getDiscount().signum() > 0) {
                discount = order.getDiscountDescription(amount, callback.activity.getCurrency().amountFormat);

                if (discount != null)
                    discount = String.format("%s: %s", callback.activity.getString(R.string.discount), discount);

            }

            // Joiner skips nulls, so an amount and a discount without a markup give two lines,
            // amount then discount; with all three null the price text is empty.
            priceView.setText(Joiner.on("\n").skipNulls().join(amountStr, markup, discount));
        }

        // Если координаты источника заданы, показываем кнопку навигатора
        if(order.hasSource() && order.getSource().getLatitude() != null
                && order.getSource().getLatitude() != 0.0) {
            // The source button needs a non-null latitude that is not exactly 0.0, which is
            // treated as having no coordinates; the longitude is not checked.
            Log.d("skat", "Показываем кнопку навигатора src");
            srcNavButton.setVisibility(View.VISIBLE);
        } else {
            Log.d("skat", "Скрываем кнопку навигатора src (нулевая координата)");
            srcNavButton.setVisibility(View.GONE);
        }

        // Кнопка навигатора dst: по маршруту заказа или по ненулевой координате
        if(order.hasRoute()
                || (order.hasDestination() && order.getDestination().getLatitude() != null
                && order.getDestination().getLatitude() != 0.0)) {
            // The destination button is shown whenever the order has a route, even without
            // destination coordinates; otherwise the same latitude rule as for the source applies.
            Log.d("skat", "Показываем кнопку навигатора dst");
            dstNavButton.setVisibility(View.VISIBLE);
        } else {
            Log.d("skat", "Скрываем кнопку навигатора dst (нулевая координата)");
            dstNavButton.setVisibility(View.GONE);
        }
    }

}
