/*
 * Contract for every entry Playlist holds. Playlist reads the category to decide selection and
 * records each finished play time into the tracker from getContentInfo.
 */
package uk.co.oblero.onelan.player.model.playlist;

import uk.co.oblero.onelan.player.model.MediaDurationTracker;
import uk.co.oblero.onelan.player.schedule.ConditionalPlay;

public interface PlaylistEntry {
  public int getIndex();
  public String getUrl();
  public long getDurationMillis();
  public ConditionalPlay getCategory();
  public void setCategory(ConditionalPlay category);
  /**
   * The recent play durations of this entry.
   */
  public MediaDurationTracker getContentInfo();
}
