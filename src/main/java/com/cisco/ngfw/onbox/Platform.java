/*
 * Maps a model number string to a hardware platform and its model class. Matching is exact, so a
 * number must match in full: "78" finds WESTMINSTER and "78A" finds WESTMINSTER_DESKTOP.
 */
package com.cisco.ngfw.onbox;

import java.util.Arrays;

/**
 * The hardware platforms, found by the MODELNUMBER of ims.conf (with the model id appended where
 * models of one number differ). Each platform names its model class, which serves as the Jackson
 * view of the fields that only that kind of platform shows.
 */
public enum Platform {

    KENTON_SALEEN("75", NonMIOPlatform.class),
    MIO("76", MIO.class),
    KILBURN_PARK("77", NonMIOPlatform.class),
    WESTMINSTER("78", NonMIOPlatform.class),
    /**
     * Shares 78 with WESTMINSTER; the trailing A makes it a separate key.
     */
    WESTMINSTER_DESKTOP("78A", WestminsterDesktop.class);

    /**
     * View of the fields of the chassis (multi-instance) platforms.
     */
    public static class MIO {
    }

    /**
     * View of the fields of the appliances that are not chassis platforms.
     */
    public static class NonMIOPlatform {
    }

    /**
     * View of the fields of the desktop appliances (switch ports, power over ethernet).
     */
    public static class WestminsterDesktop extends NonMIOPlatform {
    }

    private final String modelNumber;
    private final Class<?> modelClass;

    Platform(String modelNumber, Class<?> modelClass) {
        this.modelNumber = modelNumber;
        this.modelClass = modelClass;
    }

    public Class<?> getModelClass() {
        return modelClass;
    }

    /**
     * @return the platform of the model number, or null if none has it
     */
    public static Platform findByModelNumber(String modelNumber) {
        // Scans the constants in declaration order and returns the first exact match. An unknown
        // number such as "79" yields null, and so does null input, because equals with null is
        // false.
        return Arrays.stream(values()).filter(p -> p.modelNumber.equals(modelNumber)).findFirst().orElse(null);
    }
}
