package com.dortevan.sb.adapter.velocityanalytics.utsswriter;

import java.util.List;

import org.slf4j.Logger;

//
// This class is a Bean for holding configuration information for record writers.
//
public class ConfigInfoBean
{
  //
  // Class private variable containing logging data
  //
  private Logger myLogger;
  //
  // Class private variable containing list record info
  //
  private List<RecordInfo> myRecordInfoList;
  //
  // Class private variable containing url
  //
  private String myUrl;
  //
  // Class private variable containing user
  //
  private String myUser;
  //
  // Class private variable containing password
  //
  private String myPassword;
  //
  // Class private variable containing db path
  //
  private String myUTSSPath;
  //
  // Class private variable containing db name
  //
  private String myUTSSName;
  //
  // Class private variable containing batch size
  //
  private int myBatchSize = 1000;
  //
  // Class private variable containing flush interval
  //
  private int myFlushInterval = 10000;
  //
  // Class private variable containing number of SQL Connections to be created
  //
  private int mySQLConnectionCount = 1;
  //
  // Class private variable containing number of UTSSWriter Thread Count
  //
  private int myUTSSWriterThreadsCount = 1;
  //
  // Class private variable containing auto reconnect delay
  //
  private int myAutoReconnectDelay = 1000;
  //
  // Class private variable containing connection retries
  //
  private int myConnectionRetries = -1;
  //
  // Class private variable containing symbol hashing
  //
  private boolean myEnableSymbolHashing = false;
  //
  // Class private variable containing UTSSWriter's stats
  //
  private UTSSWriterStats myUTSSWriterStats;

  //
  // Class private variable containing whether the UTSS recovery log is enabled
  //
  private boolean myEnableRecoveryLog = false;
  //
  // Class private variable containing UTSS Backup interval
  //
  private int myUTSSBackupInterval = 0;
  //
  // Class private variable containing compression level used for UTSS Backup
  //
  private int myCompressionLevel = 0;

  //
  // This method sets logging data
  //
  public final void setLogger(Logger logger)
  {
    // Nothing here checks for null. getLogger returns null until this is called, so it must be set
    // before any logging through this bean.
    myLogger = logger;
  }

  //
  // This method returns logging data
  //
  public final Logger getLogger()
  {
    return myLogger;
  }

  //
  // This method sets record info list
  //
  public final void setRecordInfoList(List<RecordInfo> recordInfoList)
  {
    // The caller's list is kept by reference, not copied, so later changes to it show through
    // getRecordInfoList. A null list is stored as given.
    myRecordInfoList = recordInfoList;
  }

  //
  // This method returns recordinfo list
  //
  public final List<RecordInfo> getRecordInfoList()
  {
    return myRecordInfoList;
  }

  //
  // This method sets UTSS url
  //
  public final void setURL(String url)
  {
    myUrl = url;
  }

  //
  // This method returns url
  //
  public final String getURL()
  {
    return myUrl;
  }

  //
  // This method sets user
  //
  public final void setUser(String user)
  {
    myUser = user;
  }

  //
  // This method returns user
  //
  public final String getUser()
  {
    return myUser;
  }

  //
  // This method sets password
  //
  public final void setPassword(String password)
  {
    myPassword = password;
  }

  //
  // This method returns password
  //
  public final String getPassword()
  {
    return myPassword;
  }

  //
  // This method sets UTSS path
  //
  public final void setUTSSPath(String utssPath)
  {
    myUTSSPath = utssPath;
  }

  //
  // This method returns UTSS path
  //
  public final String getUTSSPath()
  {
    return myUTSSPath;
  }

  //
  // This method sets UTSS name
  //
  public final void setUTSSName(String utssName)
  {
    myUTSSName = utssName;
  }

  //
  // This method returns UTSS name
  //
  public final String getUTSSName()
  {
    return myUTSSName;
  }

  //
  // This method sets batch size
  //
  public final void setBatchSize(int batchSize)
  {
    // Values are stored without range checks, so a zero or negative batch size is kept as given.
    // Until this is called the batch size is 1000.
    myBatchSize = batchSize;
  }

