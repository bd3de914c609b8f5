package com.dortevan.sb.adapter.velocityanalytics.utss;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.streambase.sb.Timestamp;

import java.util.Date;

/**
 * Converts between ASCII times (yyyymmdd[hhmmss[.fraction]][-TZ]), StreamBase Timestamps, VH times
 * (100 ns ticks since 1601) and serial times (seconds since 1970). Bad or out-of-range input gives
 * null or -1 instead of an exception.
 */
public class Utility {

	/** Used for parsing ASCII time strings into dates. */
	private Calendar myCalendar;
	private SimpleDateFormat myStringDateFormat;
	private SimpleDateFormat myAsciiDateFormat;

	private static String myGlobalTimeZone = null;
	
	private String myLastTimeZone = null;
	
	/** This is the format used to display times that do not have a time zone specified */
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
	 * Stores a copy of the input time zone ID as the global time zone.
	 * If the input value is null then the global time zone is set to null.
	 * 
	 * @param timeZoneID the ID for a time zone, or null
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
	 * The Calendar and formats are changed on every call, so each thread gets its own Utility
	 * rather than sharing one.
	 */
	private static ThreadLocal<Utility> threadLocalUtility = 
		new ThreadLocal<Utility>() {
		@Override
		protected synchronized Utility initialValue() {
			return new Utility();
		}
	};

    public static final Utility get() {
    	return threadLocalUtility.get();
    }

