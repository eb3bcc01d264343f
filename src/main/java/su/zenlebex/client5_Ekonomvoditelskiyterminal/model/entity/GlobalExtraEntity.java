package su.zenlebex.client5_Ekonomvoditelskiyterminal.model.entity;

/**
 * Запись доп. услуги службы в базе. Цена по формуле (formula) считается при загрузке списка.
 */
public class GlobalExtraEntity {
    public Integer id;
    public String name;
    public String formula;
    public Double price;
}
