/*
 * Converts times among four forms: text "yyyyMMddHHmmss.ffffff" with an optional "-zone" suffix,
 * StreamBase Timestamps, VH time (100-nanosecond units counted from the Windows epoch), and serial
 * time (whole seconds since 1970). Instance methods share one mutable Calendar and two formatters.
 * Each text parse goes through setCalendar, which fills myCalendar, and the caller then reads the
 * result back from it. For that reason the static converters work through get(), which gives each
 * thread its own instance. Failures come back as null or -1. The class also has small
 * number-parsing helpers and sleep wrappers.
 */
package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.streambase.sb.Timestamp;

import java.util.Date;

public class Utility {
    /**
     * Holds the result of the most recent setCalendar call; callers must read it before any other
     * parse on the same instance.
     */
    private Calendar myCalendar;
    private SimpleDateFormat myStringDateFormat;
    private SimpleDateFormat myAsciiDateFormat;
    /**
     * Static and shared by all threads; in this class only setGlobalTimeZone and getGlobalTimeZone
     * touch it.
     */
    private static String myGlobalTimeZone = null;      // "GMT", America/NewYork
    private String myLastTimeZone = null;
    /**
     * Formats to 21 characters: 14 digits, a dot at index 14, then six fraction digits whose first
     * three are the milliseconds; the substring(0, 15) and substring(0, 18) splices below depend
     * on this layout.
     */
    private static String myDateFormat = "yyyyMMddHHmmss.SSSSSS";
    private SimpleDateFormat myLocalDateFormat = null;
    private SimpleDateFormat myGMTDateFormat = null;

    public Utility() {
        myLocalDateFormat = new SimpleDateFormat(myDateFormat);
        myLocalDateFormat.setTimeZone(TimeZone.getDefault());

        myGMTDateFormat = new SimpleDateFormat(myDateFormat);
        myGMTDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        myCalendar = Calendar.getInstance();
    }

    /**
     * A null id clears the global zone; otherwise a new String copy of the id is stored.
     */
    public static void setGlobalTimeZone(String timeZoneID) {
        if (timeZoneID == null) {
            myGlobalTimeZone = null;
        } else {
            myGlobalTimeZone = new String(timeZoneID);
        }
    }

    public static String getGlobalTimeZone() {
        return myGlobalTimeZone;
    }

    /**
     * Gives each thread its own Utility, because the Calendar and formatters each instance holds
     * are changed on every call.
     */
    private static ThreadLocal<Utility> threadLocalUtility = new ThreadLocal<Utility>() {
        protected synchronized Utility initialValue() {
            return new Utility();
        }
    };

    public static final Utility get() {
        return threadLocalUtility.get();
    }

    /**
     * Replaces the calling thread's instance, so later static converters on this thread use the
     * one supplied here.
     */
    public static final void set(Utility utility) {
        threadLocalUtility.set(utility);
    }

