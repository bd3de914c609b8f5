/*
 * Holds string constants shared within the package: record-type codes for trades, quotes,
 * cancel/correct and flex records, plus the names of common record fields.
 */
package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

/**
 * Package-private, so only classes in this package can use these names, and implementing classes
 * can refer to them without qualification.
 */
interface VhConstants {
    public static final String TRADE = "B";
    public static final String EQUITY_QUOTE = "Q00";
    public static final String CURRENCY_QUOTE = "QC";
    public static final String FUTURE_QUOTE = "QF";
    public static final String CANCOR_X = "X";
    public static final String CANCOR_X1 = "X1";
    public static final String CANCOR_X2 = "X2";
    public static final String FLEXRECORD = "FR";

    public static final String RECORD_FIELD = "RECORD";
    public static final String RECEIVETIME = "recvTime";
    public static final String EYECATCHER = "eyeCatcher";
    public static final String RECORDTYPE = "recordType";
    public static final String SYMBOL = "symbol";
    public static final String DEFINITIONNAME = "defName";
    public static final String SOURCENAME = "reserved";
    public static final String SEQUENCEID = "seqNum";
    public static final String EXCHANGETIME = "exchTime";
    public static final String SUBTYPE = "subType";
}
