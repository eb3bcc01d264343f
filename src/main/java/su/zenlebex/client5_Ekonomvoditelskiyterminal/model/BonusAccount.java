/*
 * Holds a driver's bonus balance as a single double and carries it between Android components as a
 * Parcelable.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Бонусный счет водителя (BONUSACCOUNT).
 */
public class BonusAccount implements Parcelable {
    public static final Parcelable.Creator<BonusAccount> CREATOR = new Parcelable.Creator<BonusAccount>() {
        @Override
        public BonusAccount createFromParcel(Parcel in) {
            // Reads back the one double that writeToParcel writes; any new field must be written
            // and read in the same order.
            return new BonusAccount(in.readDouble());
        }

        @Override
        public BonusAccount[] newArray(int size) {
            return new BonusAccount[size];
        }
    };

    private double balance;

    public BonusAccount(double balance) {
        this.balance = balance;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    @Override
    public int describeContents() {
        // Zero, since the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(balance);
    }
}
