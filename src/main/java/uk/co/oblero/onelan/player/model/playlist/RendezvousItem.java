/*
 * A named jump target. Playlist.navigateToRendezvous picks the first RendezvousItem whose name
 * matches case-insensitively, then moves to the first non-control entry after it. It has zero
 * duration and no URL or category, and as a control item isPlayable rejects it.
 */
package uk.co.oblero.onelan.player.model.playlist;

import uk.co.oblero.onelan.player.model.MediaDurationTracker;
import uk.co.oblero.onelan.player.schedule.ConditionalPlay;

public class RendezvousItem implements PlaylistEntry
{
  private int index;
  private String rendezvousName;
  private final MediaDurationTracker contentInfo = new MediaDurationTracker();

  public String getRendezvousName()
  {
    return rendezvousName;
  }

  public void setRendezvousName(String rendezvousName)
  {
    this.rendezvousName = rendezvousName;
  }

  @Override
  public int getIndex()
  {
    return index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  @Override
  public long getDurationMillis()
  {
    return 0;
  }

  @Override
  public String getUrl()
  {
    return null;
  }

  @Override
  public ConditionalPlay getCategory()
  {
    return null;
  }

  /**
   * The argument is discarded, so getCategory stays null whatever is passed.
   */
  @Override
  public void setCategory(ConditionalPlay category)
  {
  }

  @Override
  public MediaDurationTracker getContentInfo()
  {
    return contentInfo;
  }
}
