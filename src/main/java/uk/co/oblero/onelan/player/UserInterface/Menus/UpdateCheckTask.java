package uk.co.oblero.onelan.player.UserInterface.Menus;

import uk.co.oblero.onelan.player.Service.SoftwareUpdateService;

/**
 * Runnable that calls start on the given update service when run. It is built only through
 * create, so callers see just a Runnable.
 */
final class UpdateCheckTask implements Runnable {
    private final SoftwareUpdateService updateService;

    private UpdateCheckTask(SoftwareUpdateService updateService) {
        this.updateService = updateService;
    }
    
    public static Runnable create(SoftwareUpdateService updateService) {
        return new UpdateCheckTask(updateService);
    }

    @Override
    public void run() {
        this.updateService.start();
    }
}
