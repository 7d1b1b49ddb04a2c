/*
 * Builds the time-zone list served by this repository, as labels like "(UTC-05:00)
 * America/New_York" computed from the offsets in effect now. The post-construct hook fills two
 * shared static sets: a fixed list of US zones and the excluded ids. It must run before getEntity.
 * getEntity walks every available zone id, skips the excluded ones, and puts each label either
 * into the US slots or into a set sorted by the shared comparator. The US labels come first, then
 * the rest, and the combined list is also turned into id/label pairs. Creating an entity always
 * fails.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.GlobalTimeZone;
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
     * Zones that are lifted to the front of the list, in their own sorted block, ahead of all
     * other zones.
     */
    public static final String[] US_TIMEZONES = {
            "America/Adak",
            "America/Anchorage",
            "America/Boise",
            "America/Chicago",
            "America/Denver",
            "America/Detroit",
            "America/Indiana/Indianapolis",
            "America/Indiana/Knox",
            "America/Indiana/Marengo",
            "America/Indiana/Petersburg",
            "America/Indiana/Tell_City",
            "America/Indiana/Vevay",
            "America/Indiana/Vincennes",
            "America/Indiana/Winamac",
            "America/Juneau",
            "America/Kentucky/Louisville",
            "America/Kentucky/Monticello",
            "America/Los_Angeles",
            "America/Menominee",
            "America/Metlakatla",
            "America/New_York",
            "America/Nome",
            "America/North_Dakota/Beulah",
            "America/North_Dakota/Center",
            "America/North_Dakota/New_Salem",
            "America/Phoenix",
            "America/Puerto_Rico",
            "America/Sitka",
            "America/St_Thomas",
            "America/Yakutat",
            "Pacific/Honolulu",
            "Pacific/Pago_Pago"
    };

    public static final String[] EXCLUDED_TIMEZONES = {
            "Etc/UCT"
    };

    /**
     * Keys are the US zone ids in declaration order. Values are the labels filled in by getEntity,
     * and each call overwrites them.
     */
    private static Map<String, String> hardCodedTZSet;
    private static Set<String> excludedTZSet;

    private static Logger logger = LoggerFactory.getLogger(TimeZonesRepository.class);
    /**
     * Orders labels by offset from west to east, then by zone id. Only the part before the first
     * whitespace is treated as the offset.
     */
    private static Comparator<String> timezoneComparator = new Comparator<String>() {
        @Override
        public int compare(String timezoneA, String timezoneB) {
            // nulls sort before any value
            if(timezoneA == null || timezoneB == null) {
                return timezoneA != null ? 1 : timezoneB != null ? -1 : 0;
            }
            String[] aTZ = timezoneA.split("\\s", 2);
            String[] bTZ = timezoneB.split("\\s", 2);
            if (aTZ[0].equals(bTZ[0])) {
                // Equal offsets fall back to plain string order of the zone ids.
                return aTZ[1].compareTo(bTZ[1]);
            } else {
                if (aTZ[0].startsWith("(UTC+") && bTZ[0].startsWith("(UTC+")) {
                    return aTZ[0].compareTo(bTZ[0]);
                }
                if (aTZ[0].startsWith("(UTC-") && bTZ[0].startsWith("(UTC-")) {
                    // The operands are reversed for negative offsets, so "(UTC-10:00)" sorts
                    // before "(UTC-05:00)", even though "-10" is greater than "-05" as a string.
                    return bTZ[0].compareTo(aTZ[0]);
                }
                // When the signs differ, the label with a plus offset always goes after the one
                // with a minus offset.
                return aTZ[0].startsWith("(UTC+") ? 1 : -1;
            }
        }
    };

    /**
     * Rebuilds both static sets from the constant arrays. Every map value starts as null until
     * getEntity sets a label.
     */
    @PostConstruct
    public void postConstuct() {
        hardCodedTZSet = new LinkedHashMap<>();
        excludedTZSet = new HashSet<>();
        for(String s : US_TIMEZONES) {
            hardCodedTZSet.put(s, null);
        }

        Collections.addAll(excludedTZSet, EXCLUDED_TIMEZONES);
    }

    @Override
    public TimeZones getEntity(String uuid, RepositoryParam<?> param) {
        // A TreeSet keeps the non-US labels sorted, and identical labels collapse into one entry.
        Set<String> timeZoneIds = new TreeSet<>(timezoneComparator);
        List<String> sortedTimeZoneIds = new ArrayList<>();
        TimeZones timeZone = new TimeZones();
        DateTimeFormatter dft = DateTimeFormat.forPattern("ZZ");

        for(String s : DateTimeZone.getAvailableIDs()) {
            // look up the zone for each available id
            DateTimeZone dtz = DateTimeZone.forID(s);
            // The check uses the id of the resolved zone, not the raw id from the loop.
            if (excludedTZSet.contains(dtz.getID())) {
                continue;
            }
            // from milliseconds to a given time zone format (+HH:MM)
            long currentTime = System.currentTimeMillis();
            // The offset is taken at the current instant, so a zone's label changes when it moves
            // into or out of daylight time.
            String tzWithOffset = String.format("(UTC%s) %s",
                    dft.withZone(dtz).print(currentTime + dtz.getOffsetFromLocal(currentTime)),
                    dtz.getID());
           // A US zone only fills its reserved slot, so it never appears twice in the result.
           if (hardCodedTZSet.containsKey(dtz.getID())) {
               hardCodedTZSet.put(dtz.getID(), tzWithOffset);
           } else {
              timeZoneIds.add(tzWithOffset);
           }
        }

        // Listed zones not found in the available ids keep null values, which are dropped here.
        sortedTimeZoneIds.addAll(hardCodedTZSet.values());
        sortedTimeZoneIds.removeAll(Collections.singleton(null));
        // The US block is sorted on its own before the other zones are appended, so US zones stay
        // first whatever their offsets.
        Collections.sort(sortedTimeZoneIds, timezoneComparator);
        sortedTimeZoneIds.addAll(timeZoneIds);
        timeZone.setTimeZones(sortedTimeZoneIds);

        timeZone.setGlobalTimeZones(buildGlobalTimeZoneObject(sortedTimeZoneIds));
        return timeZone;
    }

    /**
     * Each label is split at its first space, and the part after it becomes the id. For example,
     * "(UTC+01:00) Europe/Paris" gives the id "Europe/Paris", and the whole label is kept as the
     * display text.
     */
    private List<GlobalTimeZone> buildGlobalTimeZoneObject(List<String> sortedTimeZoneIds) {
        List<GlobalTimeZone> globalTimeZones = new ArrayList<>();

        sortedTimeZoneIds.forEach(timeZone -> {
            GlobalTimeZone globalTimeZone = new GlobalTimeZone();
            String[] timeZoneString = timeZone.split(" ", 2);
            String timeZoneId = timeZoneString[1];
            globalTimeZone.setId(timeZoneId);
            globalTimeZone.setTimeZone(timeZone);
            globalTimeZones.add(globalTimeZone);
        });
        return globalTimeZones;
    }

    /**
     * Creating time zones is not supported. The call logs the entity class name and always throws.
     */
    @Override
    public TimeZones createEntity(@NotNull Class<TimeZones> entityClass, @NotNull TimeZones nwObject,
                                  @NotNull RepositoryParam param) {
        logger.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }
}
