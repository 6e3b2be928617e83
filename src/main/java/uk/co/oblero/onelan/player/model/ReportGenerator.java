/*
 * Builds the player's XML operational report and keeps the channel and transfer state that goes
 * into it. Callers update that state through startPolling, setChannel, startTransfer,
 * addTransferred and the channel-info setters. generateReport then reads it, together with the
 * current schedule, device, storage, network and time-zone data, and writes the ntb_report
 * document section by section through one shared XmlSerializer. Each write method opens and closes
 * its own element, so the call order in generateReport fixes the element order in the output. The
 * result is the XML text, or null when the serial number is missing or writing fails.
 */
package uk.co.oblero.onelan.player.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Xml;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

import uk.co.oblero.onelan.player.Service.CertifiedDevice;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.schedule.Schedule;
import uk.co.oblero.onelan.playercommons.Service.StorageInfo;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ReportGenerator {
    /**
     * The four version parts are written unchanged as attributes of the software_version element.
     */
    private static final String MAJOR_VERSION = "2";
    private static final String MINOR_VERSION = "1";
    private static final String PATCH_VERSION = "13";
    private static final String BUILD_VERSION = "182761";
    /**
     * This plain stamp has no zone and is used for activation and transfer times.
     * isoDateTimeFormatter adds the numeric zone offset and is used for poll, connect and report
     * times.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter isoDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private final PlayerLogger logger = PlayerLogger.getInstance();
    /**
     * The pending and current channel fields start as empty strings rather than null, which
     * writeChannelManagerSubscriber relies on when it trims channelHref.
     */
    private String pendingChannelName = "";
    private String pendingChannelId = "";
    private String channelName = "";
    private String channelId = "";
    private String channelHref = "";
    /**
     * The time fields stay null until set, and each matching attribute is left out of the report
     * while its field is null.
     */
    private Instant activatedTime;
    private Instant transferStartTime;
    private Instant transferEndTime;
    private int totalFiles;
    private int totalTransferredFiles;
    private long totalSize;
    private long totalTransferredSize;
    private Instant lastPollTime;
    private Instant lastConnectTime;
    private Instant nextConnectTime;

    /**
     * Poll and connect times get the same instant, so the first report after polling starts shows
     * them equal.
     */
    public void startPolling() {
        lastPollTime = new Instant();
        lastConnectTime = lastPollTime;
    }

    /**
     * Records a channel that is already present. The transferred counts are set equal to the
     * totals, so the report shows everything as transferred, and the transfer start and end times
     * are left as they were.
     */
    public void setChannel(String href, String name, String id, int totalFiles, long totalSize) {
        channelHref = href;
        channelName = name;
        channelId = id;
        this.totalTransferredFiles = totalFiles;
        this.totalFiles = totalFiles;
        this.totalSize = totalSize;
        this.totalTransferredSize = totalSize;
    }

    /**
     * Begins a download. The start time becomes now and the end time is cleared, so the report
     * shows a transfer in progress with no transfer_end_time attribute. The transferred counters
     * are not touched here.
     */
    public void startTransfer(String href, String name, String id, int totalFiles, long totalSize) {
        channelHref = href;
        transferStartTime = new Instant();
        transferEndTime = null;
        this.totalFiles = totalFiles;
        this.totalSize = totalSize;
        channelName = name;
        channelId = id;
    }

    /**
     * Each call counts exactly one file. For example, two calls with 100 and 250 bytes add 2 files
     * and 350 bytes to the transferred totals.
     */
    public void addTransferred(long transferredSize) {
        totalTransferredFiles++;
        totalTransferredSize += transferredSize;
    }

    public void markIdle() {
    }

    /**
     * Clearing the pending fields makes the report fall back to this channel for the
     * pending_channel attributes.
     */
    public void setChannelInfo(String name, String id) {
        channelName = name;
        channelId = id;
        pendingChannelName = "";
        pendingChannelId = "";
    }

    public void setPendingChannel(String pendingChannelName, String pendingChannelId) {
        this.pendingChannelName = pendingChannelName;
        this.pendingChannelId = pendingChannelId;
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    /**
     * Writes the schedule element. When the channel lookup fails, empty strings and "no" flags are
     * written in place of schedule data.
     */
    private void writeSchedule(XmlSerializer serializer) throws IOException {
        String type = "";
        boolean screen = false;
        String layoutHref = "";
        boolean audio = false;
        String scheduleName = "";

        // The channel's description is reported as the schedule type. The schedule name, audio
        // flag and screen flag come from the schedule that is current at report time.
        Result<Channel> result = ChannelManager.getInstance().getChannelResult();
        if (result.isSuccess()) {
            type = result.getObject().getDescription();

            Schedule schedule = result.getObject().findCurrentSchedule();
            scheduleName = schedule.getFileName();
            audio = schedule.isAudioUnmuted();
            screen = schedule.isDisplayOn();

            layoutHref = schedule.findActiveLayout().getPath();
        }

        // Turning the screen off is not supported, so the request is only logged.
        if (result.isSuccess() && !screen) {
            logger.logInfo(LogCategories.LogCategory.REPORT.toString(), "Schedule indicates screen should be off, but this feature is not supported.  Screen is currently turned on.");
        }

        serializer.startTag(null, "schedule");
        // nullToEmpty keeps a null name or type from reaching the serializer as an attribute
        // value.
        serializer.attribute(null, "name", Strings.nullToEmpty(scheduleName));
        serializer.attribute(null, "type", Strings.nullToEmpty(type));

        serializer.startTag(null, "layout");
        serializer.attribute(null, "href", Strings.nullToEmpty(layoutHref));
        serializer.endTag(null, "layout");

        serializer.startTag(null, "audio");
        serializer.attribute(null, "unmute", yesNo(audio));
        serializer.endTag(null, "audio");

        serializer.startTag(null, "screen");
        serializer.attribute(null, "on", yesNo(screen));
        serializer.endTag(null, "screen");

        serializer.endTag(null, "schedule");
    }

    /**
     * Writes the current channel, the pending channel and transfer progress as attributes of one
     * element; the multichannel values are fixed.
     */
    private void writeChannelManagerSubscriber(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "channel_manager_subscriber");
        serializer.attribute(null, "multichannel_id", "1");
        serializer.attribute(null, "multichannel_active", yesNo(true));
        if (lastPollTime != null) {
            serializer.attribute(null, "last_poll_time", lastPollTime.toString(isoDateTimeFormatter));
        }
        if (!channelHref.trim().isEmpty()) {
            serializer.attribute(null, "channel_href", channelHref);
            try {
                URL url = new URL(channelHref);
                serializer.attribute(null, "channel_type", url.getProtocol());
            } catch (MalformedURLException e) {
                serializer.attribute(null, "channel_type", "");
            }
        } else {
            serializer.attribute(null, "channel_href", "");
            serializer.attribute(null, "channel_type", "");
        }
        serializer.attribute(null, "channel_name", Strings.nullToEmpty(channelName));
        serializer.attribute(null, "channel_id", Strings.nullToEmpty(channelId));
        if (activatedTime != null) {
            serializer.attribute(null, "activated_time", activatedTime.toString(dateTimeFormatter));
        }
        // An empty pending channel means nothing is pending, so the current channel is reported in
        // the pending attributes instead.
        String writePendingChannelName = Strings.isNullOrEmpty(pendingChannelName) ? channelName : pendingChannelName;
        String writePendingChannelId = Strings.isNullOrEmpty(pendingChannelId) ? channelId : pendingChannelId;
        serializer.attribute(null, "pending_channel_name", Strings.nullToEmpty(writePendingChannelName));
        serializer.attribute(null, "pending_channel_id", Strings.nullToEmpty(writePendingChannelId));
        if (transferStartTime != null) {
            serializer.attribute(null, "transfer_start_time", transferStartTime.toString(dateTimeFormatter));
        }
        if (transferEndTime != null) {
            serializer.attribute(null, "transfer_end_time", transferEndTime.toString(dateTimeFormatter));
        }
        if (lastConnectTime != null) {
            serializer.attribute(null, "last_connect_time", lastConnectTime.toString(isoDateTimeFormatter));
        }
        if (nextConnectTime != null) {
            serializer.attribute(null, "next_connect_time", nextConnectTime.toString(isoDateTimeFormatter));
        }
        // Counters are written as plain decimal strings. The sizes are longs, so large transfers
        // are not cut off.
        serializer.attribute(null, "total_files", String.valueOf(this.totalFiles));
        serializer.attribute(null, "total_transferred_files", String.valueOf(this.totalTransferredFiles));
        serializer.attribute(null, "total_size", String.valueOf(this.totalSize));
        serializer.attribute(null, "total_transferred_size", String.valueOf(this.totalTransferredSize));
        serializer.endTag(null, "channel_manager_subscriber");
    }

    private void writeInputOutput(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "input_output");
        serializer.attribute(null, "state", "init");
        serializer.endTag(null, "input_output");
    }

    /**
     * Writes device facts in a fixed order, then at most one network interface block, chosen by
     * the active network type.
     */
    private void writeEnvironment(Context context, XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "environment");
        {
            Instant reportTime = new Instant();
            serializer.startTag(null, "report_timestamp");
            // This stamp goes through toDateTime, so it prints in the device's default time zone
            // with that zone's offset.
            serializer.attribute(null, "value", reportTime.toDateTime().toString(isoDateTimeFormatter));
            serializer.endTag(null, "report_timestamp");
        }
        {
            // uptimeMillis counts from boot but leaves out deep sleep. Integer division truncates
            // to whole seconds, so 125999 ms becomes 125.
            long systemUpTime = SystemClock.uptimeMillis() / 1000;
            serializer.startTag(null, "system_uptime");
            serializer.attribute(null, "value", Long.toString(systemUpTime));
            serializer.endTag(null, "system_uptime");
        }
        {
            serializer.startTag(null, "hardware_model");
            serializer.attribute(null, "value", "NTB-SOFTWARE-PLAYER");
            serializer.endTag(null, "hardware_model");
        }
        {
            serializer.startTag(null, "oem_hardware_model");
            serializer.attribute(null, "value", CertifiedDevice.getOemName());
            serializer.endTag(null, "oem_hardware_model");
        }
        {
            serializer.startTag(null, "software_version");
            serializer.attribute(null, "released", yesNo(true));
            serializer.attribute(null, "major", MAJOR_VERSION);
            serializer.attribute(null, "minor", MINOR_VERSION);
            serializer.attribute(null, "patch", PATCH_VERSION);
            serializer.attribute(null, "build", BUILD_VERSION);
            serializer.endTag(null, "software_version");
        }
        {
            serializer.startTag(null, "serial_number");
            // generateReport has already checked that this serial number is non-null before any
            // section is written.
            serializer.attribute(null, "value", LicenseManager.getInstance().getSerialNumber());
            serializer.endTag(null, "serial_number");
        }
        {
            // Root storage is reported as the system disk and external storage as the data disk.
            serializer.startTag(null, "disk_space_system");
            serializer.attribute(null, "total", String.valueOf(StorageInfo.getInstance().getRootTotalBytes()));
            serializer.attribute(null, "free", String.valueOf(StorageInfo.getInstance().getRootFreeBytes()));
            serializer.endTag(null, "disk_space_system");        }
        {
            serializer.startTag(null, "disk_space_data");
            serializer.attribute(null, "total", String.valueOf(StorageInfo.getInstance().getExternalTotalBytes()));
            serializer.attribute(null, "free", String.valueOf(StorageInfo.getInstance().getExternalFreeBytes()));
            serializer.endTag(null, "disk_space_data");
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        /*
         * The network info block is the active network.  This could in theory be LTE, IRDA, etc.
         */
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, no interface element is written and only a log line records why.
        if (networkInfo != null) {
            // Only Wi-Fi supplies DHCP address data. Any other active type, such as mobile or
            // Ethernet, is written as the eth0 block without an address or netmask.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo info = wifiManager.getDhcpInfo();
                writeWifiInterface(networkInfo.isConnectedOrConnecting(), info, serializer);
            } else {
                logger.logInfo(LogCategories.LogCategory.REPORT.toString(), "Operational report is unable to provide IP and DNS information as not connected on WiFi (Connected to Type: " + networkInfo.getType());
                writeEthernetInterface(networkInfo.isConnectedOrConnecting(), serializer);
            }
        } else {
            logger.logInfo(LogCategories.LogCategory.REPORT.toString(), "Operational report is unable to provide network block as no network is available");
        }
        serializer.endTag(null, "environment");
    }

    /**
     * formatIpAddress turns the packed IPv4 integers from DhcpInfo into dotted text.
     */
    private void writeWifiInterface(boolean connected, DhcpInfo info, XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "network_interface_wifi");
        {
            serializer.attribute(null, "connected", yesNo(connected));
            serializer.attribute(null, "address", Formatter.formatIpAddress(info.ipAddress));
            serializer.attribute(null, "netmask", Formatter.formatIpAddress(info.netmask));
            // TrafficStats totals cover all interfaces since boot, so the Wi-Fi and eth0 blocks
            // report the same device-wide counters. Error counts are fixed at zero.
            serializer.attribute(null, "rx_bytes", String.valueOf(TrafficStats.getTotalRxBytes()));
            serializer.attribute(null, "rx_packets", String.valueOf(TrafficStats.getTotalRxPackets()));
            serializer.attribute(null, "rx_errors", String.valueOf(0));
            serializer.attribute(null, "tx_bytes", String.valueOf(TrafficStats.getTotalTxBytes()));
            serializer.attribute(null, "tx_packets", String.valueOf(TrafficStats.getTotalTxPackets()));
            serializer.attribute(null, "tx_errors", String.valueOf(0));
        }
        serializer.endTag(null, "network_interface_wifi");
    }

    private void writeEthernetInterface(boolean connected, XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "network_interface_eth0");
        {
            serializer.attribute(null, "connected", yesNo(connected));
            serializer.attribute(null, "rx_bytes", String.valueOf(TrafficStats.getTotalRxBytes()));
            serializer.attribute(null, "rx_packets", String.valueOf(TrafficStats.getTotalRxPackets()));
            serializer.attribute(null, "rx_errors", String.valueOf(0));
            serializer.attribute(null, "tx_bytes", String.valueOf(TrafficStats.getTotalTxBytes()));
            serializer.attribute(null, "tx_packets", String.valueOf(TrafficStats.getTotalTxPackets()));
            serializer.attribute(null, "tx_errors", String.valueOf(0));
        }
        serializer.endTag(null, "network_interface_eth0");
    }

    private void writeLocalInformation(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "local_information");
        {
            serializer.attribute(null, "version", "924");
        }
        serializer.endTag(null, "local_information");
    }

    /**
     * The time zone comes from the default zone ID, and NTP is always reported as disabled and not
     * running.
     */
    private void writeTimeStatus(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "time_status");
        {
            serializer.startTag(null, "time_zone");
            serializer.attribute(null, "name", TimeZone.getDefault().getID());
            serializer.endTag(null, "time_zone");
        }
        {
            serializer.startTag(null, "ntp");
            serializer.attribute(null, "enabled", yesNo(false));
            serializer.attribute(null, "running", yesNo(false));
            serializer.endTag(null, "ntp");
        }
        serializer.endTag(null, "time_status");
    }

    private void writeRemoteSetup(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "remote_setup");
        serializer.attribute(null, "enabled", yesNo(false));
        serializer.endTag(null, "remote_setup");
    }

    /**
     * Returns null without writing anything when the serial number is missing, and null when
     * serializing throws IOException. Otherwise it returns the indented XML with a trailing
     * newline.
     */
    public String generateReport(Context context) {
        String reportStr = null;
        if (LicenseManager.getInstance().getSerialNumber() == null) {
            logger.logError(LogCategories.LogCategory.REPORT.toString(), "Failure in generating XML Report - serial number is null");
        } else {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            try {
                // Indentation is switched on before any output starts, so the whole document is
                // pretty-printed.
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                serializer.setOutput(writer);
                // -- Document -- //
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "ntb_report");
                {
                    serializer.attribute(null, "version", "720");

                    // The section order here is the element order in the report, and each helper
                    // writes a complete element.
                    writeSchedule(serializer);
                    writeChannelManagerSubscriber(serializer);
                    writeInputOutput(serializer);
                    writeEnvironment(context, serializer);
                    writeLocalInformation(serializer);
                    writeTimeStatus(serializer);
                    writeRemoteSetup(serializer);
                }
                serializer.endTag(null, "ntb_report");
                // endDocument closes any open tags and flushes to the StringWriter, so the text is
                // read only after this call.
                serializer.endDocument();
                reportStr = writer.toString() + "\n";
                logger.logInfo(LogCategories.LogCategory.REPORT.toString(), "Successfully generated XML report");
            } catch (IOException ioe) {
                logger.logException(LogCategories.LogCategory.REPORT.toString(), "Failure writing XML report", ioe);
            }
        }
        return reportStr;
    }



}
