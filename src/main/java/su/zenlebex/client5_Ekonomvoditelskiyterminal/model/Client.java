/*
 * Reads and edits the client part of an order over a JSON object, with presence checks for name
 * and phone.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

/**
 * Клиент заказа: имя, телефон; для организации-контрагента - ее название.
 */
public class Client extends JsonModel {
    public static final Parcelable.Creator<Client> CREATOR = new ParcelableFactory<Client>().create(Client.class);

    public Client() {
        super();
    }

    /**
     * Order.getClient passes its nested client object here, so setPhone on the result changes the
     * order's data too.
     */
    public Client(JSONObject data) {
        super(data);
    }

    public String getName() {
        return getString("name");
    }

    public boolean hasName() {
        // False when the name is missing or JSON null, because getString then returns null, and
        // for anything StringUtils.isEmpty treats as empty.
        return !StringUtils.isEmpty(getName());
    }

    public String getPhone() {
        return getString("phone");
    }

    public void setPhone(String phone) {
        set("phone", phone);
    }

    public boolean hasPhone() {
        return !StringUtils.isEmpty(getPhone());
    }

    public boolean isCounterparty() {
        // False when the flag is absent.
        return getBoolean("counterparty");
    }

    public String getCounterpartyName() {
        return getString("counterpartyName");
    }
}