    /**
     * This replaces only the calling thread's instance; other threads keep their own.
     */
    public static final void set(Utility utility) {
    	threadLocalUtility.set(utility);
    }
	    
/*****************************************************************
 *                                                               *
 *                         Set Calendar                          *
 *                                                               *
 *****************************************************************/    
    /**********************************************************************
     * Method to set the calendar to the input ASCII Time value.
     * <p>
     * Time Format:
     * <ul>
	 * <li>yyyymmdd-TZ (for date related fields)
	 * <li>yyyymmddhhmmss-TZ (for date and time fields)
	 * <li>yyyymmddhhmmss.sss-TZ (for date and time including milliseconds)
	 * <li>yyyymmddhhmmss.ssssss-TZ (for date and time including microseconds)
     * </ul>
     * Where:<br>
     * <ul>
     * <li>yyyy is the four-digit year.<br>
     * <li>mm is the two-digit month<br>
     * <li>dd is the two-digit day of month.<br>
     * <li>TZ is the time zone ID, or "local" for the default time zone.<br>
     * <li>hh is the two-digit hour in 24-hour format<br>
     * <li>mm is the two-digit minute<br>
     * <li>ss is the two-digit second<br>
     * <li>sss / ssssss are the fractional seconds<br>
     * </ul><br>
     * <p>
     * If the input time value contains an invalid character then -1 is returned.<br>
     * If the input time value is null then -1 is returned.<br>
     *
     * @param asciiTime  the time value to put into the calendar
     * @return the number of microseconds, or -1 if an error occurred.
     **********************************************************************/
    private final int setCalendar(String asciiTime) {
      if (asciiTime == null) {
    	  return -1;
      }
      char ch = '\0';
      int index = 0;
      int num = 0;
      int microSec = 0;
      int len = asciiTime.length();
      // The Calendar is reused, so its fields are cleared and its zone reset each time; otherwise
      // a zone from an earlier "-TZ" suffix would carry over.
      myCalendar.clear();
      myCalendar.setTimeZone(TimeZone.getDefault());
      //Custom format parser:
      for (; // initialize index to 0, since next statement uses it
                index < len && (ch = asciiTime.charAt(index)) != ' ';
           // action is defined inside of the for loop
           ) {
    	  // index is both the read position and the count of characters consumed; a space ends
    	  // parsing just like the end of the string.
    	  if (ch >= '0' && ch <= '9') {
    		  num = num * 10 + Character.digit(ch, 10);
    	  }
    	  else if (ch == '.' && index == 14) {
    		  // A '.' is only accepted at position 14, right after the seconds; num restarts so
    		  // the fraction digits collect on their own.
    		  num = 0;
    	  }
    	  else if (ch == '-') {
	    	  //make sure that we have read at least 8 char: yyyymmdd...
	          // also make sure we are not at the end of the string
	          if (index < 14 && index != 8 || index == 15) {
	               // A hyphen is valid right after the date (index 8) or after the seconds (index
	               // 14 or more). A '.' followed directly by the hyphen (index 15) is rejected.
	               return -1;
	          } else if (index+3 < len){
	        	  // The zone is only applied when at least three characters follow the hyphen; a
	        	  // shorter suffix keeps the default zone.
	        	  String currentTimeZone = asciiTime.substring(index+1);
	        	  if (!currentTimeZone.equalsIgnoreCase("local")) {
	        		  myCalendar.setTimeZone(TimeZone.getTimeZone(currentTimeZone));
	        	  }
	          }
	          //once we hit the "-" exit the for loop
	          break;
    	  } else {
    		  return -1;
    	  }
    	  // handle the action based on the index before incrementing
          switch (index) {
            case 3: // year completed
              myCalendar.set(Calendar.YEAR, num);
              num = 0;
              break;
            case 5: // month completed
              // adjust 1 to 12 value to 0 to 11 to index enum value
              myCalendar.set(Calendar.MONTH, num-1);
              num = 0;
              break;
            case 7: // day completed
              myCalendar.set(Calendar.DATE, num);
              num = 0;
              break;
            case 9: // hour completed
              myCalendar.set(Calendar.HOUR_OF_DAY, num);
              num = 0;
              break;
            case 11: // minute completed
              myCalendar.set(Calendar.MINUTE, num);
              num = 0;
              break;
            case 13: // second completed
              myCalendar.set(Calendar.SECOND, num);
              num = 0;
              break;
            case 14:
              // only the . separator is allowed here
              if (ch != '.' && ch != '-') {
                // A digit at position 14 is rejected, so the seconds can never run into the
                // fraction.
                return -1;
              }
              break;
          }
          ++index; // increment here, so loop reading starts
      
      }
      // The accepted lengths before the hyphen are 8 (date only) or 14 to 22.
      if (!(index == 8 || index >= 14) || index > 22) {
        return -1;
      } else if (index > 15) {
    	  // the fraction is scaled to six digits (a seventh is dropped) and split: 123456 gives
    	  // microSec 456 and 123 ms, 5 gives 500 ms.
    	  num = (index == 22) ? num / 10 : num * (int) Math.pow(10, 21 - index);
    	  microSec = num % 1000;
    	  num /= 1000;
      }
      myCalendar.set(Calendar.MILLISECOND, num);
      // On success this returns 0..999 extra microseconds; callers treat 0 as having no
      // sub-millisecond part.
      return microSec;
    }	


/*****************************************************************
 *                                                               *
 *                         Class Methods                         *
 *                                                               *
 *****************************************************************/    
    public final Timestamp getSBTimestamp(String asciiTime) {
    	if (setCalendar(asciiTime) < 0) {
    		return null;
    	}
    	return new Timestamp(myCalendar.getTime());
    }
   
    public final long getVHTime(String asciiTime) {
    	long vhTime = -1;
    	int microSeconds = setCalendar(asciiTime);
    	if (microSeconds < 0) {
    		return -1;
    	}
    	// The Variant Time vhTime value is the number of 100 nanosecond (ns)
    	// increments since January 1, 1601. Milliseconds are 10000 of those
    	// increments and each microsecond is 10 of them.
    	vhTime = myCalendar.getTimeInMillis() * 10000;  
    	// 116444736000000000 is the count of 100 ns ticks from January 1, 1601 to 1970. Example: 1
    	// ms and 5 µs after 1970 gives 10000 + 50 + that offset.
    	vhTime += 116444736000000000L + (microSeconds * 10);   
    	
		return vhTime;
    }  