    // Parses "yyyyMMdd[HHmmss[.fraction]][-zone]" into myCalendar;
    // returns the microseconds beyond the millisecond, or -1 if the text is invalid.
    private final int setCalendar(String asciiTime) {
        if (asciiTime == null) {
            return -1;
        }

        char ch = '\0';
        int index = 0;
        int num = 0;
        int microSec = 0;
        int len = asciiTime.length();

        // Clearing drops fields from the previous parse, so a date-only input gets midnight;
        // resetting the zone stops an earlier "-zone" suffix from carrying over.
        myCalendar.clear();
        myCalendar.setTimeZone(TimeZone.getDefault());

        // index is the character position, which decides which field a run of digits ends in; a
        // space ends the input like the end of the string.
        while (index < len && (ch = asciiTime.charAt(index)) != ' ') {
            if (ch >= '0' && ch <= '9') {
                // Digits build up in num until a field boundary in the switch below stores the
                // value and resets num.
                num = num * 10 + Character.digit(ch, 10);
            } else {
                // A dot is accepted only right after the 14 date and time digits.
                if (ch == '.' && index == 14) {
                    // the digits after the dot are the fraction of the second
                    num = 0;
                } else if (ch == '-') {
                    // A hyphen may follow a date-only value (index 8), the seconds (index 14), or
                    // at least one fraction digit (index 16 or later).
                    if ((index < 14 && index != 8) || index == 15) {
                        return -1;
                    }
                    // The zone name must be at least three characters long; a shorter suffix, or
                    // "local" in any case, leaves the default zone in place.
                    if (index + 3 < len) {
                        String currentTimeZone = asciiTime.substring(index + 1);
                        if (!currentTimeZone.equalsIgnoreCase("local")) {
                            myCalendar.setTimeZone(TimeZone
                                    .getTimeZone(currentTimeZone));
                        }
                    }
                    // Breaking leaves index at the hyphen, which is then the length that the
                    // checks after the loop test.
                    break;
                } else {
                    return -1;
                }
            }
            // Each field is stored at the index of its last digit: year at 3, month at 5, day at
            // 7, hour at 9, minute at 11, second at 13.
            switch (index) {
                case (3):
                    myCalendar.set(Calendar.YEAR, num);
                    num = 0;
                    break;
                case (5):
                    // Calendar months start at zero, so "03" is stored as 2.
                    myCalendar.set(Calendar.MONTH, num - 1);
                    num = 0;
                    break;
                case (7):
                    myCalendar.set(Calendar.DAY_OF_MONTH, num);
                    num = 0;
                    break;
                case (9):
                    myCalendar.set(Calendar.HOUR_OF_DAY, num);
                    num = 0;
                    break;
                case (11):
                    myCalendar.set(Calendar.MINUTE, num);
                    num = 0;
                    break;
                case (13):
                    myCalendar.set(Calendar.SECOND, num);
                    num = 0;
                    break;
                // Only a digit or '.' can reach this point, because '-' breaks out earlier; a 15th
                // digit with no dot is rejected.
                case (14):
                    if (ch != '.' && ch != '-') {
                        return -1;
                    }
                    break;
                default:
                    break;
            }
            index++;
        }

        // Accepted stopping points are 8 (date only) and 14 through 22 (up to seven fraction
        // digits).
        if ((index != 8 && index < 14) || index > 22) {
            return -1;
        }

        // The fraction is scaled to six digits (a seventh is dropped). For "123456", 123 becomes
        // the milliseconds and 456 is returned as microseconds; "5" gives 500 milliseconds.
        if (index > 15) {
            // Worked case: ".1234" stops at index 19, so 1234 * 10^2 = 123400, giving 123
            // milliseconds and 400 microseconds.
            num = (index == 22) ? num / 10 : num * (int) Math.pow(10, 21 - index);
            microSec = num % 1000;
            num = num / 1000;
        }

        // With no fraction digits, num was reset at the last field or at the dot, so milliseconds
        // become 0.
        myCalendar.set(Calendar.MILLISECOND, num);
        return microSec;
    }

    public final Timestamp getSBTimestamp(String asciiTime) {
        if (setCalendar(asciiTime) < 0) {
            return null;
        }
        // Only millisecond precision is kept; the microseconds returned by setCalendar are
        // dropped.
        return new Timestamp(myCalendar.getTime());
    }

    public final long getVHTime(String asciiTime) {
        long vhTime = -1;
        int microSeconds = setCalendar(asciiTime);
        if (microSeconds < 0) {
            return -1;
        }

        // VhTime is 100 nanoseconds past Jan 1, 1601 (magical Windows epoch time)
        // convert milliseconds to 100-nanosecond units, then add the epoch offset and the microseconds
        vhTime = myCalendar.getTimeInMillis() * 10000;
        // Example: "19700101000000.000001-GMT" has 0 milliseconds and 1 microsecond, giving
        // 116444736000000000 + 10.
        vhTime += 116444736000000000L + (microSeconds * 10);

        return vhTime;
    }

