package uk.co.oblero.onelan.player.Service.dhcp;

import android.content.Context;

import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import uk.co.oblero.onelan.playercommons.Service.SettingsService;

/**
 * Checks the "dhcpConnection.url" setting the way DhcpConnectionRecovery reads it: any protocol is
 * stripped to the host, which must then form http and https URLs. getInstance returns null until
 * init has run (DhcpManager.start).
 */
public class DhcpUrlChecker {

    private static DhcpUrlChecker sInstance;

    private final Context context;

    public static DhcpUrlChecker getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        sInstance = new DhcpUrlChecker(context);
    }

    private DhcpUrlChecker(Context context) {
        this.context = context;
    }

    /**
     * False when the setting is missing, empty, or does not give a well-formed URL with a host.
     */
    public boolean isUrlValid() {

        String url = SettingsService.getSetting(context, "dhcpConnection.url");

        if (Strings.isNullOrEmpty(url)) {
            return false;
        }

        try {
            if (url.contains("://")) {
                url = new URL(url).getHost();
            }

            new URL("http", url, "").toURI();
            new URL("https", url, "").toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }

        return !url.isEmpty();
    }
}
