/*
 * Represents one server command as a name plus a list of string parameters, either parsed from a
 * protocol line or rebuilt from a Parcel in the same order that writeToParcel writes it.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Команда сервера: имя и параметры, в строке протокола разделенные ";" ("NAME;p1;p2").
 * Символ ";" внутри параметра сервер передает как \u003B.
 */
public class SkatCommand implements Parcelable {
    public static final Parcelable.Creator<SkatCommand> CREATOR = new Parcelable.Creator<SkatCommand>() {
        @Override
        public SkatCommand createFromParcel(Parcel in) {
            String name = in.readString();
            List<String> params = new ArrayList<>();
            in.readStringList(params);
            return new SkatCommand(name, params);
        }

        @Override
        public SkatCommand[] newArray(int size) {
            return new SkatCommand[size];
        }
    };

    private final String name;
    private final List<String> params;

    public SkatCommand(String name, List<String> params) {
        this.name = name;
        this.params = params;
    }

    /**
     * Разбирает строку, пришедшую от сервера.
     */
    public static SkatCommand parse(String line) {
        // The limit -1 keeps trailing empty fields, so "NAME;a;" gives the parameters "a" and "".
        // A line without ';' gives only a name and an empty parameter list.
        String[] parts = line.split(";", -1);
        List<String> params = new ArrayList<>(Arrays.asList(parts).subList(1, parts.length));
        for (int i = 0; i < params.size(); i++) {
            // The escape is replaced only after splitting, so an escaped semicolon stays inside
            // its parameter. Only the name is trimmed; parameters keep their spaces.
            params.set(i, params.get(i).replace("\\u003B", ";"));
        }
        return new SkatCommand(parts[0].trim(), params);
    }

    public String getName() {
        return name;
    }

    public boolean is(String name) {
        return this.name.equals(name);
    }

    public List<String> getParams() {
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeStringList(params);
    }
}