    public final int getSerialTime(String stringTime) {
        long ttTime = -1;

        if (setCalendar(stringTime) < 0) {
            return -1;
        }

        // Integer division cuts off milliseconds, truncating toward zero.
        ttTime = myCalendar.getTimeInMillis();
        ttTime /= 1000;

        // Times before 1970 or beyond int range give -1.
        if (ttTime < 0 || ttTime > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) ttTime;
    }

    public final String getLocalAsciiTime(String asciiTime) {
        if (asciiTime == null) {
            return null;
        }

        int hyphenIndex = asciiTime.indexOf('-');
        String localAsciiTime = null;
        // Text without a hyphen is returned unchanged and is not validated.
        if (hyphenIndex == -1) {
            localAsciiTime = asciiTime;
        } else {
            if (asciiTime.substring(hyphenIndex + 1).equalsIgnoreCase("local")) {
                localAsciiTime = asciiTime.substring(0, hyphenIndex);
            } else {
                // Any zone other than "local" is parsed and rewritten in the default zone, without
                // a suffix.
                int microSeconds = setCalendar(asciiTime);

                if (microSeconds == 0) {
                    localAsciiTime = myLocalDateFormat.format(myCalendar.getTime());
                }
                else if (microSeconds <= 0) {
                    return null;
                } else {
                    localAsciiTime = myLocalDateFormat.format(myCalendar.getTime());
                    // The formatter only holds milliseconds, so the 15-character "yyyyMMddHHmmss."
                    // prefix is kept and six digits are rebuilt; 123 ms plus 456 µs gives
                    // "123456".
                    localAsciiTime = localAsciiTime.substring(0, 15);

                    microSeconds += myCalendar.get(Calendar.MILLISECOND)
                            * 1000;
                    String mics = String.format("%06d", microSeconds);
                    localAsciiTime = localAsciiTime + mics;
                }
            }
        }
        return localAsciiTime;
    }

    public final String getGMTAsciiTime(String asciiTime) {
        if (asciiTime == null) {
            return null;
        }

        String gmtAsciiTime = null;
        int hyphenIndex = asciiTime.indexOf('-');
        // A "-GMT" suffix in any case is returned unchanged; text with no suffix is read as
        // default-zone time.
        if (hyphenIndex == -1 || !(asciiTime.substring(hyphenIndex + 1).equalsIgnoreCase("GMT"))) {
            int microSeconds = setCalendar(asciiTime);
            if (microSeconds == 0) {
                gmtAsciiTime = myGMTDateFormat.format(myCalendar.getTime());
            } else if (microSeconds <= 0) {
                return null;
            } else {
                gmtAsciiTime = myGMTDateFormat.format(myCalendar.getTime());
                gmtAsciiTime = gmtAsciiTime.substring(0, 15);

                microSeconds += myCalendar.get(Calendar.MILLISECOND) * 1000;
                String mics = String.format("%06d", microSeconds);
                gmtAsciiTime = gmtAsciiTime + mics;
            }
            gmtAsciiTime = gmtAsciiTime + "-GMT";
        } else {
            gmtAsciiTime = asciiTime;
        }
        return gmtAsciiTime;
    }

    public final String getLocalAsciiTime(Timestamp sbTimestamp) {
        if (sbTimestamp == null) {
            return null;
        }

        return myLocalDateFormat.format(sbTimestamp.toDate());
    }

    public final String getGMTAsciiTime(Timestamp sbTimestamp) {
        if (sbTimestamp == null) {
            return null;
        }

        String gmtAsciiTime = myGMTDateFormat.format(sbTimestamp.toDate());
        gmtAsciiTime = gmtAsciiTime + "-GMT";
        return gmtAsciiTime;
    }

    public final String getLocalAsciiTime(int serialTime) {
        if (serialTime < 0) {
            return null;
        }
        // Widening to long first avoids int overflow; 2000000000 * 1000 does not fit in an int.
        long numMilliSeconds = (long) serialTime * 1000;
        return myLocalDateFormat.format(new Date(numMilliSeconds));
    }

