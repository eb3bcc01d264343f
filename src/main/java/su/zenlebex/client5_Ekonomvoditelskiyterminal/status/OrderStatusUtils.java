/*
 * Maps the screen's "cancelled" check onto the final-status range, 90 to 99.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.status;

/**
 * Проверки статусов для экрана.
 */
public class OrderStatusUtils {

    public static boolean isCancelled(int status) {
        return OrderStatuses.isFinal(status);
    }
}
