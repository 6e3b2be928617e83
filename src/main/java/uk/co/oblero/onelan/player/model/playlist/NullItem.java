/*
 * A BaseItem whose index and duration always read 0 and whose URL reads null. Their setters do
 * nothing, but BaseItem's date, day and time rules still apply.
 */
package uk.co.oblero.onelan.player.model.playlist;

public class NullItem extends BaseItem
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