    public final String getGMTAsciiTime(int serialTime) {
        if (serialTime < 0) {
            return null;
        }

        long numMilliSeconds = (long) serialTime * 1000;
        String gmtAsciiTime = myGMTDateFormat.format(new Date(numMilliSeconds));
        gmtAsciiTime = gmtAsciiTime + "-GMT";

        return gmtAsciiTime;
    }

    public final String getLocalAsciiTime(long vhTime) {
        if (vhTime < 0) {
            return null;
        }

        boolean bBeforeEpoch = false;
        // Dividing by 10 drops the last 100-nanosecond digit.
        long numMicroSeconds = (vhTime - 116444736000000000L) / 10;
        if (numMicroSeconds < 0) {
            bBeforeEpoch = true;
        }

        long numMilliSeconds = numMicroSeconds / 1000;
        long leftOverMicroSeconds = numMicroSeconds % 1000L;

        // Division truncates toward zero, so for negative values the remainder is moved to be
        // positive: -1500 µs gives -1 ms and -500, which becomes -2 ms and 500.
        if (bBeforeEpoch && leftOverMicroSeconds < 0) {
            numMilliSeconds--;
            leftOverMicroSeconds = 1000 + leftOverMicroSeconds;
        }

        String localAsciiTime = myLocalDateFormat.format(new Date(numMilliSeconds));

        // The last three fraction digits from the formatter are zeros, so they are replaced with
        // the microseconds; with 0 microseconds the formatted text is kept as it is.
        if (leftOverMicroSeconds > 0) {
            String mics = String.format("%03d", leftOverMicroSeconds);
            localAsciiTime = localAsciiTime.substring(0, 18) + mics;
        }
        return localAsciiTime;
    }

    public final String getGMTAsciiTime(long vhTime) {
        if (vhTime < 0) {
            return null;
        }

        boolean bBeforeEpoch = false;
        long numMicroSeconds = (vhTime - 116444736000000000L) / 10;
        if (numMicroSeconds < 0) {
            bBeforeEpoch = true;
        }

        long numMilliSeconds = numMicroSeconds / 1000;
        long leftOverMicroSeconds = numMicroSeconds % 1000;
        if (bBeforeEpoch && leftOverMicroSeconds < 0) {
            numMilliSeconds--;
            leftOverMicroSeconds = 1000 + leftOverMicroSeconds;
        }
        String gmtAsciiTime = myGMTDateFormat.format(new Date(numMilliSeconds));
        if (leftOverMicroSeconds > 0) {
            String mics = String.format("%03d", leftOverMicroSeconds);
            gmtAsciiTime = gmtAsciiTime.substring(0, 18) + mics;
        }
        gmtAsciiTime = gmtAsciiTime + "-GMT";

        return gmtAsciiTime;
    }

    //=======Convenience Time Converter Routines========================================================================

    public static final Timestamp asciiTimeToSBTimestamp(String asciiTime) {
        // Each static converter that needs parsing or formatting uses the calling thread's
        // instance from get().
        return get().getSBTimestamp(asciiTime);
    }

    public static final long asciiTimeToVH(String asciiTime) {
        return get().getVHTime(asciiTime);
    }

    public static final int asciiTimeToSerial(String asciiTime) {
        return get().getSerialTime(asciiTime);
    }

    public static final String toGMTAscii(String asciiTime) {
        return get().getGMTAsciiTime(asciiTime);
    }

    public static final String toLocalAscii(String asciiTime) {
        return get().getLocalAsciiTime(asciiTime);
    }

    public static final String sbTimestampToLocalAscii(Timestamp sbTimestamp) {
        return get().getLocalAsciiTime(sbTimestamp);
    }

    public static final String sbTimestampToGMTAscii(Timestamp sbTimestamp) {
        return get().getGMTAsciiTime(sbTimestamp);
    }

