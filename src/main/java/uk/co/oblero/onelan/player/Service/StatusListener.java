/*
 * Callback contract for status events: a channel status carries its connection state, channel
 * state and text, while update, report and error events carry only text.
 */
package uk.co.oblero.onelan.player.Service;

import uk.co.oblero.onelan.player.model.ChannelStatus;

public interface StatusListener {
    public void onChannelStatus(final ChannelStatus.ConnectionState state, final ChannelStatus.ChannelState channelState, final String text);

    public void onUpdateMessage(final String text);

    public void onReportMessage(final String text);

    public void onError(final String text);
}
