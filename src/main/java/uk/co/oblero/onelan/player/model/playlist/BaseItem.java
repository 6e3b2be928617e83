package uk.co.oblero.onelan.player.model.playlist;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;


import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.UserInterface.Playback.PlaybackDecider;
import uk.co.oblero.onelan.player.model.MediaDurationTracker;
import uk.co.oblero.onelan.player.schedule.ConditionalPlay;
import uk.co.oblero.onelan.playercommons.Service.FileUtils;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Base for entries with a URL, a duration and day, date and time limits; Playlist applies these
 * limits only to subclasses of this type.
 */
public abstract class BaseItem implements PlaylistEntry {

  protected String url;
  private int index;
  private long durationMillis;
  private Set<Integer> daysOfWeek;
  private LocalDate validFrom;
  private LocalDate validUntil;
  private LocalTime validFromTime;
  private LocalTime validUntilTime;
  private boolean enabled;
  private ConditionalPlay category;
  private final MediaDurationTracker contentInfo = new MediaDurationTracker();

  private PlayerLogger logger;

  public BaseItem() {
    /*
     * Create a data structure field to store a collection of unique values
     * regarding the date of the week I want this item to be played
     */
    daysOfWeek = new TreeSet<Integer>();
    logger = PlayerLogger.getInstance();

  }

  @Override
  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public long getDurationMillis() {
    return durationMillis;
  }

  /**
   * Values strictly between 0 and 1 become 1000 ms; anything else is cut to whole seconds, e.g.
   * 2.7 gives 2000 ms and 0 stays 0.
   */
  public void setDurationSeconds(double durationSeconds) {
    // If we're getting a decimal value between 0 and 1, round it up to 1.
    if ((durationSeconds < 1) && (durationSeconds > 0)) {
      durationMillis = 1000;

    } else {
      // Whole seconds only
      durationMillis = (long) durationSeconds * 1000L;
    }
  }

  /*
   * Allow the player to optionally skip playing this content item on certain
   * days of the week
   */
  public void setDaysOfWeek(Integer... days) {
    // Calling with no days keeps the current set rather than clearing it.
    if (days.length > 0) {
      daysOfWeek.clear();
      daysOfWeek.addAll(Arrays.asList(days));
    }
  }

  /**
   * When non-empty, the stored set itself is returned, so changes to it alter this item; the empty
   * case builds a fresh 1 to 7 set on each call.
   */
  public Set<Integer> getDaysOfWeek() {
    // If the list is empty, every day of the week is allowed
    if (daysOfWeek.isEmpty()) {
      Set<Integer> allDays = new TreeSet<Integer>();
      allDays.add(1);
      allDays.add(2);
      allDays.add(3);
      allDays.add(4);
      allDays.add(5);
      allDays.add(6);
      allDays.add(7);
      return allDays;
    }
    return daysOfWeek;
  }

  // Allow the player to optionally skip playing this content item
  public void setValidFrom(LocalDate validFrom) {
    this.validFrom = validFrom;
  }

  // Allow the player to optionally skip playing this content item
  public void setValidUntil(LocalDate validUntil) {
    this.validUntil = validUntil;
  }

  /*
   * Allow the player to optionally skip playing this content item at a
   * particular time of the day
   */
  public void setValidFromTime(LocalTime validFromTime) {
    this.validFromTime = validFromTime;
  }

  /*
   * Allow the player to optionally skip playing this content item at a
   * particular time of the day
   */
  public void setValidUntilTime(LocalTime validUntilTime) {
    this.validUntilTime = validUntilTime;
  }

