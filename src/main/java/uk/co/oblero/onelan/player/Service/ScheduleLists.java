/*
 * Holds two lists of channel descriptors; callers get the first list itself but only the size of
 * the second.
 */
package uk.co.oblero.onelan.player.Service;

import java.util.List;

import uk.co.oblero.onelan.playercommons.common.ChannelDescriptor;

/**
 * Container for two lists of channel descriptors
 */
public class ScheduleLists {
    private final List<ChannelDescriptor> first;
    private final List<ChannelDescriptor> second;

    /**
     * channelToGroup becomes the first list and groupToChannel the second; both are kept as
     * passed.
     */
    public ScheduleLists(List<ChannelDescriptor> channelToGroup, List<ChannelDescriptor> groupToChannel) {
        this.first = channelToGroup;
        this.second = groupToChannel;
    }
    public List<ChannelDescriptor> getFirstList(){
        return first;
    }

    /**
     * If the second list was passed as null, this throws NullPointerException.
     */
    public int getSecondCount() {
        return second.size();
    }
}
