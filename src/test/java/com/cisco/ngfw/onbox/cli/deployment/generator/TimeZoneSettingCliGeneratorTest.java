/*
 * Checks that deleting a time zone setting produces only delete commands when its time zone object
 * carries a daylight-saving range. The setting points at one time zone object. A stub
 * DeltaGenContext built by contextReturning answers every entity fetch with that object, whatever
 * class or uuid is asked for.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DayLightSavingDateRange;
import com.cisco.ngfw.onbox.models.TimeZoneObject;
import com.cisco.ngfw.onbox.models.TimeZoneSetting;

import java.util.List;

import org.junit.jupiter.api.Test;

class TimeZoneSettingCliGeneratorTest {

    @Test
    void summerTimeRemovalIsADelete() {
        // A start and end time give the zone a summer-time range, so the delete has summer time to
        // remove as well as the zone.
        DayLightSavingDateRange range = new DayLightSavingDateRange();
        range.setStartDateTime("2018-03-11T01:00");
        range.setEndDateTime("2018-11-04T01:00");
        TimeZoneObject timeZoneObject = new TimeZoneObject();
        timeZoneObject.setUuid("tz-uuid");
        timeZoneObject.setTimeZoneId("America/Los_Angeles");
        timeZoneObject.setDstDateRange(range);
        TimeZoneSetting setting = new TimeZoneSetting();
        setting.setUuid("setting-uuid");
        setting.setTimeZoneObject(timeZoneObject);

        List<CliCommand> commands = new TimeZoneSettingCliGenerator()
                .generateDeleteCliCommands(setting, contextReturning(timeZoneObject));

        // Two commands are expected, and each must be typed DELETE_OBJECT. The command text is the
        // assertion message, so a failure shows which command was wrong.
        assertEquals(2, commands.size());
        commands.forEach(c -> assertEquals(CommandType.DELETE_OBJECT, c.getType(), c.getCommand()));
    }

    private static DeltaGenContext contextReturning(ConfigEntity entity) {
        // All three constructor arguments are null. The overridden fetch methods do not use them.
        return new DeltaGenContext(null, null, null) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ConfigEntity> T fetchOriginalEntity(Class<T> entityType, String uuid) {
                // The unchecked cast returns the one given entity for any requested type.
                return (T) entity;
            }

            @Override
            public <T extends ConfigEntity> T fetchLatestEntity(Class<T> entityType, String uuid) {
                // Both latest-entity lookups, with or without a reference depth, go through
                // fetchOriginalEntity, so the original and latest views are the same object.
                return fetchOriginalEntity(entityType, uuid);
            }

            @Override
            public <T extends ConfigEntity> T fetchLatestEntity(Class<T> entityType, String uuid, int numRefLevels) {
                return fetchOriginalEntity(entityType, uuid);
            }
        };
    }
}
