/*
 * A titled entry that is not a BaseItem, so Playlist applies no date, day or time rules to it. It
 * has no URL and zero duration. NavigationItem can hold one as its exit item.
 */
package uk.co.oblero.onelan.player.model.playlist;

import uk.co.oblero.onelan.player.model.MediaDurationTracker;
import uk.co.oblero.onelan.player.schedule.ConditionalPlay;

public class SimpleItem implements PlaylistEntry
{

  private int index;
  private String title;
  /**
   * Null means no condition; otherwise Playlist only selects this entry while isConditionMet
   * returns true.
   */
  private ConditionalPlay category;
  private final MediaDurationTracker contentInfo = new MediaDurationTracker();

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
    return category;
  }

  @Override
  public void setCategory(ConditionalPlay category)
  {
    this.category = category;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  @Override
  public MediaDurationTracker getContentInfo()
  {
    return contentInfo;
  }
}
