/*
 * Immutable description of one storage volume to mount, built from raw setting values. The
 * constructor turns two string settings into typed values: variant becomes a flag set only for "A"
 * in any case, and platform maps to INTEL only for "B", with CLASSIC for anything else, including
 * null. getDevice and getFsType substitute defaults when the stored value is null or empty, while
 * the other getters return fields exactly as given.
 */
package uk.co.oblero.onelan.playercommons.common;

import com.google.common.base.Strings;

public class MountConfig
{
    public static enum PlatformType
    {
        CLASSIC,
        INTEL
    }

    private final String volumeName;
    private final boolean removable;
    private final boolean encrypted;
    private final boolean readOnly;
    private final String device;
    private final String fsType;
    private final String mountPoint;
    private final String label;
    private final boolean variantA;
    private final PlatformType platform;
    private final boolean enabled;

    public MountConfig(final String volumeName, final boolean removable, final boolean encrypted, final boolean readOnly,
                       final String device, final String fsType, final String mountPoint, final String label,
                       final String variant, final String platform, final boolean enabled) {
        this.volumeName = volumeName;
        this.removable = removable;
        this.encrypted = encrypted;
        this.readOnly = readOnly;
        this.device = device;
        this.fsType = fsType;
        this.mountPoint = mountPoint;
        this.label = label;
        // Calling equalsIgnoreCase on the literal means a null variant simply gives false.
        variantA = "A".equalsIgnoreCase(variant);
        this.enabled = enabled;

        if ( "B".equalsIgnoreCase(platform))
            this.platform = PlatformType.INTEL;
        else
            this.platform = PlatformType.CLASSIC;

    }

    public String getVolumeName() {
        return volumeName;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getDevice() {
        // The stored field is left as passed; only the returned value is defaulted.
        return Strings.isNullOrEmpty(device) ? "/dev/block/vold" : device;
    }

    public String getFsType() {
        return Strings.isNullOrEmpty(fsType) ? "vfat" : fsType;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public String getLabel() {
        return label;
    }

    public boolean isVariantA() {
        return variantA;
    }

    public PlatformType getPlatform() {
        return platform;
    }
    public boolean isEnabled()
    {
        return enabled;
    }
}
