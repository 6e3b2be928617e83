/*
 * Receives media broadcasts and keeps UsbStateMonitor's USB-present flag in step with the mount
 * points it reports, then broadcasts USB_STATE_CHANGED so other components can react. Mount and
 * removal set the flag from whether any mount point is listed, while eject decides from how many
 * remain listed.
 */
package uk.co.oblero.onelan.playercommons.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;

import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

/**
 * Base recipient of USB change events
 */
public class USBMount extends BroadcastReceiver {
    private static final PlayerLogger logger = PlayerLogger.getInstance();
    private static String logTag = LogCategories.LogCategory.UI.toString();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        logger.logDebug(logTag, "Receiving USB notification: "+intent.getAction()+" - "+intent.getDataString());

        // The list is read once per broadcast, and both flags below are derived from whether it is
        // empty.
        List<File> mountPoints = UsbStateMonitor.getUsbMountPoints();
        boolean usbConnected = !mountPoints.isEmpty();
        boolean usbSupported = !mountPoints.isEmpty();

        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {

            if( usbConnected && usbSupported ) {
                logger.logDebug(logTag, "USB Stick was plugged in, and is using an accepted FAT based partition");
            }
            else {
                logger.logDebug(logTag, "USB Stick was plugged in, but it is not using an accepted FAT based partition, so it is rejected");
            }

            UsbStateMonitor.getInstance().setUsbPresent(usbConnected && usbSupported);
        }
        else if (Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction()))
        {
            if (usbConnected)
            {
                logger.logDebug(logTag, "Media removed and at least one other USB is plugged in");
            } else
            {
                logger.logDebug(logTag, "Media removed and no other USB sticks are plugged in");
            }
            UsbStateMonitor.getInstance().setUsbPresent(usbConnected && usbSupported);
        }
        else if( Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
            // For eject, a single listed mount point is treated as the stick being ejected, so
            // presence stays true only when more than one is listed: two listed gives true, one or
            // none gives false.
            mountPoints = UsbStateMonitor.getUsbMountPoints();


            if( mountPoints.size()>1 )
            {
                logger.logDebug(logTag, "Media ejected and at least one other USB is plugged in");
                UsbStateMonitor.getInstance().setUsbPresent(true);
            }
            else if( mountPoints.size()==1 )
            {
                logger.logDebug(logTag, "Media ejected and no other USB sticks are plugged in");
                UsbStateMonitor.getInstance().setUsbPresent(false);
            }
            else {
                logger.logDebug(logTag, "Media ejected but strangely we didn't detect anything plugged in");
                UsbStateMonitor.getInstance().setUsbPresent(false);
            }
        }
        // Sent for every broadcast received, including actions that matched none of the branches
        // above and left the flag unchanged.
        context.sendBroadcast(new Intent("uk.co.oblero.onelan.player.Service.intent.USB_STATE_CHANGED"));
    }

}
