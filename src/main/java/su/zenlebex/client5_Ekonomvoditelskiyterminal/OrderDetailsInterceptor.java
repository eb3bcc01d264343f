package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Первым получает ORDDETAILS (id заказа) и EXCHANGEORDERDETAILS (JSON с "orderId"). Детали заказа,
 * который служба уже сняла (remove), опоздали: intercept возвращает true и их не применяют. Новая
 * сессия (refresh после SID) сверяет заказы с сервером заново, список снятых очищается.
 */
public class OrderDetailsInterceptor {

    private final SkatService service;
    private final Set<String> removed = new HashSet<>();

    public OrderDetailsInterceptor(SkatService service) {
        this.service = service;
    }

    public synchronized void refresh() {
        removed.clear();
    }

    public synchronized void remove(String orderId) {
        removed.add(orderId);
    }

    public synchronized boolean intercept(String payload) {
        String orderId = payload;
        if (payload != null && payload.trim().startsWith("{")) {
            try {
                orderId = String.valueOf(new JSONObject(payload).getInt("orderId"));
            } catch (Exception e) {
                return false;
            }
        }
        return removed.contains(orderId);
    }
}
