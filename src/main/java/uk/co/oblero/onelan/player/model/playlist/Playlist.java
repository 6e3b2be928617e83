package uk.co.oblero.onelan.player.model.playlist;

import android.os.SystemClock;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;


import uk.co.oblero.onelan.player.Service.NtpService;
import uk.co.oblero.onelan.player.model.playlist.NavigationItem.NavigationType;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.joda.time.DateTime;

/**
 * This class is a wrapper around a list of playlist entries.
 * 
 */
public class Playlist
{

  private int repeatCount;
  private int repeatLimit;
  private int currentIndex;
  private boolean rendezvousPending;
  private boolean touched;
  private boolean wrapped;
  private PlaylistEntry startedEntry;
  private long startedAt;

  private final List<PlaylistEntry> items = new ArrayList<PlaylistEntry>();
  private PlayerLogger logger;
  private final String logTag = LogCategory.CHANNEL.toString();

  // Unique identifier of this playlist instance
  private final String uuid;

  /**
   * The uuid is random per instance, so two separately built playlists are never equal even with
   * identical items. reset() here leaves currentIndex at -1 because items is still empty.
   */
  public Playlist()
  {
    super();
    logger = PlayerLogger.getInstance();
    uuid = UUID.randomUUID().toString();

    reset();
  }

  /**
   * Must be called before navigateToRendezvous will accept another request.
   */
  public void clearRendezvous()
  {
    rendezvousPending = false;
  }

  /**
   * Called once the current entry is on screen. The entry started before it gets the time it
   * played recorded in its content info, and a pending rendezvous is over, so the next one is
   * accepted again.
   */
  public void markCurrentStarted()
  {
    final long now = SystemClock.elapsedRealtime();
    if (startedEntry != null)
    {
      startedEntry.getContentInfo().recordDuration(now - startedAt);
    }
    startedEntry = getCurrent();
    startedAt = now;
    clearRendezvous();
  }

  public String getUuid()
  {
    return uuid;
  }

  public int getRepeatCount()
  {
    return repeatCount;
  }

  public void setRepeatCount(int repeatCount)
  {
    this.repeatCount = repeatCount;
  }

  public int getRepeatLimit()
  {
    return repeatLimit;
  }

  public void setRepeatLimit(int repeatLimit)
  {
    this.repeatLimit = repeatLimit;
  }

  // ----------------------------------------- Playlist item management
  public void addItem(PlaylistEntry i)
  {
    items.add(i);
  }

  /**
   * Returns the live list; changes made through it affect navigation directly.
   */
  public List<PlaylistEntry> getItems()
  {
    return items;
  }

  // ----------------------------------------- Playlist navigation
  public PlaylistEntry getLast()
  {
    // Throws on an empty playlist.
    return items.get(items.size() - 1);
  }

  /**
   * Return the item at the current index, or the first item if navigation
   * hasn't started yet.
   *
   * @return the current item
   */
  public PlaylistEntry getCurrent()
  {
    // A currentIndex of -1 means navigation has not started. Both branches throw on an empty list.
    return this.currentIndex < 0 ? items.get(0) : items.get(this.currentIndex);
  }

  public PlaylistEntry getPrevious()
  {
    return findPlayable(false);
  }

  public PlaylistEntry getNext()
  {
    return findPlayable(true);
  }

  /**
   * Requires a non-empty list, since the modulo by size throws ArithmeticException on zero. The
   * first candidate is the entry beside currentIndex in the search direction, e.g. forward with
   * size 5 and index 4 gives 0.
   */
  private PlaylistEntry findPlayable(boolean forward) {
    PlaylistEntry item = null;
    int offset = currentIndex;
    int i = 0;

    // Selects the next playable item on the playlist
    int first = forward ? offset + 1 : offset - 1;
    item = this.items.get(((first % items.size()) + items.size()) % items.size());

    /*
     * Find the first playable item after the current offset (or downwards if the direction
     * is backwards), but make sure we don't search indefinitely
     */
    while (!isPlayable(item) && i < items.size()) {

      // Backward steps can go negative; the double modulo maps them back, e.g. offset -1 with size
      // 5 gives index 4.
      if (forward) offset++;
      else offset--;

      // Ensure that we always have a valid, non negative index
      item = this.items.get(((offset % items.size()) + items.size()) % items.size());

      i++;
    }

    // If we cannot find a playable item after scanning the list once, then return the current item
    if (i == items.size()) {
      // After a full unsuccessful scan the current entry is returned, even if it is not playable
      // itself.
      item = getCurrent();
    }

    return item;
  }

