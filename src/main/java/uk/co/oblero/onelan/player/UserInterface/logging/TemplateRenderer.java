/*
 * Fills a text template by replacing fixed <%= ... %> placeholders with build, device, licence and
 * manufacturing-check values, and returns the result. The device and build placeholders are always
 * replaced. Licence and manufacturing values are computed only when the template contains them, so
 * those checks run only when needed.
 */
package uk.co.oblero.onelan.player.UserInterface.logging;

import android.content.Context;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import uk.co.oblero.onelan.player.Service.CertifiedDevice;
import uk.co.oblero.onelan.player.Service.licensing.LicenseManager;
import uk.co.oblero.onelan.player.Service.licensing.LicenseParser.FeatureToken;
import uk.co.oblero.onelan.player.UserInterface.Wizards.ManufacturingWizardActivity;
import uk.co.oblero.onelan.playercommons.common.DeviceInfo;

public class TemplateRenderer
{
    public static String render(String template, DeviceInfo deviceInfo, Context context)
    {
        boolean licensed = false;

        // Licence state is fetched once and shared by both licence placeholders. Otherwise
        // licensed stays false, which is harmless because neither of those placeholders is then
        // present.
        if (template.contains("<%= license_info.is_touch %>") || template.contains("<%= license_info.app_media %>"))
        {
            licensed = LicenseManager.getInstance().isLicensed();
        }

        // replaceAll replaces every occurrence and leaves the template unchanged when a
        // placeholder is absent.
        template = template.replaceAll("<%= package_info.build_info %>", deviceInfo.getVersion());
        template = template.replaceAll("<%= package_info.oem_model %>", CertifiedDevice.getOemName());
        template = template.replaceAll("<%= device_info.manufacturer %>", android.os.Build.MANUFACTURER);
        template = template.replaceAll("<%= device_info.model %>", android.os.Build.MODEL);
        template = template.replaceAll("<%= device_info.display %>", android.os.Build.DISPLAY);

        if (template.contains("<%= license_info.is_touch %>"))
        {
            String isTouchString;

            if (!licensed)
            {
                isTouchString = "Not licensed";
            }
            else
            {
                // Unlicensed devices show "Not licensed"; licensed ones show Yes or No from
                // CertifiedDevice.isTouchDevice.
                isTouchString = (CertifiedDevice.isTouchDevice()) ? "Yes" : "No";
            }

            template = template.replaceAll("<%= license_info.is_touch %>", isTouchString);
        }

        if (template.contains("<%= license_info.app_media %>"))
        {
            String appMediaString;
            // The feature list is joined even when the device is unlicensed. Two entries a and b
            // give "a, b"; an empty join gives "[No key]" on a licensed device.
            String mediaPermissions = Joiner.on(", ").join(LicenseManager.getInstance().getStringListFeature(FeatureToken.AppMedia));

            if (!licensed)
            {
                appMediaString = "Not licensed";
            }
            else
            {
                appMediaString = (Strings.isNullOrEmpty(mediaPermissions)) ? "[No key]" : mediaPermissions;
            }

            template = template.replaceAll("<%= license_info.app_media %>", appMediaString);
        }

        // Builds an HTML list of failed checks. When the device is licensed and root is available,
        // the placeholder becomes an empty "<ul></ul>". The licence is queried again here,
        // independently of the earlier flag.
        if (template.contains("<%= manufacturing.errors %>"))
        {
            String errorString;
            String errors = "<ul>";

            if (!LicenseManager.getInstance().isLicensed())
            {
                errors += "<li>The device has not been successfully licensed</li>";
            }

            if (!ManufacturingWizardActivity.hasRootAccess())
            {
                errors += "<li>Root is not configured correctly for this device/app</li>";
            }

            errorString = errors + "</ul>";

            template = template.replaceAll("<%= manufacturing.errors %>", errorString);
        }

        return template;
    }
}