  //
  // This method returns batch size
  //
  public final int getBatchSize()
  {
    return myBatchSize;
  }

  //
  // This method sets flush interval
  //
  public final void setFlushInterval(int flushInterval)
  {
    // The flush interval is 10000 until set and, like the other numbers here, is not validated.
    myFlushInterval = flushInterval;
  }

  //
  // This method returns flush interval
  //
  public final int getFlushInterval()
  {
    return myFlushInterval;
  }

  //
  // This method sets the number of SQL connections
  //
  public final void setSQLConnectionCount(int connectCount)
  {
    // Defaults to one connection. Zero or negative counts are stored unchanged.
    mySQLConnectionCount = connectCount;
  }

  //
  // This method gets the number of SQL connections
  //
  public final int getSQLConnectionCount()
  {
    return mySQLConnectionCount;
  }

  //
  // This method sets UTSSWriterThreadsCount
  //
  public final void setUTSSWriterThreadsCount(int threadCount)
  {
    // Defaults to one writer thread when never set.
    myUTSSWriterThreadsCount = threadCount;
  }

  //
  // This method gets UTSSWriterThreadsCount
  //
  public final int getUTSSWriterThreadsCount()
  {
    return myUTSSWriterThreadsCount;
  }

  //
  // This method sets auto reconnect delay
  //
  public final void setAutoReconnectDelay(int autoReconnectDelay)
  {
    // The delay is 1000 when never set.
    myAutoReconnectDelay = autoReconnectDelay;
  }

  //
  // This method gets auto reconnect delay
  //
  public final int getAutoReconnectDelay()
  {
    return myAutoReconnectDelay;
  }

  //
  // This method sets connection retries
  //
  public final void setConnectionRetries(int connectionRetries)
  {
    // The default is -1 when never set. Negative values pass through unchanged, so the code
    // reading this value decides what they mean.
    myConnectionRetries = connectionRetries;
  }

  //
  // This method gets connection retries
  //
  public final int getConnectionRetries()
  {
    return myConnectionRetries;
  }

  //
  // This method sets symbol hashing flag
  //
  public final void setEnableSymbolHashing(boolean enableFlag)
  {
    myEnableSymbolHashing = enableFlag;
  }

  //
  // This method returns symbol hashing flag
  //
  public final boolean getEnableSymbolHashing()
  {
    return myEnableSymbolHashing;
  }

  //
  // This method sets UTSSWriter stats
  //
  public final void setUTSSWriterStats(UTSSWriterStats utssWriterStats)
  {
    // The stats object is shared by reference and is null until set.
    myUTSSWriterStats = utssWriterStats;
  }

  //
  // This method returns UTSSWriter stats
  //
  public final UTSSWriterStats getUTSSWriterStats()
  {
    return myUTSSWriterStats;
  }


  //
  // This method returns myEnableRecoveryLog
  //
  public boolean getUTSSRecoveryLog()
  {
    return myEnableRecoveryLog;
  }

  //
  // This method sets myEnableRecoveryLog
  //
  public void setUTSSRecoveryLog(boolean enableUTSSRecoveryLog)
  {
    // Unlike the accessors above, these last three pairs are not final, so a subclass can override
    // them. The recovery log is off by default.
    myEnableRecoveryLog = enableUTSSRecoveryLog;
  }

  //
  // This method returns myUTSSBackupInterval
  //
  public int getUTSSBackupInterval()
  {
    return myUTSSBackupInterval;
  }

  //
  // This method sets myUTSSBackupInterval
  //
  public void setUTSSBackupInterval(int backupInterval)
  {
    // The backup interval is 0 until set.
    myUTSSBackupInterval = backupInterval;
  }


  //
  // This method returns myCompressionLevel
  //
  public int getCompressionLevel()
  {
    return myCompressionLevel;
  }

  //
  // This method sets myCompressionLevel
  //
  public void setCompressionLevel(int compLevel)
  {
    // The compression level is 0 until set and is not range checked.
    myCompressionLevel = compLevel;
  }

}
