package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;

/**
 * Тариф. Фиксированный тариф задает цену поездки (price), к нему может быть привязан
 * тариф для стоянки (standingRate), по которому считается ожидание.
 */
public class Rate extends JsonModel {
    public static final Parcelable.Creator<Rate> CREATOR = new ParcelableFactory<Rate>().create(Rate.class);

    public Rate() {
        super();
    }

    public Rate(JSONObject data) {
        super(data);
    }

    public Integer getId() {
        return getInteger("id");
    }

    public String getName() {
        return getString("name");
    }

    public boolean isFixed() {
        return getBoolean("fixed");
    }

    public BigDecimal getFixedPrice() {
        return getDecimal("price");
    }

    /**
     * Водитель может сменить тариф во время поездки.
     */
    public boolean isChangeable() {
        return getBoolean("changeable");
    }

    /**
     * Показывать ли водителю сумму заказа.
     */
    public boolean isAmountShown() {
        return getBoolean("amountShown");
    }

    /**
     * Минуты на подачу машины.
     */
    public int getArrivalMinutes() {
        return data.optInt("arrival", 0);
    }

    public void setStandingRate(Rate rate) {
        set("standingRate", rate);
    }
}
