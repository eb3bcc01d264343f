package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;

/**
 * Доп. услуга заказа: id услуги из общего списка (GlobalExtra), количество и, если услуга
 * считается по своему тарифу, этот тариф (rateId, rate).
 */
public class OrderExtra extends JsonModel {
    public static final Parcelable.Creator<OrderExtra> CREATOR =
            new ParcelableFactory<OrderExtra>().create(OrderExtra.class);

    public OrderExtra() {
        super();
    }

    public OrderExtra(JSONObject data) {
        super(data);
    }

    public Integer getId() {
        return getInteger("id");
    }

    public String getName() {
        return getString("name");
    }

    public int getCount() {
        return data.optInt("count", 1);
    }

    public Integer getRateId() {
        return getInteger("rateId");
    }

    public Rate getRate() {
        JSONObject rate = data.optJSONObject("rate");
        return rate != null ? new Rate(rate) : null;
    }

    public void setRate(Rate rate) {
        set("rate", rate);
    }
}
