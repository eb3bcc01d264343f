/*
 * Models a free order offered to the driver terminal, built either from a pipe-delimited server
 * string or from a JSON object, and written back out as JSON. The string constructor reads fields
 * by position, restores escaped pipes and semicolons, and splits the amount into base, margin and
 * discount. It also matches extra codes against a caller-supplied list of GlobalExtra. fromJson
 * writes through the setters and only for keys that are present and non-null. toJson writes
 * neither foregroundColor, margin, discount nor extras, so those do not survive a toJson/fromJson
 * round trip.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.graphics.Color;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.GlobalExtra;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ParcelableJsonObject;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.ParcelableFactory;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

public class FreeOrderItem extends ParcelableJsonObject {
    /**
     * Android needs this Creator to rebuild the object from a Parcel; it is obtained from
     * ParcelableFactory for this class.
     */
    public static final Parcelable.Creator<FreeOrderItem> CREATOR = new ParcelableFactory<>()
            .create(FreeOrderItem.class);
    /**
     * Boxed so that null can mean field 16 was missing or empty; otherwise it is true only for the
     * exact text "True".
     */
    @SerializedName("abandonedOrder")
    public Boolean abandoned;
    /**
     * After string parsing this holds only the base part of the amount, with any "+margin" or
     * "-discount" suffix removed.
     */
    @SerializedName("amount")
    public String amount;
    /**
     * Holds a color int from Color.parseColor, or null when no color was given or the text could
     * not be parsed.
     */
    @SerializedName("backgroundColor")
    public Integer backgroundColor;
    @SerializedName("comment")
    public String comment;
    @SerializedName("counterparty")
    public String counterparty;
    @SerializedName("extras")
    public ArrayList<GlobalExtra> extras;
    @SerializedName("foregroundColor")
    public Integer foregroundColor;
    @SerializedName("dst")
    public String destination;
    /**
     * Latitude, longitude and distance stay 0 unless the source supplies parseable values.
     */
    @SerializedName("lat")
    public float latitude;
    @SerializedName("lon")
    public float longitude;
    @SerializedName("name")
    public String name;
    @SerializedName("oid")
    public Integer orderId;
    @SerializedName("region_id")
    public Integer regionId;
    @SerializedName("dist")
    public float distance;
    @SerializedName("regtime")
    public String regTime;
    @SerializedName("service")
    public String service;
    @SerializedName("src")
    public String source;
    @SerializedName("margin")
    public String margin;
    @SerializedName("discount")
    public String discount;

    /**
     * Starts with a non-null, empty extras list and no colors; the other fields stay null or zero
     * until fromJson or the setters fill them.
     */
    public FreeOrderItem() {
        this.latitude = 0.0F;
        this.distance = 0.0F;
        this.foregroundColor = null;
        this.backgroundColor = null;
        this.extras = new ArrayList<>();
    }


    /**
     * Fields 0 to 3 are required: fewer than four fields, or a non-numeric id in field 0 or 1,
     * throws out of the constructor. Example: "12|3|150+20|A|B" gives orderId 12, regionId 3,
     * amount "150", margin "20", source "A", destination "B", and empty strings for comment, name,
     * regTime and service.
     */
    public FreeOrderItem(String freeOrderString, boolean parse, List<GlobalExtra> serviceExtras) {
        this.latitude = 0.0F;
        this.distance = 0.0F;
        this.foregroundColor = null;
        this.backgroundColor = null;
        this.extras = new ArrayList<>();
        // When parse is false nothing is parsed, so the object keeps only the defaults set above.
        if (parse) {
            // String.split drops trailing empty strings, so empty fields at the end shorten ar,
            // and the optional branches below take their defaults.
            String[] ar = freeOrderString.split("\\|");
            for (int i = 0; i < ar.length; i++) {
                // Escapes are restored only after the split, so an encoded pipe inside a field
                // does not create an extra field.
                ar[i] = ar[i].replace("\\u007C", "|");
                ar[i] = ar[i].replace("\\u003B", ";");
            }
            Log.d("skat", "Создаем свободный заказ по строке " + freeOrderString + " кол-во параметров: " + ar.length + " " + Arrays.toString(ar));
            this.orderId = Integer.parseInt(ar[0]);
            this.regionId = Integer.parseInt(ar[1]);
            this.amount = ar[2];
            // Margin is split off first and discount second, so "150+20-10" gives amount "150",
            // margin "20-10" and no discount, while "150-10" gives amount "150" and discount "10".
            if (this.amount.contains("+")) {
                String[] st = this.amount.split("\\+");
                this.margin = st[1];
                this.amount = st[0];
            }
            if (this.amount.contains("-")) {
                String[] st = this.amount.split("-");
                this.amount = st[0];
                this.discount= st[1];
            }

            this.source = ar[3];

            if (ar.length > 4) {
                this.destination = ar[4];
            } else {
                this.destination = "";
            }

            if (ar.length > 5) {
                this.comment = ar[5];
            } else {
                this.comment = "";
            }
            if (ar.length > 6) {
                this.name = ar[6];
            } else {
                this.name = "";
            }
            // If there are exactly eight fields, reading ar[8] throws inside the try; latitude is
            // already set by then and longitude stays 0.
            if (ar.length > 7) {
                try {
                    this.latitude = Float.parseFloat(ar[7]);
                    this.longitude = Float.parseFloat(ar[8]);
                } catch (Exception e) {
                    Log.d("skat", "Ошибка парсинга координат на свободном заказе");
                }
            }
            if (ar.length > 9) {
                this.regTime = ar[9];
            } else {
                this.regTime = "";
            }
            if (ar.length > 10) {
                this.service = ar[10];
            } else {
                this.service = "";
            }
            // This parse is not inside a try, so a non-numeric field 11 throws out of the
            // constructor.
            if (ar.length > 11) {
                // The value is parsed as a double and then narrowed to float.
                this.distance = (float) Double.parseDouble(ar[11]);
            }
            if (ar.length > 12) {
                // An empty color field leaves the color null; invalid text makes Color.parseColor
                // throw, which is caught, so the color keeps its null default.
                if (StringUtils.isEmpty(ar[12])) {
                    this.foregroundColor = null;
                } else {
                    try {
                        this.foregroundColor = Color.parseColor(ar[12]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                this.foregroundColor = null;
            }
            if (ar.length > 13) {
                if (StringUtils.isEmpty(ar[13])) {
                    this.backgroundColor = null;
                } else {
                    try {
                        this.backgroundColor = Color.parseColor(ar[13]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                this.backgroundColor = null;
            }

            if (ar.length > 14) {
                try {
                    List<String> extras = new ArrayList<String>();
                    SparseIntArray exIds = new SparseIntArray();

                    // entries look like "<id>x<count>", separated by commas
                    for (String exItem : ar[14].split(",")) {
                        if (!exItem.isEmpty()) {
                            // For example, "5x2" records extra id 5 with count 2. An entry without
                            // an "x" throws here, and the catch then skips the whole extras block,
                            // leaving extras empty and comment unchanged.
                            String[] exAr = exItem.split("x");
                            exIds.append(Integer.parseInt(exAr[0]), Integer.parseInt(exAr[1]));
                        }
                    }
                    // Order follows serviceExtras, and ids not in that list are ignored, because
                    // SparseIntArray.get returns 0 for a missing key. A count of 1 adds the bare
                    // name and a count of 3 adds "Name x3".
                    for (GlobalExtra e : serviceExtras) {
                        int val = exIds.get(e.getId());
                        if (val > 0) {
                            this.extras.add(e);
                        }
                        if (val == 1) {
                            extras.add(e.getName());
                        } else if (val > 1)
                            extras.add(String.format(Locale.ENGLISH, "%s x%d", e.getName(), val));
                    }

                    // The joined extras text is appended to the comment after a single space.
                    comment += String.format(" %s", StringUtils.join(extras, ", "));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (ar.length > 15) {
                this.counterparty = ar[15];
            }

            if (ar.length > 16) {
                if (!StringUtils.isEmpty(ar[16])) {
                    // Only the exact text "True" sets true; any other non-empty text sets false.
                    if (ar[16].equals("True"))
                        this.abandoned = true;
                    else
                        this.abandoned = false;
                }
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {

            json.put("oid", this.orderId);
            json.put("region_id", this.regionId);
            json.put("amount", this.amount);
            json.put("src", this.source);
            json.put("dst", this.destination);
            json.put("comment", this.comment);
            json.put("name", this.name);
            json.put("lat", this.latitude);
            json.put("lon", this.longitude);
            json.put("dist", this.distance);
            json.put("regtime", this.regTime);
            json.put("service", this.service);
            json.put("backgroundColor", this.backgroundColor);
            json.put("counterparty", this.counterparty);
            json.put("abandonedOrder", this.abandoned);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // A key holding the wrong type throws JSONException, which ends processing at that key:
        // keys earlier in the list are already set and later ones are skipped.
        try {
            if (json.has("oid") && !json.isNull("oid"))
                this.setOrderId(json.getInt("oid"));
            if (json.has("region_id") && !json.isNull("region_id"))
                this.setRegionId(json.getInt("region_id"));
            if (json.has("amount") && !json.isNull("amount"))
                this.setAmount(json.getString("amount"));
            if (json.has("src") && !json.isNull("src"))
                this.setSource(json.getString("src"));
            if (json.has("dst") && !json.isNull("dst"))
                this.setDestination(json.getString("dst"));
            if (json.has("comment") && !json.isNull("comment"))
                this.setComment(json.getString("comment"));
            if (json.has("name") && !json.isNull("name"))
                this.setName(json.getString("name"));
            // Coordinates and distance are read as doubles and narrowed to float to match the
            // fields.
            if (json.has("lat") && !json.isNull("lat"))
                this.setLatitude((float) json.getDouble("lat"));
            if (json.has("lon") && !json.isNull("lon"))
                this.setLongitude((float) json.getDouble("lon"));
            if (json.has("dist") && !json.isNull("dist"))
                this.setDistance((float) json.getDouble("dist"));
            if (json.has("regtime") && !json.isNull("regtime"))
                this.setRegTime(json.getString("regtime"));
            if (json.has("service") && !json.isNull("service"))
                this.setService(json.getString("service"));
            // Only the background color is read back here; foregroundColor keeps whatever value it
            // already had.
            if (json.has("backgroundColor") && !json.isNull("backgroundColor"))
                this.setBackgroundColor(json.getInt("backgroundColor"));
            if (json.has("counterparty") && !json.isNull("counterparty"))
                this.setCounterparty(json.getString("counterparty"));
            if (json.has("abandonedOrder") && !json.isNull("abandonedOrder"))
                this.setAbandoned(json.getBoolean("abandonedOrder"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Boolean getAbandoned() {
        return abandoned;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public String getCounterparty() {
        return counterparty;
    }

    /**
     * Null means no usable foreground color was supplied by the string constructor.
     */
    public Integer getForegroundColor() {
        return foregroundColor;
    }

    public void setAbandoned(Boolean abandoned) {
        this.abandoned = abandoned;
    }

    /**
     * fromJson passes the stored amount through unchanged, without the margin and discount
     * splitting that the string constructor applies.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Accepts null to clear the color, which toJson then leaves out of its output.
     */
    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCounterparty(String counterparty) {
        this.counterparty = counterparty;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public void setRegionId(Integer regionId) {
        this.regionId = regionId;
    }

    public void setRegTime(String regTime) {
        this.regTime = regTime;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setService(String service) {
        this.service = service;
    }
}
