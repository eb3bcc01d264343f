package su.zenlebex.client5_Ekonomvoditelskiyterminal;

/**
 * Тип поля SkatService.tablePriceCacher; код поле не заполняет и не читает.
 */
public class TablePriceCacher {
}
