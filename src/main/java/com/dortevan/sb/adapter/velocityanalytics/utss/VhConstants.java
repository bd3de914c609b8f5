/*
 * String constants, with no methods or state, for record type codes and for the names of record
 * fields.
 */
package com.dortevan.sb.adapter.velocityanalytics.utss;

/**
 * Record types and Field names specific to velocity analytics data.
 *
 */
interface VhConstants {
	//--Record Types
   	public static final String TRADE        = "B";
   	public static final String EQUITY_QUOTE = "Q00";
   	public static final String CURRENCY_QUOTE = "QC";
   	public static final String FUTURE_QUOTE = "QF";
   	/**
   	 * X is a prefix of X1 and X2, and the codes differ in length, so a record code must be
   	 * compared as a whole string, not by its leading characters.
   	 */
   	public static final String CANCOR_X = "X";
   	public static final String CANCOR_X1 = "X1";
   	public static final String CANCOR_X2 = "X2";
   	public static final String FLEXRECORD   = "FR";
   	
   	//--Field Types
   	public static final String RECORD_FIELD      = "RECORD";
   	public static final String SYMBOL_FIELD      = "SYMBOL";
   	public static final String TICKTIME_FIELD    = "TICKTIME";
   	public static final String EXCHTIME_FIELD    = "EXCHTIME";
	public static final String RECVTIME_FIELD    = "RECVTIME";
	public static final String TIMESEQNUM_FIELD  = "TIMESEQNUM";
	public static final String SEQNUM_FIELD      = "SEQNUM";
}
