/*
 * Returns the player to its factory state: clears the default shared preferences and statuses,
 * stops the channel activation timer and the report and software update services, and deletes the
 * app's external files directory. It then copies any factory channel into the active channel
 * directory, reloads external preferences and clears the user-setup flag. An IOException from a
 * file step is logged, and the steps after it are skipped.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import uk.co.oblero.onelan.player.App;
import uk.co.oblero.onelan.player.Service.preferences.PreferenceFileLoader;
import uk.co.oblero.onelan.playercommons.Service.FileUtils;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;
import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

public class PlayerResetter {
	
	private static final PlayerLogger logger = PlayerLogger.getInstance();
	
	public static void resetPreferences(Context ctx) {
		 
		try {
			
			App.clearReady();
			
			logger.logInfo(LogCategories.LogCategory.PLAYER.toString(), "Attempting to reset Player preferences....");
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
			// commit writes synchronously, so the cleared preferences are in place before the
			// later steps read or refill them.
			sharedPreferences.edit().clear().commit();
			
			StatusHelper.getInstance().initStatuses();
			
			ChannelService.getInstance().cancelActivationTimer();
			ReportService.getInstance().stop();
			SoftwareUpdateService.getInstance().stop();
			
			org.apache.commons.io.FileUtils.deleteDirectory(ctx.getExternalFilesDir(null));
			
			// Reset channel ...
			File channelFactory = FileUtils.buildPath(Environment.getExternalStoragePublicDirectory("PlayerSettings"), "factory", "channel");
			if (channelFactory.exists() && channelFactory.isDirectory()) {
				org.apache.commons.io.FileUtils.copyDirectory(channelFactory, ChannelService.getInstance().getActiveDir());
				
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Subscription is switched off only when a factory channel was copied in.
				editor.putBoolean("subscribe.enable", false);
				editor.commit();
			}
			
			// Runs after the clear so the loaded values are not wiped by it.
			PreferenceFileLoader.loadExternalPreferences(ctx);

            SettingsService.clearUserSetupComplete(ctx);
			
			logger.logInfo(LogCategories.LogCategory.PLAYER.toString(), "Successfully reset Player preferences");
		} catch (IOException e) {
			logger.logError(LogCategories.LogCategory.PLAYER.toString(), "Unable to reset player preferences: " + e.getMessage());
		}
	}
	

}
