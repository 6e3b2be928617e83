/*
 * A singleton Runnable that calls NavigationBarController.killNavigationBarService.
 * hideNavigationBar queues it on the controller's single worker thread.
 */
package uk.co.oblero.onelan.player.UserInterface.logging;

final class HideNavBarTask implements Runnable
{
    private static final HideNavBarTask INSTANCE = new HideNavBarTask();

    private HideNavBarTask()
    {
    }

    public static Runnable getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void run()
    {
        NavigationBarController.killNavigationBarService();
    }
}
