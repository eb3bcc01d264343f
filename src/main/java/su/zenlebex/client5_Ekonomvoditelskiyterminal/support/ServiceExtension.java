package su.zenlebex.client5_Ekonomvoditelskiyterminal.support;

/**
 * Тип поля SkatService.extension; код поле не заполняет и не читает.
 */
public class ServiceExtension {
}
