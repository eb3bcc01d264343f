package su.zenlebex.client5_Ekonomvoditelskiyterminal.status;

/**
 * Коды статусов заказа, которыми обмениваются сервер и терминал (ORDST, ORDSTATUS, $ORDST).
 */
public class OrderStatuses {
    /** Заказ предложен водителю */
    public static final int NEW = 1;
    /** Водитель подтвердил заказ (CFRM) */
    public static final int CONFIRMED = 2;
    /** Водитель на месте ($ONPLACE) */
    public static final int ON_PLACE = 3;
    /** Поездка идет */
    public static final int IN_PROGRESS = 4;
    /** Заказ получен терминалом, но еще не подтвержден */
    public static final int OFFERED = 5;
    /** Клиент не выходит: платное ожидание */
    public static final int CLIENT_NOT_OUT = 7;
    /** Клиент оповещен о подаче */
    public static final int CLIENT_NOTIFIED = 10;
    /** Машина подана, идет бесплатное ожидание */
    public static final int ARRIVED = 11;
    /** Заказ отложен */
    public static final int POSTPONED = 60;
    /** Ожидание оплаты */
    public static final int WAITING_PAYMENT = 87;
    /** Диапазон статусов отмены: отказ клиента, водителя, снятие оператором */
    public static final int CANCELLED_FIRST = 90;
    public static final int CANCELLED_LAST = 99;
    /** Заказ выполнен */
    public static final int COMPLETED = 100;

    /**
     * Конечный статус: заказ отменен и снимается с терминала. Выполнение (100) конечным не
     * считается, его сервис завершает отдельно.
     */
    public static boolean isFinal(Integer status) {
        return status != null && status >= CANCELLED_FIRST && status <= CANCELLED_LAST;
    }

    /**
     * Заказ закрыт: отменен или выполнен.
     */
    public static boolean isClosed(Integer status) {
        return isFinal(status) || (status != null && status == COMPLETED);
    }

    /**
     * Поездка началась: счетчик работает или ждет оплаты.
     */
    public static boolean isInProgress(Integer status) {
        return status != null && (status == IN_PROGRESS || status == CLIENT_NOT_OUT || status == WAITING_PAYMENT);
    }
}
