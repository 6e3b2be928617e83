/*
 * Holds an image entry's options on top of BaseItem's scheduling: caption, alternate and file
 * URLs, loop and fullscreen flags, and optional start, end and limit times kept as seconds but
 * read back as milliseconds. detectQrCode sets a flag from the URL, and the file URL is resolved
 * against the channel's active directory.
 */
package uk.co.oblero.onelan.player.model.playlist;

import com.google.common.base.Strings;

import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.playercommons.Service.FileUtils;

public class ImageItem extends BaseItem
{
  private String caption;
  private String alternateUrl;
  private String fileUrl;
  private Double startSeconds;
  private Double endSeconds;
  private boolean loop;
  private boolean fullscreen;
  private Double limitSeconds;

  private boolean qrCode;

  public ImageItem()
  {
    super();
  }

  public String getCaption()
  {
    return caption;
  }

  public void setCaption(String caption)
  {
    this.caption = caption;
  }

  public String getAlternateUrl()
  {
    return alternateUrl;
  }

  public void setAlternateUrl(String alternateUrl)
  {
    this.alternateUrl = alternateUrl;
  }

  public String getFileUrl()
  {
    return fileUrl;
  }

  public void setFileUrl(String fileUrl)
  {
    this.fileUrl = fileUrl;
  }

  public Long getStartMillis()
  {
    // Null when unset; otherwise seconds times 1000, truncated, so 2.5 gives 2500. The end and
    // limit getters below follow the same rule.
    return startSeconds == null ? null : (long) (startSeconds * 1000);
  }

  public void setStartSeconds(Double startSeconds)
  {
    this.startSeconds = startSeconds;
  }

  public void setEndSeconds(Double endSeconds)
  {
    this.endSeconds = endSeconds;
  }

  public Long getEndMillis()
  {
    return endSeconds == null ? null : (long) (endSeconds * 1000);
  }

  public void setLoop(boolean loop)
  {
    this.loop = loop;
  }

  public boolean isFullscreen()
  {
    return fullscreen;
  }

  public void setFullscreen(boolean fullscreen) 
  {
    this.fullscreen = fullscreen;
  }

  public Long getLimitMillis()
  {
    return limitSeconds == null ? null : (long) (limitSeconds * 1000);
  }

  public void setLimitSeconds(Double limitSeconds)
  {
    this.limitSeconds = limitSeconds;
  }
  
  /**
   * Looks only at the text after the last slash, so "media/image_qr_code_2.png" sets the flag but
   * a matching folder name does not. A null or empty url clears it. Call this after setUrl,
   * because isQrCode only returns the stored result.
   */
  public void detectQrCode(){
    if (Strings.isNullOrEmpty(url)){
      qrCode = false;
      return;
    }
    
    String[] urlComponents = url.split("/");
    
    String fileName = urlComponents[urlComponents.length - 1];
    
    if (fileName.contains("image_qr_code")){
      qrCode = true;
    } else {
      qrCode = false;
    }
  }
  
  public boolean isQrCode(){
    return qrCode;
  }

  /**
   * A file: URL is passed with activePath to FileUtils.buildPath and given exactly three slashes
   * after the scheme; any other URL is returned as is. fileUrl must be set first, since startsWith
   * is called on it directly.
   */
  public String resolveFileUrl(String activePath)
  {
    String rectifiedUrl = this.getFileUrl();

    if (rectifiedUrl.startsWith("file:"))
    {
        // Strip out the file: prefix and resolve against the active directory
        String rerunFileUrl = FileUtils.buildPath(activePath, rectifiedUrl.replace("file:", ""))
              .toString();

        while (rerunFileUrl.startsWith("/"))
        {
          rerunFileUrl = rerunFileUrl.substring(1);
        }

        rectifiedUrl = "file:///" + rerunFileUrl;
    }

    return rectifiedUrl;
  }

  public String getLocalFileUrl()
  {
    String activePath = ChannelService.getInstance().getActiveDir().getAbsolutePath();
    return resolveFileUrl(activePath);
  }

}
