/*
 * A singleton Runnable that calls NavigationBarController.startNavigationBarService.
 * showNavigationBar queues it on the controller's single worker thread.
 */
package uk.co.oblero.onelan.player.UserInterface.logging;

final class ShowNavBarTask implements Runnable
{
    private static final ShowNavBarTask INSTANCE = new ShowNavBarTask();

    private ShowNavBarTask()
    {
    }

    public static Runnable getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void run()
    {
        NavigationBarController.startNavigationBarService();
    }
}
