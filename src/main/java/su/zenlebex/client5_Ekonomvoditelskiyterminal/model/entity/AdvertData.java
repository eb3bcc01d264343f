package su.zenlebex.client5_Ekonomvoditelskiyterminal.model.entity;

/**
 * Запись объявления (рекламного сообщения) в базе.
 */
public class AdvertData {
    public Integer id;
    public String title;
    public String timestamp;
    public String text;
    public String pushId;
}
