package uk.co.oblero.onelan.playercommons.common;

/**
 * Describes a given channel by its path, channel ID and last update time.
 */

public class ChannelDescriptor
{
    /** The channel path and channel ID.
     */
    private String path;
    private String channelId;

    /**
     * The last time that this channel was updated.
     */
    private long updated;

    /**
     * Blank constructor.
     */
    public ChannelDescriptor()
    {
    }

    /**
     * Create a new ChannelDescriptor as a copy of the provided one.
     */
    public ChannelDescriptor(final ChannelDescriptor descriptor)
    {
        this.path = descriptor.path;
        this.channelId = descriptor.channelId;
        this.updated = descriptor.updated;
    }

    public void setPath(final String path)
    {
        this.path = path;
    }

    /***
     * Returns the channel file relative to the provided directory
     * e.g. given a path of
     *      file:channel/folder/channel1.json
     *
     * and the param "/mnt/shell/emulated/0/", this will return the absolute path
     * for the channel file, this channel file will live in same directory as the channel json file.
     *
     *      /mnt/shell/emulated/0/channel/folder/channel1.json.(channelId).channel
     */
    public String channelFileIn(String base)
    {
        // Every "file:" in the path is replaced, not only a leading one, and base gets a trailing
        // slash if it lacks one: path "file:ch/a.json" with base "/sd" gives "/sd/ch/a.json".
        String root = path.replace("file:", base.endsWith("/") ? base : base + "/");

        // Splitting and rejoining at the last dot gives back root unchanged, so the result is root
        // + "." + channelId + ".channel". A root with no dot gives index -1, and substring(0, -1)
        // throws.
        int index = root.lastIndexOf(".");
        return root.substring(0, index) +
                "." + root.substring(index + 1) +
                "." + channelId + ".channel";
    }

    public String getPath()
    {
        return path.replace("file:","");
    }

    /***
     * Returns the channel file for the chosen channel,
     * this file will live in same directory as the channel json file.
     *
     * e.g. given
     *      /mnt/shell/emulated/0/channel/folder/channel1.json
     * will return
     *      /mnt/shell/emulated/0/channel/folder/channel1.json.(channelId).channel
     */
    public String channelFile()
    {
        // Unlike channelFileIn, no base is prepended, so a relative path stays relative.
        return path.replace("file:","") + "." + channelId + ".channel";
    }

    public long getUpdated()
    {
        return updated;
    }

    /** Set the last updated time.
     *
     * @param updated The new updated time
     */
    public void setUpdated(final long updated)
    {
        this.updated = updated;
    }

    public String getChannelId()
    {
        return channelId;
    }

    public void setChannelId(final String channelId)
    {
        this.channelId = channelId;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final ChannelDescriptor that = (ChannelDescriptor)o;

        if (path != null ? !path.equals(that.path) : that.path != null)
            return false;
        // updated takes part in equality, so two descriptors for the same path and channel differ
        // once either is updated.
        if (updated != that.updated)
            return false;
        if (channelId != null ? !channelId.equals(
            that.channelId) : that.channelId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = path != null ? path.hashCode() : 0;
        // Folds the long into an int the same way Long.hashCode does, keeping hashCode consistent
        // with equals.
        result = 31 * result + (int)(updated ^ (updated >>> 32));
        result = 31 * result + (channelId != null ? channelId.hashCode() : 0);
        return result;
    }
}