    public final int getSerialTime(String stringTime) {
    	long ttTime = -1;
    	if (setCalendar(stringTime) < 0) 
    		return -1;
    	ttTime = myCalendar.getTimeInMillis();
    	ttTime /= 1000;  // Convert to seconds
    	// This truncates to whole seconds; only instants from 1970 up to Integer.MAX_VALUE seconds
    	// fit, and all others return -1.
    	if (ttTime >= 0 && ttTime <= Integer.MAX_VALUE) {
    		return (int) ttTime;
    	}
    	return -1;
    }  

    
	public final String getLocalAsciiTime(String asciiTime) {
		if (asciiTime == null) {
			return null;
		}
		int hyphenIndex = asciiTime.indexOf('-');
		String localAsciiTime = null;
		// With no zone suffix the value counts as already local and is returned as given.
		if (hyphenIndex == -1) {
			localAsciiTime = asciiTime;
		} else if (asciiTime.substring(hyphenIndex+1).equalsIgnoreCase("local")) {
			// A "-local" suffix is dropped without reparsing.
			localAsciiTime = asciiTime.substring(0, hyphenIndex);
		} else {
			int microSeconds = setCalendar(asciiTime);
			if (microSeconds == 0) {
				localAsciiTime = myLocalDateFormat.format(myCalendar.getTime());
			} else if (microSeconds > 0){
				localAsciiTime = myLocalDateFormat.format(myCalendar.getTime());
				// This keeps "yyyyMMddHHmmss." (15 characters) and appends six fraction digits
				// built from milliseconds and microseconds; 123 ms and 456 µs give "123456".
				localAsciiTime = localAsciiTime.substring(0, 15);
				microSeconds += myCalendar.get(Calendar.MILLISECOND)*1000;
				String mics = String.format("%06d", microSeconds);
				localAsciiTime += mics;
			} else {
				return null;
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
		// A "-GMT" suffix in any case is returned unchanged. Every other input, including one with
		// no zone, is parsed in its own zone and converted.
		if (hyphenIndex != -1 && asciiTime.substring(hyphenIndex+1).equalsIgnoreCase("GMT")) {
			gmtAsciiTime = asciiTime;
		} else {
			int microSeconds = setCalendar(asciiTime);
			if (microSeconds == 0) {
				gmtAsciiTime = myGMTDateFormat.format(myCalendar.getTime());
			} else if (microSeconds > 0){
				gmtAsciiTime = myGMTDateFormat.format(myCalendar.getTime());
				gmtAsciiTime = gmtAsciiTime.substring(0, 15);
				microSeconds += myCalendar.get(Calendar.MILLISECOND)*1000;
				String mics = String.format("%06d", microSeconds);
				gmtAsciiTime += mics;
			} else {
				return null;
			}
			gmtAsciiTime += "-GMT";
		} 
		return gmtAsciiTime;
	}	
	
	public final String getLocalAsciiTime(Timestamp sbTimestamp) {
		if (sbTimestamp == null) {
			return null;
		}
		//use current DateFormat
		return myLocalDateFormat.format(sbTimestamp.toDate());
	}    
	
	
	public final String getGMTAsciiTime(Timestamp sbTimestamp) {
		if (sbTimestamp == null) {
			return null;
		}
		String gmtAsciiTime = myGMTDateFormat.format(sbTimestamp.toDate());
		gmtAsciiTime += "-GMT";
		return gmtAsciiTime;
	}	
	
	
	public final String getLocalAsciiTime(int serialTime) {
		if (serialTime < 0) {
			return null;
		}
		//use current DateFormat
		long numMilliSeconds = (long)serialTime * 1000;
		return myLocalDateFormat.format(new Date(numMilliSeconds));
	}  

	public final String getGMTAsciiTime(int serialTime) {
		if (serialTime < 0) {
			return null;
		}
		//use current DateFormat
		long numMilliSeconds = (long)serialTime * 1000;
		String gmtAsciiTime = myGMTDateFormat.format(new Date(numMilliSeconds));
		gmtAsciiTime += "-GMT";
		return gmtAsciiTime;
	}	
	
	public final String getLocalAsciiTime(long vhTime) {
		if (vhTime < 0) {
			return null;
		}
		
		boolean bBeforeEpoch = false;

		//shift off 100ns and shift to Unix Epoch
    	long numMicroSeconds = (vhTime - 116444736000000000L) / 10;
    	if (numMicroSeconds < 0) {
            //check for before epoch times: Variants COULD be < 0!
            bBeforeEpoch = true;
    	}

    	long numMilliSeconds =  numMicroSeconds / 1000;
    	
    	//get remaining microSeconds
    	long leftOverMicroSeconds = numMicroSeconds % 1000;
        // Java's % keeps the sign of the dividend, so one millisecond is borrowed to bring the
        // remainder into 0..999; -1500 µs becomes -2 ms and 500 µs.
        if (bBeforeEpoch && leftOverMicroSeconds <0) {
            //adjust milliseconds to subtract 1
            numMilliSeconds -= 1;
            //add 1000 microsec to complement the additional millisec!
            leftOverMicroSeconds = 1000 + leftOverMicroSeconds;
        }
                    
    	String localAsciiTime = myLocalDateFormat.format(new Date(numMilliSeconds));

    	if (leftOverMicroSeconds > 0) {
    		String mics = String.format("%03d", leftOverMicroSeconds);
    		// This keeps "yyyyMMddHHmmss.SSS" and replaces the remaining fraction digits with the
    		// microseconds. With no microseconds the formatter output is kept as is.
    		localAsciiTime = localAsciiTime.substring(0, 18) + mics;
    	}	  
    	
		return localAsciiTime;
	} 
	    
	public final String getGMTAsciiTime(long vhTime) {
		if (vhTime < 0) {
			return null;
		}
		
		boolean bBeforeEpoch = false;

		//shift off 100ns and shift to Unix Epoch
    	long numMicroSeconds = (vhTime - 116444736000000000L) / 10;
    	if (numMicroSeconds < 0) {
            //check for before epoch times: Variants COULD be < 0!
            bBeforeEpoch = true;
    	}

    	long numMilliSeconds =  numMicroSeconds / 1000;
    	
    	//get remaining microSeconds
    	long leftOverMicroSeconds = numMicroSeconds % 1000;
        // The same sign correction as in getLocalAsciiTime(long), so the microseconds stay in
        // 0..999.
        if (bBeforeEpoch && leftOverMicroSeconds <0) {
            //adjust milliseconds to subtract 1
            numMilliSeconds -= 1;
            //add 1000 microsec to complement the additional millisec!
            leftOverMicroSeconds = 1000 + leftOverMicroSeconds;
        }
                    
        String gmtAsciiTime = myGMTDateFormat.format(new Date(numMilliSeconds));

    	if (leftOverMicroSeconds > 0) {
    		String mics = String.format("%03d", leftOverMicroSeconds);
    		gmtAsciiTime = gmtAsciiTime.substring(0, 18) + mics;
    	}	  
    	
    	gmtAsciiTime += "-GMT";
    	
		return gmtAsciiTime;
	} 	
	



/*****************************************************************
 *                                                               *
 *                         Static Methods                        *
 *                                                               *
 *****************************************************************/    

	public static final Timestamp asciiTimeToSBTimestamp(String asciiTime) {
		return (get().getSBTimestamp(asciiTime));
	}
	
	// VH time is in 100 nanoseconds
	public static final long asciiTimeToVH(String asciiTime) {
		return (get().getVHTime(asciiTime));
	}
	
	// serial time is in seconds
	public static final int asciiTimeToSerial(String asciiTime) {
		return (get().getSerialTime(asciiTime));
	}
	
	//convenience methods
	public static final String toGMTAscii(String asciiTime) {
		return get().getGMTAsciiTime(asciiTime);
	}
	
	//add to convert from ASCII to local ASCII time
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
		// Timestamp precision below a millisecond is not carried into the VH value.
		vhTime = sbTimestamp.toDate().getTime() *10000;
		vhTime += 116444736000000000L;  
		return vhTime;
	}
	
	public static final int sbTimestampToSerial(Timestamp sbTimestamp) {
		if (sbTimestamp == null) {
			return -1;
		}
		long numSeconds = sbTimestamp.toSecs();
		// Values before 1970 or above Integer.MAX_VALUE seconds return -1.
		if (numSeconds < 0 || numSeconds > Integer.MAX_VALUE) {
			return -1;
		}
		return (int)numSeconds;
	}	
	
	public static final String vhTimeToLocalAscii(long vhTime) {
		return get().getLocalAsciiTime(vhTime);
	}  
	
	public static final String vhTimeToGMTAscii(long vhTime) {
		return get().getGMTAsciiTime(vhTime);
	}
	
	
	//Timestamps = milliseconds since Epoch (machine independent)
	public static final Timestamp vhTimeToSBTimestamp(long vhTime) {
		if (vhTime < 0) {
			return null;
		}
		// Integer division truncates toward zero, so instants before 1970 round toward 1970 and
		// sub-millisecond ticks are dropped.
		return new Timestamp(new Date((vhTime - 116444736000000000L) / 10000));
	}	
	
	// serial time = seconds since Epoch
	public static final int vhTimeToSerial(long vhTime) {
		if (vhTime < 0) {
			return -1;
		}
		// Shift to Unix epoch and convert to seconds
		long serialTime = (vhTime - 116444736000000000L);
		// There are 10,000,000 ticks of 100 ns in a second.
		serialTime /= 10000000;
		if (serialTime >= 0 && serialTime <= Integer.MAX_VALUE) {
			return (int) serialTime;
		}
		return -1;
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
		long numMilliSeconds = (long)serialTime * 1000;
		return new Timestamp(new Date(numMilliSeconds));
	}
	
	
	public static final long serialTimeToVH(int serialTime) {
		if (serialTime < 0) {
			return -1;
		}
		// Widen before multiplying by 10^7, which would overflow int.
		long vhTime = serialTime;
		vhTime *= 10000000;	
		vhTime += 116444736000000000L;
		return vhTime;
	}
	
	public static final void sleep(int milliSec) {
    	if (milliSec >= 0)  {
    		try {
    			// Negative arguments skip the sleep instead of making Thread.sleep throw. An
    			// interrupt ends the sleep early, and the thread's interrupt status is set again.
    			Thread.sleep(milliSec);
    		} catch (InterruptedException e) {
    			Thread.currentThread().interrupt();
    		}
    	}
	}

	public static final void sleep(int milliSec, int nanoSec) {
    	if (milliSec >= 0 && nanoSec >= 0)  {
    		try {
    			Thread.sleep(milliSec, nanoSec);
    		} catch (InterruptedException e) {
    			Thread.currentThread().interrupt();
    		}
    	}
	}
    
    public static final int getIntVal(String sVal) {
	int val = -1;
	try {
	    // Null or unparsable input returns -1, the same value as a parsed "-1".
	    val = Integer.parseInt(sVal);
	} catch (NumberFormatException e) {
	}
	return val;
    }
    
    public static final long getLongVal(String sVal) {
    	long val = -1L;
    	try {
    		val = Long.parseLong(sVal);
    	} catch (NumberFormatException e) {
    	}
    	return val;
    }
    
    public static final double getDoubleVal(String sVal) {
    	double val = -1.0;
    	try {
    		// The null check is needed because Double.parseDouble throws NullPointerException, not
    		// NumberFormatException, for null.
    		if (sVal != null)
    			val = Double.parseDouble(sVal);
    	} catch (NumberFormatException e) {
    	}
    	return val;
	}
}
