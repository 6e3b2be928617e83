/*
 * Wraps a ChannelService in a Runnable whose run calls startChannelService, so a channel poll can
 * run on its own thread; the private constructor means instances come only from create.
 */
package uk.co.oblero.onelan.player.UserInterface.Menus;

import uk.co.oblero.onelan.player.Service.ChannelService;

final class ChannelPollTask implements Runnable {
    private final ChannelService channelService;

    private ChannelPollTask(ChannelService channelService) {
        this.channelService = channelService;
    }

    public static Runnable create(ChannelService channelService) {
        return new ChannelPollTask(channelService);
    }

    @Override
    public void run() {
        this.channelService.startChannelService();
    }
}
