/*
 * A control entry that Playlist.next steps over. On the way, FORWARD sets the touched flag and
 * NOTOUCH clears it, while RENDEZVOUS entries are what findControlBefore returns.
 */
package uk.co.oblero.onelan.player.model.playlist;

public class NavigationItem extends DurationItem
{
  public enum NavigationType
  {
    NOTOUCH, FORWARD, RENDEZVOUS
  };

  private String targetName;
  private NavigationType targetItem;
  private SimpleItem exitItem;

  public void setTargetName(String targetName)
  {
    this.targetName = targetName;
  }

  public NavigationType getTargetItem()
  {
    return targetItem;
  }

  public void setTargetItem(NavigationType targetItem)
  {
    this.targetItem = targetItem;
  }

  public SimpleItem getExitItem()
  {
    return exitItem;
  }

  public void setExitItem(SimpleItem exitItem)
  {
    this.exitItem = exitItem;
  }

}