  /**
   * Playable means valid for the current NTP time and selectable by type and category.
   */
  public boolean isPlayable(PlaylistEntry i)
  {
    return isTimeValid(i) && isSelectable(i);
  }

  private boolean isSelectable(PlaylistEntry remoteConfig)
  {
    // Should always be selectable unless
    // it's something to be controlled by a remote control
    boolean isSelectable = true;
    // And it's categorization is invalid (such as Rendezvous)
    if (isControl(remoteConfig))
    {
      isSelectable = false;
    }

    // Otherwise, if it has a condition but we aren't activated to play it
    // then it's also not valid
    else if (remoteConfig.getCategory() != null && !remoteConfig.getCategory().isConditionMet())
    {
      isSelectable = false;
    }

    return isSelectable;
  }

  public PlaylistEntry peekNext()
  {
    // Does no playability check, so it can return a control item or one outside its time window.
    return items.get((this.currentIndex + 1) % items.size());
  }

  public void next()
  {
    // Needs at least one entry that is not a NavigationItem, or this loop never ends; reset()
    // checks that with hasPlayableItems. Once set, wrapped stays true until reset(), and touched
    // reflects the last FORWARD or NOTOUCH item passed.
    do
    {
      currentIndex++;

      if (currentIndex == getItems().size())
      {
        currentIndex = 0;
        wrapped = true;
      }

      if (getCurrent() instanceof NavigationItem)
      {
        NavigationItem nav = (NavigationItem) getCurrent();

        if (nav.getTargetItem() == NavigationItem.NavigationType.FORWARD)
        {
          touched = true;
        }
        else if (nav.getTargetItem() == NavigationType.NOTOUCH)
        {
          touched = false;
        }
      }
      // Keep advancing if we're on a NavigationItem
    } while (getCurrent() instanceof NavigationItem);
  }

  public void reset()
  {
    // Flags are cleared before next(), so the navigation items it passes set touched afresh. With
    // no non-control entries, currentIndex stays -1.
    wrapped = false;
    touched = false;
    this.currentIndex = -1;

    if (!items.isEmpty()   && hasPlayableItems())
    {
      next();
    }
  }

  public int getCurrentIndex()
  {
    return currentIndex;
  }

  public boolean isUntouched()
  {
    return !touched;
  }

  /**
   * Only one rendezvous can be pending at a time; clearRendezvous allows the next one. Returns
   * true only after currentIndex has moved.
   */
  public boolean navigateToRendezvous(String rendezvousName)
  {
    // Bail if we're already waiting for a rendezvous
    if (rendezvousPending)
    {
      return false;
    }

    // Bail if the name is null or empty
    if (Strings.isNullOrEmpty(rendezvousName))
    {
      logger.logError(logTag, "Rendezvous name is null or empty. Not navigating away");
      return false;
    }

    // Bail if the name is just white space
    if (Strings.isNullOrEmpty(rendezvousName.trim()))
    {
      logger.logError(logTag, "Rendezvous name is just white space (invalid rendezvous name). Not navigating away");
      return false;
    }

    // Bail if we can't find the rendezvous item
    RendezvousItem dest = null;

    for (PlaylistEntry item : items)
    {
      // The first name match wins, ignoring case; every RendezvousItem needs a non-null name here.
      if ((item instanceof RendezvousItem)
          && ((RendezvousItem) item).getRendezvousName().equalsIgnoreCase(rendezvousName))
      {
        dest = (RendezvousItem) item;
        break;
      }
    }

    // Bail if the destination isn't defined
    if (dest == null)
    {
      return false;
    }
    
    // Find the next playable item in the playlist 
    if (!seekPlayableAfter(dest))
    {
      logger.logError(logTag, String.format("Could not find a better position in the playlist that would avoid circular looping for rendezvous point '%s'", rendezvousName));
      return false;
    }
    
    // The pending flag is set only after the index has moved, so a failed seek leaves no pending
    // rendezvous.
    logger.logDebug(logTag, String.format("Attempting to Advance to rendezvous point '%s'...", rendezvousName));
    
    // Send the advance to rendezvous signal
    rendezvousPending = true;
    return true;

  }

