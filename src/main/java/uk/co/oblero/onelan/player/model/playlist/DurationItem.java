/*
 * A BaseItem that also stores a seconds value through setSeconds.
 */
package uk.co.oblero.onelan.player.model.playlist;

public class DurationItem extends BaseItem
{

  private double seconds;

  public DurationItem()
  {
    super();
  }

  public void setSeconds(double seconds)
  {
    this.seconds = seconds;
  }

}
