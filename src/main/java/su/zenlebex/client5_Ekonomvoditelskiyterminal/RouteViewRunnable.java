/*
 * Refreshes the route points view on the order screen from an Order and sets the show-info button
 * as OrderDetailsRunnable does, but on taxRoutePointsView instead of routeToggleView.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.view.View;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.ui.RouteToggleView;

class RouteViewRunnable implements Runnable {
    private final Order order;
    private final ServiceCallback callback;

    RouteViewRunnable(ServiceCallback callback, Order order) {
          this.callback = callback;
          this.order = order;
    }

    public void run() {

          try {
                // Any exception, such as a missing view or a null order, is caught and printed, so
                // a refresh that fails partway leaves the view as far as it got.
                RouteToggleView routeView = (RouteToggleView) callback.activity.findViewById(R.id.taxRoutePointsView);

                // Обнуляем
                routeView.reset();

                // The reset comes first so that the source, destination or waypoints of a previous
                // order do not remain when this order lacks them.
                if(order.hasSource())
                      routeView.setSrc(order.getSource());

                if(order.hasDestination())
                      routeView.setDst(order.getDestination());

                routeView.setWaypoints(order.getWaypoints());

                if(order.isInfoHidden()) {
                    callback.activity.findViewById(R.id.taxShowInfoButton).setVisibility(View.GONE);
                } else {
                    callback.activity.findViewById(R.id.taxShowInfoButton).setVisibility(View.VISIBLE);
                }

          } catch(Exception e) {
                e.printStackTrace();
          }
    }
}
