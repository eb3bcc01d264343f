/*
 * Turns the reply to a GETDISTANCE request into a ResultReceiver result: code 0 with the distance
 * under "d" on success, and code 1 with no data in every other case.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.service;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.RequestCallback;

class DistanceCallback extends RequestCallback {

    final SkatServiceBinder binder;
    final ResultReceiver receiver;

    DistanceCallback(SkatServiceBinder binder, ResultReceiver receiver) {
        this.binder = binder;
        this.receiver = receiver;
    }

    @Override
    public void onResponse(String status, String error, List notifications) {

        if (error == null && status != null) {
            try {
                JSONObject jobj = new JSONObject(status);
                double distance = jobj.getDouble("d");
                // Only a finite, non-negative distance counts. For example, {"d":12.5} sends 0
                // with 12.5, while {"d":-1}, a missing "d" or an unparsable body sends 1.
                if (!Double.isNaN(distance) && !Double.isInfinite(distance) && distance >= 0) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("d", distance);
                    receiver.send(0, bundle);
                    return;
                }
            } catch (JSONException ex) {
                // an unparsable answer is reported as a failure below
            }
        }
        receiver.send(1, null);
    }
}
