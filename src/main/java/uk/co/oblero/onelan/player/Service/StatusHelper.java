/*
 * Keeps the latest report, channel and software-update status snapshots and announces every change
 * through a local broadcast. postStatus routes a log category to the matching setter. Each setter
 * builds a new ChannelStatus, logs it, replaces its field and then sends UPDATE_BROADCAST. The
 * broadcast carries no extras, so receivers must read the getters for the new values. One shared
 * instance is created by init and returned by getInstance, which returns null until init has run.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.ReportGenerator;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class StatusHelper {

    /**
     * The intent has no payload; it only signals that one of the three snapshots has been
     * replaced.
     */
    public static final String UPDATE_BROADCAST = "uk.co.oblero.onelan.player.intent.STATUS_UPDATED";
    private static StatusHelper instance = null;
    private final Context context;
    private final PlayerLogger logger = PlayerLogger.getInstance();
    private ReportGenerator statusStore;

    private ChannelStatus reportStatus = null;
    private ChannelStatus channelStatus = null;
    private ChannelStatus updateStatus = null;


    public StatusHelper(Context context) {
        this.context = context;
        this.statusStore = new ReportGenerator();
        initStatuses();
    }

    /**
     * Only the first call creates the instance; later calls are ignored, including any different
     * context they pass.
     */
    public static void init(Context context) {
        if (null == instance) {
            instance = new StatusHelper(context);
        }
    }

    public static StatusHelper getInstance() {
        return instance;
    }

    /**
     * Resets all three snapshots to UNKNOWN with a waiting message but sends no broadcast, so
     * listeners only see the reset on their next read.
     */
    public void initStatuses() {
        this.reportStatus = new ChannelStatus(ChannelStatus.ConnectionState.UNKNOWN, "Obtaining status.  Please wait...");
        this.channelStatus = new ChannelStatus(ChannelStatus.ConnectionState.UNKNOWN, "Obtaining status.  Please wait...");
        this.updateStatus = new ChannelStatus(ChannelStatus.ConnectionState.UNKNOWN, "Obtaining status.  Please wait...");
    }

    public ReportGenerator getStatusStore() {
        return statusStore;
    }

    public ChannelStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ChannelStatus.ConnectionState state, String text) {
        ChannelStatus s = new ChannelStatus(state, text);
        logger.logDebug(LogCategories.LogCategory.REPORT.toString(), "Updated Report State : " + s.getConnection() + " - " + s.getName());
        // The field is assigned before broadcasting so that a receiver calling getReportStatus
        // sees the new value, not the previous one.
        this.reportStatus = s;
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(new Intent(UPDATE_BROADCAST));
    }

    public ChannelStatus getChannelStatus() {
        return channelStatus;
    }

    public void setChannelStatus(ChannelStatus.ConnectionState state, ChannelStatus.ChannelState channelState, String text) {
        ChannelStatus s = new ChannelStatus(state, text);
        // Only the channel snapshot records a ChannelState; the report and update setters take no
        // such argument.
        s.setState(channelState);
        logger.logDebug(LogCategories.LogCategory.CHANNEL.toString(), "Updated Channel State : " + s.getConnection() + " - " + s.getName());
        this.channelStatus = s;
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(new Intent(UPDATE_BROADCAST));
    }

    public ChannelStatus getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(ChannelStatus.ConnectionState state, String text) {
        ChannelStatus s = new ChannelStatus(state, text);
        logger.logDebug(LogCategories.LogCategory.UPDATE.toString(), "Updated Software Update State : " + s.getConnection() + " - " + s.getName());
        this.updateStatus = s;
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(new Intent(UPDATE_BROADCAST));

    }

    /**
     * channelState is passed on only for CHANNEL; for REPORT and UPDATE it is ignored. For
     * example, posting (UPDATE, state, anyChannelState, "msg") only replaces updateStatus and
     * broadcasts. A null category makes the switch throw NullPointerException.
     */
    public void postStatus(LogCategories.LogCategory c, ChannelStatus.ConnectionState state, ChannelStatus.ChannelState channelState, String msg) {
        switch (c) {
            case REPORT:
                setReportStatus(state, msg);
                break;
            case CHANNEL:
                setChannelStatus(state, channelState, msg);
                break;
            case UPDATE:
                setUpdateStatus(state, msg);
                break;
            default:
                // Any other category changes no snapshot and sends no broadcast; the message is
                // only written to the error log.
                logger.logError("StatusHelper", "ERROR - Could not send message '" + msg + "' as UI message for " + c.toString() + " is not implemented");
                break;

        }
    }
}
