/*
 * Packs an event type code and an event id into one long, with the code in bits 32-47 and the id
 * in bits 0-31, and splits such a value back into its parts. getEvTypeId builds the value, getType
 * and getId take it apart, and getLongRangeForEvType gives the span of values for one type. The
 * toString methods print only the id part, and main prints sample encodings and decodings.
 */
package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.filter.criteria.LongRange;

public class EvTypeIdUtils
{
    public static long INVALID_EVENT_ID = -1;

    // format is as
    // 0x0000 TTTT IIII IIII
    // bits 32-47 Event type code
    // bits 0-31 Event id
    private static long typeMask = (long) 0xffff << 32;
    private static int idMask = 0xffffffff;

    public static EvType getType(long eventTypeId)
    {
        // The mask keeps only bits 32-47, so after the shift the value fits in 16 bits and the
        // short cast keeps the whole code; codes above 0x7fff come out as negative shorts.
        short code = (short) ((eventTypeId & typeMask) >>> 32);
        return EvType.get(code);
    }

    public static LongRange getLongRangeForEvType(EvType type)
    {
        // Ids 0 through Integer.MAX_VALUE cover every non-negative id of the type, so the range
        // holds all values built from that type with such ids.
        return new LongRange(getEvTypeId(type, 0), getEvTypeId(type, Integer.MAX_VALUE));
    }

    public static int getId(long eventTypeId)
    {
        // The int cast keeps the low 32 bits, so the type code is dropped.
        return (int) (eventTypeId & idMask);
    }

    public static long getEvTypeId(EvType type, int id)
    {
        // For example, a type code of 7 and id 302013 give 7 * 2^32 + 302013 = 30065073085, which
        // decodes back to 7 and 302013.
        return (((long) type.getCode()) << 32) | id;
    }

    public static String toString(LongRange lr)
    {
        StringBuilder ret = new StringBuilder(toString(lr.getStart()));
        // A single-value range prints as one id; otherwise it prints "start-end", with the ids
        // only.
        if (lr.getEnd() != lr.getStart())
            ret.append('-').append(toString(lr.getEnd()));
        return ret.toString();
    }

    public static String toString(long evTypeId)
    {
        String ret = Integer.toString(getId(evTypeId));
        return ret;
    }

    /**
     * for unit test purpose
     */
    public static void main(String[] args) throws Exception
    {
        System.out.println("Max for falcon=" + getLongRangeForEvType(EvType.FALCON_EVENT));
        System.out.println("Max for ASA =" + getLongRangeForEvType(EvType.ASA_SYSLOG));
        System.out.println("Max for system=" + getLongRangeForEvType(EvType.SYSTEM));
        System.out.println("Max for alert=" + getLongRangeForEvType(EvType.ALERT));

        printEvTypeId(EvType.ASA_SYSLOG, 302013);
        printEvTypeId(EvType.ASA_SYSLOG, 201008);
        printEvTypeId(EvType.ASA_SYSLOG, 305008);
        printEvTypeId(EvType.ASA_SYSLOG, 113013);
        printEvTypeId(EvType.ASA_SYSLOG, 106100);
        printEvTypeId(EvType.ASA_SYSLOG, 106023);
        printEvTypeId(EvType.ASA_SYSLOG, 106023);
        printEvTypeId(EvType.ASA_SYSLOG, 302011);
        printEvTypeId(EvType.ASA_SYSLOG, 302012);
        printEvTypeId(EvType.ASA_SYSLOG, 302014);
        printEvTypeId(EvType.ASA_SYSLOG, 302015);
        printEvTypeId(EvType.ASA_SYSLOG, 302016);

        printEvTypeId(EvType.FALCON_EVENT, 1);
        printEvTypeId(EvType.FALCON_EVENT, 10);
        printEvTypeId(EvType.FALCON_EVENT, 11);
        printEvTypeId(EvType.FALCON_EVENT, 20);
        printEvTypeId(EvType.SYSTEM, 0);
        printEvTypeId(EvType.SYSTEM, Integer.MAX_VALUE);
        printEvTypeId(EvType.HPM_EVENT, 100);
        // These values are encodings like those printed above, decoded back to their type and id.
        printEventType(30065073085L);
        printEventType(30064972080L);
        printEventType(30065076080L);
        printEventType(30064884085L);
        printEventType(30064877172L);
        printEventType(30064877095L);
        printEventType(30064877095L);
        printEventType(30065073083L);

        printEventType(1L);
        printEventType(10L);
        printEventType(11L);
        printEventType(20L);

        printEventType(90194313316L);
        printEventType(90194313316L);
        System.out.println("SystEv=" + getEvTypeId(EvType.SYSTEM, 1000));
        System.out.println("SystEv=" + getEvTypeId(EvType.ALERT, 1000));
    }

    private static void printEvTypeId(EvType type, int id)
    {
        long evTypeId = getEvTypeId(type, id);
        // Prints the packed value in decimal and in hex, so the type code shows in the upper hex
        // digits.
        System.out.println(type.name() + "." + id + " TypeId=" + evTypeId + " ("
                + String.format("%1x", evTypeId) + ")");
    }

    private static void printEventType(long eventTypeId)
    {
        System.out.println("EventTypeId " + eventTypeId + " ("
                + String.format("%1x", eventTypeId) + ")" + " EventType " + getType(eventTypeId)
                + "." + getId(eventTypeId));
    }
}