  /**
   * This method will validate if this an object child of the control object
   *
   * @param item
   * @return boolean true or false depending on if the item is a control item or not
   */
  protected boolean isControl(PlaylistEntry item)
  {
    return (item instanceof NavigationItem) || item instanceof RendezvousItem;
  }

  /**
   * Determine whether or not the item is valid for the given time specified
   *
   * @param item
   * @return boolean based on time validity
   */
  private boolean isTimeValid(PlaylistEntry item)
  {
    boolean isValid = true;

    // The only objects which can contain a day, date, and time
    // to filter play ability are leaf node objects
    if (!(item instanceof BaseItem))
    {
      logger.logDebug(logTag, "TimeValid - Item isn't even the type that has relevant time validity criteria, skipping");
      return isValid;
    }

    final BaseItem valid = (BaseItem) item;
    logger.logDebug(logTag, "TimeValid - Item contains time validity data, verifying if it is valid");
    // Uses NtpService time rather than the device clock.
    isValid = valid.isValidAt(new DateTime(NtpService.getInstance().getCurrentTimeMillis()));
    logger.logDebug(logTag, "Is the item valid for now? " + isValid);
    return isValid;

  }

  /**
   * Seek next playable item in the playlist if a control item has been activated (i.e. rendezvous point)
   * @param item - the control item to seek from (i.e. the rendezvous point)
   */
  private boolean seekPlayableAfter(PlaylistEntry item)
  {
    // Skips only control items, without checking time windows or categories. Example: [media,
    // rendezvous, navigation, media] seeking from the rendezvous at 1 lands on 3. An item not in
    // the list starts the scan at 0. touched and wrapped are left unchanged.
    boolean successfullySeeked = false;

    /*
     * Set the next index of the playlist to the item AFTER the one
     * specified in our method (or the top if we don't have the specified
     * rendezvous exit item).
     */
    int index = (getItems().indexOf(item) + 1) % items.size();
    PlaylistEntry nextItem = items.get(index);

    // Keep track of our number of iterations to break out if we've looped too many times (i.e. if we've only got rendezvous points in our playlist...)
    int iteration = 0;

    // Navigate until we have a pure media item
    // or until we've reached a circular loop
    while (isControl(nextItem) && iteration < items.size())
    {
      // Fetch the next index in the list
      index = (index + 1) % items.size();
      nextItem = items.get(index);
      iteration++;
    }

    // Do not trap into circular loop
    if (iteration >= items.size())
    {
      logger.logDebug(logTag, "No matching media items to play after rendezvous point. Playlist remains unchanged.");
    }
    else
    {
      /*
       * If we have found a valid media playable item, then set the current index to that item,
       * thus navigating to a different point in the list.
       */
      currentIndex = index;
      logger.logDebug(logTag, "Found a media item to play, changing playlist to position " + currentIndex);
      successfullySeeked = true;
    }
    
    return successfullySeeked;
  }

