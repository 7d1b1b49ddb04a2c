package com.cisco.ngfw.onbox.backend.utils;

import java.text.ParseException;

import org.quartz.CronExpression;

/**
 * This class contains methods to help adapting Spring cron expressions to
 * Quartz Scheduler formatted cron expressions.
 *
 */

public class CronUtils {

    /**
     * Get a Spring cron expression and adjust it to be a valid Quartz cron
     * expression.
     * The differences are related to the day fields.
     * In Spring the week starts at 0 representing sunday, while in Quartz the week
     * starts at 1. Quartz also needs '?' in one of the two day fields, where Spring
     * takes '*' for the same meaning.
     *
     * Example of conversion: Spring: 0 0 18-4 * * 2 turns into Quartz: 0 0 18-4 ? * 3
     *
     * @param springCron a cron rule compatible with Spring Scheduler
     * @throws ParseException if the syntax of springCron isn't valid.
     */
    public static String adjustToQuartzCron(String springCron) throws ParseException {
        String[] cronComponents = springCron.split("\\s");
        // Index 5 is the sixth field, the day of week; shorter strings are left as they are and
        // fail the validation below.
        if (cronComponents.length >= 6) {
            if ("*".equals(cronComponents[5]) && !"?".equals(cronComponents[3])) {
                cronComponents[5] = "?";
            } else if ("*".equals(cronComponents[3]) && !"?".equals(cronComponents[5])) {
                cronComponents[3] = "?";
            }
            String dayComponent = cronComponents[5];
            cronComponents[5] = adjustDayOfWeekNumbers(dayComponent);
        }
        // Validation uses Quartz's own parser on the converted string, so what is returned is
        // always acceptable to Quartz.
        String quartzCron = String.join(" ", cronComponents);
        if (CronExpression.isValidExpression(quartzCron)) {
            return quartzCron;
        } else {
            throw new ParseException("Not a valid cron expression", 0);
        }
    }

    /**
     * Adjust day of week parameter of a cron rule between Spring and Quartz syntax.
     *
     * Example of conversion: 0,1,2,4-6,7 turns into 1,2,3,5-7,1, 5#2 into 6#2 and 1-5/2 into 2-6/2
     *
     * @param dayComponent Day of component of the cron rule.
     * @return Day of week component adapted to Quartz syntax.
     */
    private static String adjustDayOfWeekNumbers(String dayComponent) {
        char[] dayComponentChars = dayComponent.toCharArray();
        StringBuilder newDayComponent = new StringBuilder();
        for (int i = 0; i < dayComponentChars.length; ++i) {
            if (Character.isDigit(dayComponentChars[i]) && (i == 0 || (dayComponentChars[i-1] != '#' && dayComponentChars[i-1] != '/'))) {
                int intValue = Character.getNumericValue(dayComponentChars[i]);
                // A trailing 7 after a dash ends a range, so it stays 7 and Saturday-to-Sunday
                // wraps by adding day 1; for example "5-7" turns into "6-7,1". The check (i-1) > 0
                // means a dash at index 0 is not treated this way.
                if (intValue == 7 && (i-1) > 0 && dayComponentChars[i-1] == '-') {
                    // Append ,1 to be compatible with Quartz week syntax
                    newDayComponent.append("7,1");
                }
                else {
                    // Each single digit maps n to n%7+1, so 0 and 7 both become 1 and 6 becomes 7.
                    // Digits are read one at a time, so multi-digit numbers are shifted per digit.
                    newDayComponent.append(intValue%7+1);
                }

            } else {
                // Separators, names, special characters, the occurrence after '#' and the step after
                // '/' are copied unchanged.
                newDayComponent.append(dayComponentChars[i]);
            }
        }
        return newDayComponent.toString();
    }
}
