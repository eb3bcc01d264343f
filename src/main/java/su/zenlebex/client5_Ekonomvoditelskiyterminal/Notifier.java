package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.database.AppDatabase;

/**
 * Уведомления службы. Служба лишь создаёт его (onCreate); никаких вызовов на нём код не делает.
 */
public class Notifier {

    private final SkatService service;
    private final AppDatabase database;

    public Notifier(SkatService service, AppDatabase database) {
        this.service = service;
        this.database = database;
    }
}
