/*
 * Checks, under Robolectric, how the player's configuration defaults reach the default shared
 * preferences, how unknown names parse to defaults, and how service labels are chosen. Each test
 * writes those preferences directly and then calls the settings loaders, so within a test the
 * order of writes and loads decides what is read back.
 */
package uk.co.oblero.onelan.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.oblero.onelan.player.PlayerConfig.ScreenOrientation;
import uk.co.oblero.onelan.player.PlayerConfig.UpdateMode;
import uk.co.oblero.onelan.player.UserInterface.logging.GestureDetector.Corner;
import uk.co.oblero.onelan.player.model.settings.PlayerSettings;
import uk.co.oblero.onelan.playercommons.Service.SettingsService;

@RunWith(RobolectricTestRunner.class)
public class PlayerConfigTest {
    /**
     * Device.app() mounts the external storage first, then returns the manifest's Application,
     * whose onCreate has already seeded the defaults.
     */
    private final Context context = Device.app();

    @Test
    public void defaultsAreSeededOnlyWhereNothingIsStored() {
        // App.onCreate seeded the defaults: the settings loaders read them without a throw.
        assertEquals(Corner.NONE, PlayerSettings.load(context).getRestrictTapMode());
        assertEquals("AUTOMATIC", SettingsService.getSetting(context, SettingsService.SCREEN_ORIENTATION));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SettingsService.SCREEN_ORIENTATION, "LANDSCAPE").commit();
        // Seeding runs again after LANDSCAPE is stored: the stored value must survive, while
        // UPDATE_MODE, untouched here, reads as the seeded DISABLED.
        PlayerConfig.initDefaults(context);
        assertEquals("LANDSCAPE", SettingsService.getSetting(context, SettingsService.SCREEN_ORIENTATION));
        assertEquals("DISABLED", SettingsService.getSetting(context, SettingsService.UPDATE_MODE));
    }

    @Test
    public void unknownNamesParseToTheDefaults() {
        assertEquals(UpdateMode.CHECK_ONLY, UpdateMode.parse("CHECK_ONLY"));
        // An unrecognised name such as "sometimes" falls back to DEFAULT_UPDATE_MODE, and null
        // falls back to the default orientation.
        assertEquals(PlayerConfig.DEFAULT_UPDATE_MODE, UpdateMode.parse("sometimes"));
        assertEquals(PlayerConfig.defaultScreenOrientation, ScreenOrientation.parse(null));
        // A stored orientation the player does not know loads as the default one.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Loads once with the default orientation stored and once with the unknown "SIDEWAYS";
        // equal results show the unknown name loads as the default.
        prefs.edit().putString(SettingsService.SCREEN_ORIENTATION, PlayerConfig.defaultScreenOrientation.name()).commit();
        PlayerSettings byDefault = PlayerSettings.load(context);
        prefs.edit().putString(SettingsService.SCREEN_ORIENTATION, "SIDEWAYS").commit();
        assertEquals(byDefault, PlayerSettings.load(context));
    }

    @Test
    public void serviceLabelsAreFullOrShort() {
        // The boolean picks the form: true gives the full label ("Channel Subscription" for
        // CHANNEL), false the short one ("Update" for UPDATE).
        assertEquals("Channel Subscription", PlayerConfig.getServiceLabel("CHANNEL", true));
        assertEquals("Update", PlayerConfig.getServiceLabel("UPDATE", false));
    }
}
