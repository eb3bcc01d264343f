package su.zenlebex.client5_Ekonomvoditelskiyterminal;

// Задача IdleStateTask: переходит в состояние ожидания и очищает список заказов
class IdleStateTask implements Runnable {
    final ServiceCallback callback;

    IdleStateTask(ServiceCallback callback) {
        this.callback = callback;
    }

    public void run(){
        // The idle state is set first, then the order list is cleared.
        callback.activity.switchState(MainActivity.idleState);
        callback.activity.regionAdapter.clear();
    }
}
