/*
 * Replaces the contents of carsAdapter with the received list of car names.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.util.Log;

import java.util.List;

class CarListRunnable implements Runnable {
    private final List cars;
    private final ServiceCallback callback;

    CarListRunnable(ServiceCallback callback, List cars) {
        this.callback = callback;
        this.cars = cars;
    }

    public void run() {
        Log.d("skat", "Получен список автомобилей");

        // Clearing first makes the adapter mirror only the latest list instead of appending to the
        // previous one; an empty list leaves it empty.
        callback.activity.carsAdapter.clear();

        // The raw list is read as strings, so each element must be a String.
        for (String i : (List<String>) cars) {
            callback.activity.carsAdapter.add(i);
        }
    }
}
