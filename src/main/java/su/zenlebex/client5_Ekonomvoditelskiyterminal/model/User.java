package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

/**
 * Пользователь (водитель) по USR_CODE: позывной, город, служба и доп. идентификатор.
 */
public class User {
    public final String code;
    public final Integer cityId;
    public final Integer serviceId;
    public final Integer extraId;

    public User(String code, Integer cityId, Integer serviceId, Integer extraId) {
        this.code = code;
        this.cityId = cityId;
        this.serviceId = serviceId;
        this.extraId = extraId;
    }
}
