/*
 * Runs at startup: it first starts the background services when the device is licensed, then
 * chooses the first screen. Manufacturing devices go to the manufacturing wizard, and completed
 * setups go straight to playback. Everything else goes to the user setup wizard. It shares a
 * version record with UserSetupWizardActivity through UpgradeDao, which UserSetupWizardActivity
 * writes when setup completes.
 */
package uk.co.oblero.onelan.player.UserInterface.Wizards;

import android.content.Context;
import android.content.Intent;

import uk.co.oblero.onelan.player.Service.ChannelService;
import uk.co.oblero.onelan.player.Service.ReportService;
import uk.co.oblero.onelan.player.Service.SoftwareUpdateService;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.UserInterface.Playback.PlaybackDecider;
import uk.co.oblero.onelan.player.upgradedb.UpgradeDao;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

import android.screenoff.DeviceAdminHelper;

public class WizardStartupRouter {

    private static final String TAG = LogCategories.LogCategory.UI.toString();

    private static final PlayerLogger logger = PlayerLogger.getInstance();

    private static final UpgradeDao versionStore = new UpgradeDao();

    public static void start(Context context) {

        // Services start before routing, so they run whichever screen is chosen, including either
        // wizard.
        startServices();

        routeToActivity(context);
    }

    private static void routeToActivity(Context context) {

        Intent intent;

        logger.logDebug(TAG, "Determine what Activity to show...");

        if (SettingsService.isManufacturing(context)) {

            logger.logDebug(TAG, "Chose activity decided to show First Time Use activity...");

            intent = new Intent(context, ManufacturingWizardActivity.class);


            // NEW_TASK is needed to start an activity from a non-Activity context. CLEAR_TASK
            // removes any existing task, so the wizard becomes its only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } else if (SettingsService.isUserSetupComplete(context) && (versionStore.hasVersion("2.1.13.182761") || DeviceAdminHelper.isDeviceAdminActive(context))) {

            // Playback needs completed setup plus either the recorded version or an active device
            // admin.
            logger.logDebug(TAG, "Chose activity decided to show the Playback activity...");

            // Recording the version here lets later starts reach playback even if device admin is
            // no longer active.
            versionStore.addVersion("2.1.13.182761");

            PlaybackDecider.decideAndPlay();


        } else {

            logger.logDebug(TAG, "Chose activity decided to show First Time Use activity...");

            intent = new Intent(context, UserSetupWizardActivity.class);


            // Same flags as the manufacturing route, so the user wizard also starts in a fresh
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }

    }

    private static void startServices() {

        LicenseManager licenseManager = LicenseManager.getInstance();

        // When unlicensed, no service starts, but routing still runs.
        if (!licenseManager.isLicensed()) {
            logger.logDebug(TAG, "Do not start services as not licensed");
        } else {

            logger.logDebug(TAG, "Attempting to start services as we are licensed...");

            ChannelService channelService = ChannelService.getInstance();
            // Each service is started only when isTaskDue returns false. A true result is logged
            // as the service already running.
            if (!channelService.isTaskDue()) {
                logger.logInfo(TAG, "Starting Channel service as device is licensed, and service not started");
                channelService.startChannelService();
            } else {
                logger.logInfo(TAG, "Channel service already running");
            }

            ReportService reportService = ReportService.getInstance();
            if (!reportService.isTaskDue()) {
                logger.logInfo(TAG, "Starting Report service as device is licensed, and service not started");
                reportService.start();
            } else {
                logger.logInfo(TAG, "Report service already running");
            }

            SoftwareUpdateService softwareUpdateService = SoftwareUpdateService.getInstance();
            if (!softwareUpdateService.isTaskDue()) {
                logger.logInfo(TAG, "Starting Software Update service as device is licensed, and service not started");
                softwareUpdateService.start();
            } else {
                logger.logInfo(TAG, "Software service already running");
            }

        }
    }


}
