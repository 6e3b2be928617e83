/*
 * Behaves like NullItem: index and duration read 0, the URL reads null, and the three setters
 * ignore their input. BaseItem scheduling stays settable.
 */
package uk.co.oblero.onelan.player.model.playlist;

public class NullTimedItem extends BaseItem
{

  @Override
  public int getIndex()
  {
    return 0;
  }

  @Override
  public void setIndex(int index)
  {
    // Blank!
  }

  @Override
  public long getDurationMillis()
  {
    return 0;
  }

  @Override
  public void setDurationSeconds(double durationSeconds)
  {
    // Blank!
  }

  @Override
  public void setUrl(String u)
  {
    // Blank!
  }

  @Override
  public String getUrl()
  {
    return null;
  }

}