  /**
   * Returns the last NavigationItem in list order, whatever the current position.
   */
  public NavigationItem getLastControl()
  {
    // Traverse our playlist in reverse in order to find the last navigation item
    ListIterator<PlaylistEntry> iterator = getItems().listIterator(getItems().size());
    NavigationItem item;
    // Look for the first available navigation item target
    while (iterator.hasPrevious())
    {
      PlaylistEntry itemInList = iterator.previous();
      if (itemInList instanceof NavigationItem)
      {
        // Set our item
        item = (NavigationItem) itemInList;
        return item;
      }
    }

    return null;
  }

  /**
   * Find the currently active control item closest to the current index
   * @return the control item or null of none was found
   */
  public NavigationItem getActiveControl() {
    return findControlBefore(currentIndex);
  }

  /**
   * Walks back from index - 1 to the nearest NavigationItem: a RENDEZVOUS one is returned and any
   * other type gives null. Before the first wrap, running past the start returns null; after it
   * the search goes on from the end, e.g. index 0 with wrapped set starts at the last entry.
   */
  public NavigationItem findControlBefore(int index) 
  {
    // Traverse through the list of items until we can find one or run out of items to search
    NavigationItem item = null;

    // Start checking on the item prior to the current one
    int navSearchIndex = index - 1;

    if (navSearchIndex < 0) {
      if (wrapped) {
        navSearchIndex = items.size() - 1;
      } else {
        return null;
      }
    }

    int i = 0;
    // If we've searched through all the items without success, or we've wrapped
    while ((i < items.size())) {
      // Extract an element from the list based on our search
      PlaylistEntry el = this.getItems().get(navSearchIndex);

      if (el instanceof NavigationItem) {
        item = (NavigationItem) el;
        // Check if we've reached a NavigationItem of the RENDEZVOUS type
        if (((NavigationItem) el).getTargetItem() == NavigationType.RENDEZVOUS) {
          break;
          // Otherwise our item is null and we cancel it
        } else {
          item = null;
          break;
        } // Go backwards
      } else {
        navSearchIndex--;
        if (navSearchIndex < 0) {
          if (wrapped) {
            navSearchIndex = items.size() - 1;
          } else {
            return null;
          }
        }
        i += 1;
      }
    }

    return item;
  }

  /**
   * Counts only non-control entries and ignores time windows and categories, so true does not mean
   * any entry will pass isPlayable.
   */
  public boolean hasPlayableItems()
  {
    boolean hasPlayable = false;
    // Construct a copy of the list so there are no issues with concurrent modifications
    final List<PlaylistEntry> toProcess = ImmutableList.copyOf(items);

    boolean anyRemainingStandard = false;

    int i = 0;
    for (i = 0; i < toProcess.size(); i++)
    {
      if (!isControl(toProcess.get(i)))
      {
        anyRemainingStandard = true;
        break;
      }
    }

    if (anyRemainingStandard)
    {
      hasPlayable = true;
    }

    return hasPlayable;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares touched through isUntouched, but not wrapped or rendezvousPending.
    boolean areEqual = false;

    if (this == obj) {
      areEqual = true;
    } else if (obj instanceof Playlist) {
      final Playlist other = (Playlist) obj;

      if (this.getRepeatCount() != other.getRepeatCount()) {
        return false;
      }

      if (this.getRepeatLimit() != other.getRepeatLimit()) {
        return false;
      }

      if (this.getCurrentIndex() != other.getCurrentIndex()) {
        return false;
      }

      if (this.isUntouched() != other.isUntouched()) {
        return false;
      }

      if (!this.getUuid().equals(other.getUuid())) {
        return false;
      }

      if (!this.getItems().equals(other.getItems())) {
        return false;
      }

      areEqual = true;

    }

    return areEqual;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals. currentIndex and touched change during navigation, so the
    // hash changes with them.
    int hashCode = getUuid().hashCode();

    hashCode = 31 * hashCode + getRepeatCount();
    hashCode = 31 * hashCode + getRepeatLimit();
    hashCode = 31 * hashCode + getCurrentIndex();
    hashCode = 31 * hashCode + getItems().hashCode();
    hashCode = 31 * hashCode + (isUntouched() ? 1 : 0);

    return hashCode;
  }
}
