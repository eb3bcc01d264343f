/*
 * Opens screens from the authorized main menu through a NavController, always with options from
 * NavOptionsFactory.create(). openIntentData handles a link the activity still holds as pending,
 * and reports whether it navigated. openOrderAsk asks the service for the next pending order and
 * opens the order question screen with it. Service errors and IllegalStateException during
 * navigation are swallowed, so in those cases nothing opens.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.authorized;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import navigation.NavController;
import navigation.NavDestination;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.foreground.MainActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.PendingOrder;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.service.SkatServiceBinder2;

import utils.NavOptionsFactory;

class MainMenuNavigator {
    /** Главная активити */
    MainActivity activity = null;

    /** Конструктор */
    public MainMenuNavigator(MainActivity activity) {
        this.activity = activity;
    }

    /** Открывает содержимое, если приложение запустили по ссылке
     *
     * @return удалось ли открыть ссылку? */
    public boolean openIntentData(NavController navController) {
        Intent intent = activity.getPendingLinkIntent();
        if(intent == null)
            return false;

        // The completed status is reported as soon as a pending intent exists, even when it has no
        // data and the method returns false.
        activity.reportActionStatus("http://schema.org/CompletedActionStatus");

        Uri uri = intent.getData();
        if (uri != null) {
            navController.Q(uri, NavOptionsFactory.create());
            return true;
        }
        return false;
    }

    public void openOrderAsk(SkatServiceBinder2 skatServiceBinder, NavController navController) {
        PendingOrder pending = null;
        try {
            pending = skatServiceBinder.getNextPendingOrder();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (pending != null) {
            Bundle args = new Bundle();
            args.putInt("mode", pending.getMode());
            args.putParcelable("order", pending.getOrder());
            args.putLong("timeoutTimestamp", pending.getTimeoutTimestamp());

            // Если находимся уже на этом фрагменте, то ничего не делаем
            try {
                NavDestination destination = navController.B();
                // Returns without navigating if the current destination already matches
                // orderAskFragment, so repeated calls do not open the question again.
                if (destination != null && destination.l() == R.id.orderAskFragment)
                    return;
                // If this throws IllegalStateException, the exception is dropped and this call
                // does not show the order.
                navController.O(R.id.orderAskFragment, args, NavOptionsFactory.create());
            } catch (IllegalStateException e) {
            }
        }
    }
}
