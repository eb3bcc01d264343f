package su.zenlebex.client5_Ekonomvoditelskiyterminal.model;

/**
 * Модель поверх записи данных (entity) T.
 */
public abstract class Model<T> extends ParcelableJsonObject {
    protected T data;
}