    public static final long sbTimestampToVH(Timestamp sbTimestamp) {
        if (sbTimestamp == null) {
            return -1;
        }

        long vhTime = -1;
        // Uses no instance state; a Timestamp carries only milliseconds, so no microsecond term is
        // added. For example, 1 ms gives 116444736000000000 + 10000.
        vhTime = sbTimestamp.toDate().getTime() * 10000;
        vhTime += 116444736000000000L;
        return vhTime;
    }

    public static final int sbTimestampToSerial(Timestamp sbTimestamp) {
        if (sbTimestamp == null) {
            return -1;
        }

        long numSeconds = sbTimestamp.toSecs();
        // Seconds outside 0..Integer.MAX_VALUE give -1.
        if (numSeconds < 0 || numSeconds > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) numSeconds;
    }

// end timestamp

    public static final String vhTimeToLocalAscii(long vhTime) {
        return get().getLocalAsciiTime(vhTime);
    }

    public static final String vhTimeToGMTAscii(long vhTime) {
        return get().getGMTAsciiTime(vhTime);
    }

    public static final Timestamp vhTimeToSBTimestamp(long vhTime) {
        if (vhTime < 0) {
            return null;
        }

        // Integer division truncates toward zero, so sub-millisecond parts of times before 1970
        // round toward the epoch.
        return new Timestamp(new Date((vhTime - 116444736000000000L)
                / 10000));
    }

    public static final int vhTimeToSerial(long vhTime) {
        if (vhTime < 0) {
            return -1;
        }

        long serialTime = (vhTime - 116444736000000000L);
        // There are 10,000,000 units of 100 ns in one second.
        serialTime /= 10000000;

        if (serialTime < 0 || serialTime > Integer.MAX_VALUE) {
            return -1;
        }

        return (int) serialTime;
    }

    public static final String serialTimeToLocalAscii(int serialTime) {
        return get().getLocalAsciiTime(serialTime);
    }

    public static final String serialTimeToGMTAscii(int serialTime) {
        return get().getGMTAsciiTime(serialTime);
    }

    public static final Timestamp serialTimeToSBTimestamp(int serialTime) {
        if (serialTime < 0) {
            return null;
        }

        long numMilliSeconds = (long) serialTime * 1000;
        return new Timestamp(new Date(numMilliSeconds));
    }

    public static final long serialTimeToVH(int serialTime) {
        if (serialTime < 0) {
            return -1;
        }

        // The value is widened to long before multiplying, so Integer.MAX_VALUE * 10000000 cannot
        // overflow.
        long vhTime = serialTime;
        vhTime *= 10000000;
        vhTime += 116444736000000000L;
        return vhTime;
    }

    // sleep

    public static final void sleep(int milliSec) {
        // A negative duration returns at once without sleeping.
        if (milliSec >= 0) {
            try {
                // An interrupt ends the sleep early, and the thread's interrupt flag is set again.
                Thread.sleep(milliSec);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static final void sleep(int milliSec, int nanoSec) {
        // Both values must be non-negative; Thread.sleep itself rejects nanoSec above 999999 with
        // IllegalArgumentException.
        if (milliSec >= 0 && nanoSec >= 0) {
            try {
                Thread.sleep(milliSec, nanoSec);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // convenience converters to help parse input

    public static final int getIntVal(String sVal) {
        // Unparsable or null input leaves -1, which cannot be told apart from a parsed "-1".
        int val = -1;
        try {
            val = Integer.parseInt(sVal);
        } catch (NumberFormatException e) {
            // Do nothing!
        }
        return val;
    }

    public static final long getLongVal(String sVal) {
        long val = -1;
        try {
            val = Long.parseLong(sVal);
        } catch (NumberFormatException e) {
            // Do nothing!
        }
        return val;
    }

    public static final double getDoubleVal(String sVal) {
        double val = -1;
        try {
            // Double.parseDouble throws NullPointerException on null rather than
            // NumberFormatException, so null is screened out here and -1 is returned.
            if (sVal != null) {
                val = Double.parseDouble(sVal);
            }
        } catch (NumberFormatException e) {
            // Do nothing!
        }
        return val;
    }
}