  public String resolveUrl(String activePath) {
    String rectifiedUrl = this.getUrl();

    if (!Strings.isNullOrEmpty(rectifiedUrl)) {
      // Only file: URLs are rewritten; null, empty and other schemes come back unchanged. replace
      // removes every "file:" in the string, not just the prefix.
      if (rectifiedUrl.startsWith("file:")) {
        // Strip out the file: prefix and resolve against the active directory
        String rerunFileUrl = FileUtils.buildPath(activePath, rectifiedUrl.replace("file:", "")).toString();

        while (rerunFileUrl.startsWith("/")) {
          rerunFileUrl = rerunFileUrl.substring(1);
        }

        rectifiedUrl = "file:///" + rerunFileUrl.replace("*", "_ast_");

      }
    }

    return rectifiedUrl;
  }

  public String getLocalUrl() {
    // Reads the ChannelService active directory at call time, so the result follows whichever
    // directory is active then.
    String activePath = ChannelService.getInstance().getActiveDir().getAbsolutePath();
    return resolveUrl(activePath);
  }

  public boolean isValidAt(DateTime when) {
    // The checks short-circuit in this order, so day and time are neither evaluated nor logged
    // once the date check fails.
    return isValidDate(when) && isValidDay(when.toLocalDate()) && isValidTime(when.toLocalTime());
  }

  public boolean isValidDay(LocalDate val) {
    // Is today allowed?
    final boolean isValid = getDaysOfWeek().contains(val.getDayOfWeek());

    logger.logDebug(PlaybackDecider.TAG, "TimeValid - Is content valid for this day? " + isValid);
    return isValid;

  }

  public boolean isValidDate(DateTime val) {
    logger.logDebug(PlaybackDecider.TAG, "TimeValid - Verifying date against is " + val);
    // Resolve our date defaults
    final DateTime fromDate = validFrom != null ? validFrom.toDateTimeAtStartOfDay() : new LocalDate(1970, 1, 1).toDateTimeAtStartOfDay();
    // An unset bound falls back to the constant built here, so only the bounds that were set
    // restrict play.
    final DateTime toDate = validUntil != null ? validUntil.toDateTimeAtStartOfDay() : new LocalDate(9999, 12, 30).toDateTimeAtStartOfDay();

    final boolean isValid = fromDate.isBefore(val) && toDate.isAfter(val);
    logger.logDebug(PlaybackDecider.TAG, "TimeValid - Is content valid for date? " + isValid);
    return isValid;
  }

  /**
   * Check to see whether or not the file is valid to be played for a given
   * time. Basically, we assume that at any time you won't have a window of
   * time spanning two day periods :).
   *
   * @param time
   * @return boolean depending on the validity
   */
  public boolean isValidTime(LocalTime time) {
    boolean isValid = true;
    logger.logDebug(PlaybackDecider.TAG, "TimeValid - Verifying time validity against " + time);

    // Resolve our defaults
    final LocalDateTime from;
    // A time equal to validFromTime passes at once, before the end bound is looked at.
    if (validFromTime == null) {
      from = new LocalDate().toLocalDateTime(LocalTime.MIDNIGHT);
    } else if (validFromTime.equals(time)) {
      // Exactly at the start of the window
      return isValid;
    } else {
      from = new LocalDate().toDateTime(validFromTime).toLocalDateTime();
    }
    final LocalDateTime to = validUntilTime == null ? new LocalDate().plusDays(1).toLocalDateTime(LocalTime.MIDNIGHT)
        : new LocalDate().toDateTime(validUntilTime).toLocalDateTime();
    // Bounds and the checked time all start from new LocalDate(), so the result depends only on the times
    // passed in and the bounds set.
    final LocalDateTime timeToCheck = new LocalDate().toLocalDateTime(time);

    isValid = from.isBefore(timeToCheck) && to.isAfter(timeToCheck);

    logger.logDebug(PlaybackDecider.TAG, "TimeValid - Is content valid for time? " + isValid);

    return isValid;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public ConditionalPlay getCategory() {
    return this.category;
  }

  @Override
  public void setCategory(ConditionalPlay category) {
    this.category = category;
  }

  @Override
  public MediaDurationTracker getContentInfo() {
    return contentInfo;
  }
}
