/*
 * A BaseItem carrying video playback settings: mute, loop, volume, scale mode, a separate media
 * URL, and optional position, width and stacking order. It only stores these values, and
 * scheduling and URL resolution come from BaseItem.
 */
package uk.co.oblero.onelan.player.model.playlist;

import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;

public class VideoItem extends BaseItem {
  /**
   * Log tag taken from the player log category.
   */
  public static final String TAG = LogCategory.PLAYER.toString();
  private boolean muted;
  /**
   * Holds "stretch" until setScaleMode is called, and any string is accepted.
   */
  private String scaleMode = "stretch";
  private String mediaUrl;
  /**
   * These boxed fields stay null when unset, so callers can tell an absent value from zero.
   */
  private Integer width;
  private boolean loop;
  private Integer volume;
  private Integer left;
  private Integer top;
  private Integer zIndex;
  
  public VideoItem(){
    super();
  }

  public boolean isMuted() {
    return muted;
  }

  public void setMuted(boolean muted) {
    this.muted = muted;
  }
  
  public String getScaleMode() {
    return scaleMode;
  }
  
    public void setScaleMode(String scaleMode) {
      this.scaleMode = scaleMode;
    }

  public String getMediaUrl() {
    return mediaUrl;
  }

  public void setMediaUrl(String mediaUrl) {
    this.mediaUrl = mediaUrl;
  }

  public Integer getWidth() {
    return width;
  }

  public void setWidth(Integer width) {
    this.width = width;
  }

  public boolean isLoop() {
    return loop;
  }

  public void setLoop(boolean loop) {
    this.loop = loop;
  }

  public Integer getVolume() {
    return volume;
  }

  public void setVolume(Integer volume) {
    this.volume = volume;
  }

  public Integer getLeft() {
    return left;
  }

  public void setLeft(Integer left) {
    this.left = left;
  }

  public Integer getTop() {
    return top;
  }

  public void setTop(Integer top) {
    this.top = top;
  }

  public Integer getZIndex() {
    return zIndex;
  }

  public void setZIndex(Integer zIndex) {
    this.zIndex = zIndex;
  }
  
  
}
