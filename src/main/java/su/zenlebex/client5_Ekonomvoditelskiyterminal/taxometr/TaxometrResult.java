package su.zenlebex.client5_Ekonomvoditelskiyterminal.taxometr;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Order;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Rate;

/**
 * Итог поездки, который таксометр отдает экрану: цена по счетчику, наценка и скидка.
 * К оплате: цена + наценка - скидка.
 */
public class TaxometrResult implements Parcelable {
    public static final Parcelable.Creator<TaxometrResult> CREATOR = new Parcelable.Creator<TaxometrResult>() {
        @Override
        public TaxometrResult createFromParcel(Parcel in) {
            return new TaxometrResult(new BigDecimal(in.readString()), new BigDecimal(in.readString()),
                    new BigDecimal(in.readString()));
        }

        @Override
        public TaxometrResult[] newArray(int size) {
            return new TaxometrResult[size];
        }
    };

    private final BigDecimal rawPrice;
    public BigDecimal markup;
    public BigDecimal discount;

    public TaxometrResult(BigDecimal rawPrice, BigDecimal markup, BigDecimal discount) {
        this.rawPrice = rawPrice;
        this.markup = markup;
        this.discount = discount;
    }

    /**
     * Итог по счетчику: наценки и скидка заказа считаются от цены rawPrice. Тариф поездки
     * (rate) в итог не входит: его цены уже учтены в rawPrice.
     */
    public TaxometrResult(Rate rate, BigDecimal rawPrice, Order order) {
        this.rawPrice = rawPrice;
        this.markup = order != null ? order.getMarkupAmount(rawPrice) : BigDecimal.ZERO;
        this.discount = order != null ? order.getDiscountAmount(rawPrice.add(markup)) : BigDecimal.ZERO;
    }

    public BigDecimal getRawPrice() {
        return rawPrice;
    }

    public BigDecimal getTotal() {
        return rawPrice.add(markup).subtract(discount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rawPrice.toPlainString());
        dest.writeString(markup.toPlainString());
        dest.writeString(discount.toPlainString());
    }
}
