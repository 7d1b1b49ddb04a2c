/*
 * Serves the list of time zones as labels of the form "(UTC+hh:mm) Zone/ID", with each offset
 * computed at the time of the call. The US zones come first, sorted among themselves, and all
 * other zones follow in the same comparator order. Etc/UCT is left out. postConstuct fills the
 * static lookup structures that getEntity relies on, and create is rejected.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.TimeZones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.validation.constraints.NotNull;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TimeZonesRepository extends OperationalEntityRepository<TimeZones> {

    /**
     * These IDs are listed ahead of every other zone in the result.
     */
    public static final String[] US_TIMEZONES = { "America/Adak", "America/Anchorage", "America/Boise",
            "America/Chicago", "America/Denver", "America/Detroit", "America/Indiana/Indianapolis",
            "America/Indiana/Knox", "America/Indiana/Marengo", "America/Indiana/Petersburg",
            "America/Indiana/Tell_City", "America/Indiana/Vevay", "America/Indiana/Vincennes",
            "America/Indiana/Winamac", "America/Juneau", "America/Kentucky/Louisville",
            "America/Kentucky/Monticello", "America/Los_Angeles", "America/Menominee", "America/Metlakatla",
            "America/New_York", "America/Nome", "America/North_Dakota/Beulah", "America/North_Dakota/Center",
            "America/North_Dakota/New_Salem", "America/Phoenix", "America/Puerto_Rico", "America/Sitka",
            "America/St_Thomas", "America/Yakutat", "Pacific/Honolulu", "Pacific/Pago_Pago" };

    /**
     * IDs left out of the result entirely.
     */
    public static final String[] EXCLUDED_TIMEZONES = { "Etc/UCT" };

    /**
     * Static and filled in postConstuct; getEntity overwrites the US entries' labels on every
     * call.
     */
    private static Map<String, String> hardCodedTZSet;
    private static Set<String> excludedTZSet;

    private static Logger LOGGER = LoggerFactory.getLogger(TimeZonesRepository.class);

    /**
     * Orders labels by the offset before the first whitespace: negative offsets come first with
     * the most negative first, then positive offsets ascending, and equal offsets are ordered by
     * zone ID. Example: "(UTC-08:00) …" sorts before "(UTC-03:00) …", which sorts before
     * "(UTC+01:00) …".
     */
    private static Comparator<String> timezoneComparator = new Comparator<String>() {
        @Override
        public int compare(String timezoneA, String timezoneB) {
            if (timezoneA != null && timezoneB != null) {
                String[] aTZ = timezoneA.split("\\s", 2);
                String[] bTZ = timezoneB.split("\\s", 2);

                if (aTZ[0].equals(bTZ[0])) {
                    return aTZ[1].compareTo(bTZ[1]);
                } else if (aTZ[0].startsWith("(UTC+") && bTZ[0].startsWith("(UTC+")) {
                    return aTZ[0].compareTo(bTZ[0]);
                } else if (aTZ[0].startsWith("(UTC-") && bTZ[0].startsWith("(UTC-")) {
                    // The operands are reversed for negative offsets, so "-08:00" sorts before
                    // "-03:00".
                    return bTZ[0].compareTo(aTZ[0]);
                } else {
                    return (aTZ[0].startsWith("(UTC+") ? 1 : -1);
                }
            } else {
                // A null sorts before any non-null label.
                return (timezoneA != null ? 1 : (timezoneB != null ? -1 : 0));
            }
        }
    };

    /**
     * Must run before getEntity; it keeps the US IDs in insertion order with empty labels, and the
     * excluded IDs as a set.
     */
    @PostConstruct
    public void postConstuct() {

        hardCodedTZSet = new LinkedHashMap<String, String>();
        excludedTZSet = new HashSet<String>();

        // Add the US Timezones
        for (String s : US_TIMEZONES) {
            hardCodedTZSet.put(s, null);
        }

        // Add the Excluded Timezones
        Collections.addAll(excludedTZSet, EXCLUDED_TIMEZONES);
    }

    /*
     * Function to return the list Of TimeZones
     */
    @Override
    public TimeZones getEntity(String uuid, RepositoryParam<?> param) {

        // The TreeSet orders the non-US labels; two labels count as duplicates only when both
        // offset and ID are equal.
        Set<String> timeZoneIds = new TreeSet<>(timezoneComparator);
        List<String> sortedTimeZoneIds = new ArrayList<>();
        TimeZones timeZone = new TimeZones();
        DateTimeFormatter dft = DateTimeFormat.forPattern("ZZ");

        for (String s : DateTimeZone.getAvailableIDs()) {
            DateTimeZone dtz = DateTimeZone.forID(s);
            if (excludedTZSet.contains(dtz.getID())) {
                continue;
            }

            // The printed offset follows the zone's current daylight-saving state, so the same
            // zone can show different offsets at different times of year.
            long currentTime = System.currentTimeMillis();
            String tzWithOffset = String.format("(UTC%s) %s",
                    dft.withZone(dtz).print(currentTime + dtz.getOffsetFromLocal(currentTime)), dtz.getID());

            // If in predefined map then store the entry with its offset there,
            // else add to TreeSet
            if (hardCodedTZSet.containsKey(dtz.getID())) {
                // A US zone keeps its slot in the map and takes the new label; any US ID that Joda
                // does not list stays null.
                hardCodedTZSet.put(dtz.getID(), tzWithOffset);
            } else {
                timeZoneIds.add(tzWithOffset);
            }
        }

        // Bring together all the timezones in order
        sortedTimeZoneIds.addAll(hardCodedTZSet.values());
        // Only the US labels are sorted here; the other labels are already ordered by the TreeSet
        // and are appended after them.
        Collections.sort(sortedTimeZoneIds, timezoneComparator);
        sortedTimeZoneIds.addAll(timeZoneIds);

        timeZone.setTimeZones(sortedTimeZoneIds);
        return timeZone;

    }

    /*
     * TimeZones does not support create.
     */
    @Override
    public TimeZones createEntity(@NotNull Class<TimeZones> entityClass, @NotNull TimeZones nwObject,
            @NotNull RepositoryParam param) {
        // The zone list is computed on each call, so create is not supported and always throws.
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError");
    }
}
