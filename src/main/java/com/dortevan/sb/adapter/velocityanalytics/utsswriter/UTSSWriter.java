package com.dortevan.sb.adapter.velocityanalytics.utsswriter;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

//
// This class writes rows into a UTSS store through JDBC. Each row is queued on one of the
// writer threads; each writer thread owns one connection and one queue, and writes its rows in
// batches, one prepared INSERT statement per record. Rows of one symbol always go to the same
// thread, so they reach the store in the order they were added.
//
public class UTSSWriter
{
  //
  // Queue entry that carries no row; it only wakes a writer thread waiting on its queue
  //
  private static final QueuedRow WAKE_UP = new QueuedRow(-1, null);

  //
  // Class private variable containing the configuration
  //
  private final ConfigInfoBean myConfig;
  //
  // Class private variable containing logging data
  //
  private final Logger myLogger;
  //
  // Class private variable containing the statistics counters
  //
  private final UTSSWriterStats myStats;
  //
  // Class private variable guarding the running and suspended states. addQuery queues rows
  // under it, so no row is queued once the writer has stopped; threads that wait for a state
  // change (suspended, or between reconnect tries) wait on it.
  //
  private final Object myLock = new Object();
  //
  // Class private variable set from start until shutdown, or until a thread runs out of
  // reconnect tries
  //
  private volatile boolean myRunning = false;
  //
  // Class private variable set between suspend and resume
  //
  private volatile boolean mySuspended = false;
  //
  // Class private variable containing the writer threads of the last start
  //
  private volatile WriterThread[] myWriterThreads;
  //
  // Class private variable choosing the thread of rows without a symbol
  //
  private final AtomicInteger myNextThread = new AtomicInteger();

  //
  // Class private variables containing the settings read at start
  //
  private List<RecordInfo> myRecordInfoList;
  private String[] myInsertQueries;
  private int myBatchSize;
  private int myFlushInterval;
  private int myAutoReconnectDelay;
  private int myConnectionRetries;
  private int myValidTimeout;

  //
  // This is class constructor
  //
  public UTSSWriter(ConfigInfoBean config)
  {
    // The logger and the stats object must be set in the bean before the writer is built; the
    // record list and the other settings are read when the writer starts.
    myConfig = config;
    myLogger = config.getLogger();
    myStats = config.getUTSSWriterStats();
  }

  //
  // This method opens one connection and closes it, to check that the store can be reached
  //
  public void checkConnection() throws SQLException
  {
    Connection connection = openConnection();
    connection.close();
    myLogger.info(MessageFormat.format("Connection to {0} checked", myConfig.getURL()));
  }

  //
  // This method opens the connections and starts the writer threads
  //
  public synchronized void startUTSSWriter() throws SQLException, InterruptedException
  {
    if (myRunning)
    {
      myLogger.warn("UTSS writer is already running");
      return;
    }

    // Threads of a writer that stopped after running out of reconnect tries may still be
    // writing what waits.
    joinWriterThreads();

    // Each writer thread owns one connection; the adapter sets both counts to the same value.
    int connectionCount = myConfig.getSQLConnectionCount();
    int threadCount = myConfig.getUTSSWriterThreadsCount();

    myRecordInfoList = myConfig.getRecordInfoList();
    myInsertQueries = new String[myRecordInfoList.size()];
    for (int i = 0; i < myInsertQueries.length; i++)
    {
      myInsertQueries[i] = createInsertQuery(myRecordInfoList.get(i));
      myLogger.debug(MessageFormat.format("Record {0}: {1}", String.valueOf(i), myInsertQueries[i]));
    }
    myBatchSize = myConfig.getBatchSize();
    myFlushInterval = myConfig.getFlushInterval();
    myAutoReconnectDelay = myConfig.getAutoReconnectDelay();
    myConnectionRetries = myConfig.getConnectionRetries();
    // Connection.isValid takes whole seconds.
    myValidTimeout = Math.max(1, myAutoReconnectDelay / 1000);

    Connection[] connections = new Connection[connectionCount];
    try
    {
      for (int i = 0; i < connectionCount; i++)
      {
        connections[i] = openConnection();
      }
    }
    catch (SQLException e)
    {
      for (int i = 0; i < connectionCount && connections[i] != null; i++)
      {
        closeConnection(connections[i]);
      }
      throw e;
    }

    WriterThread[] writerThreads = new WriterThread[threadCount];
    for (int i = 0; i < threadCount; i++)
    {
      writerThreads[i] = new WriterThread(i, connections[i]);
    }

    synchronized (myLock)
    {
      myWriterThreads = writerThreads;
      myRunning = true;
    }

    for (int i = 0; i < threadCount; i++)
    {
      writerThreads[i].start();
    }

    myLogger.info(MessageFormat.format("UTSS writer started with {0} connections to {1}",
      String.valueOf(connectionCount), myConfig.getURL()));
  }

  //
  // This method stops the writer: each thread writes what waits, closes its statements and its
  // connection, and ends. The writer may be started again afterwards.
  //
  public synchronized void shutdownUTSSWriter() throws InterruptedException
  {
    stopWriter();
    joinWriterThreads();
    myLogger.info("UTSS writer shut down");
  }

  //
  // This method queues a row for the record of the given port. The symbol chooses the writer
  // thread; rows without a symbol go to the threads in turn.
  //
  public void addQuery(String symbol, int port, Object[] values)
  {
    myStats.addStat(UTSSWriterStats.ROWS_RECEIVED, 1);

    synchronized (myLock)
    {
      if (!myRunning)
      {
        myStats.addStat(UTSSWriterStats.ROWS_DROPPED, 1);
        return;
      }

      WriterThread[] writerThreads = myWriterThreads;
      int index;
      if (symbol == null)
      {
        index = Math.floorMod(myNextThread.getAndIncrement(), writerThreads.length);
      }
      else
      {
        index = Math.floorMod(symbol.hashCode(), writerThreads.length);
      }
      writerThreads[index].queueRow(new QueuedRow(port, values));
    }
  }

  //
  // This method stops writing; rows keep waiting in the queues until resume
  //
  public void suspend()
  {
    mySuspended = true;
    myLogger.info("UTSS writer suspended");
  }

  //
  // This method lets the waiting rows be written again
  //
  public void resume()
  {
    synchronized (myLock)
    {
      mySuspended = false;
      myLock.notifyAll();
    }
    myLogger.info("UTSS writer resumed");
  }

  //
  // This method returns whether the writer is started and not shut down, connected or retrying
  //
  public boolean isRunning()
  {
    return myRunning;
  }

  //
  // This method returns whether every writer thread holds an open connection
  //
  public boolean isConnected()
  {
    WriterThread[] writerThreads = myWriterThreads;
    if (writerThreads == null)
    {
      return false;
    }

    for (int i = 0; i < writerThreads.length; i++)
    {
      if (!writerThreads[i].isThreadConnected())
      {
        return false;
      }
    }
    return true;
  }

  //
  // This method opens a connection with the user, the password and the UTSS settings as
  // connection properties
  //
  private Connection openConnection() throws SQLException
  {
    Properties properties = new Properties();
    setProperty(properties, "user", myConfig.getUser());
    setProperty(properties, "password", myConfig.getPassword());
    setProperty(properties, "utssPath", myConfig.getUTSSPath());
    setProperty(properties, "utssName", myConfig.getUTSSName());
    setProperty(properties, "recoveryLog", String.valueOf(myConfig.getUTSSRecoveryLog()));
    setProperty(properties, "backupInterval", String.valueOf(myConfig.getUTSSBackupInterval()));
    setProperty(properties, "compressionLevel", String.valueOf(myConfig.getCompressionLevel()));

    try
    {
      return DriverManager.getConnection(myConfig.getURL(), properties);
    }
    catch (SQLException e)
    {
      throw new SQLException(MessageFormat.format("Unable to connect to {0}: {1}", myConfig.getURL(), e.getMessage()),
        e.getSQLState(), e.getErrorCode(), e);
    }
  }

  //
  // This method sets a connection property; Properties holds no null values, so a setting
  // that is not set is left out
  //
  private static void setProperty(Properties properties, String name, String value)
  {
    if (value != null)
    {
      properties.setProperty(name, value);
    }
  }

  //
  // This method closes a connection, logging a failure
  //
  private void closeConnection(Connection connection)
  {
    try
    {
      connection.close();
    }
    catch (SQLException e)
    {
      myLogger.debug(MessageFormat.format("Unable to close connection: {0}", e.getMessage()));
    }
  }

  //
  // This method builds the INSERT statement of a record: its fields in order, each value a
  // parameter
  //
  private static String createInsertQuery(RecordInfo recordInfo)
  {
    List<FieldInfo> fieldInfoList = recordInfo.getFieldInfoList();
    StringBuilder names = new StringBuilder();
    StringBuilder parameters = new StringBuilder();
    for (int i = 0; i < fieldInfoList.size(); i++)
    {
      if (i > 0)
      {
        names.append(", ");
        parameters.append(", ");
      }
      names.append(fieldInfoList.get(i).getFieldName());
      parameters.append('?');
    }
    return "INSERT INTO " + recordInfo.getRecordName() + " (" + names + ") VALUES (" + parameters + ")";
  }

  //
  // This method clears the running state and wakes every writer thread, so that each writes
  // what waits and ends
  //
  private void stopWriter()
  {
    synchronized (myLock)
    {
      myRunning = false;
      myLock.notifyAll();
    }

    WriterThread[] writerThreads = myWriterThreads;
    if (writerThreads != null)
    {
      for (int i = 0; i < writerThreads.length; i++)
      {
        writerThreads[i].queueRow(WAKE_UP);
      }
    }
  }

  //
  // This method waits for the writer threads of the last start to end
  //
  private void joinWriterThreads() throws InterruptedException
  {
    WriterThread[] writerThreads = myWriterThreads;
    if (writerThreads != null)
    {
      for (int i = 0; i < writerThreads.length; i++)
      {
        writerThreads[i].join();
      }
    }
  }

  //
  // This method returns whether a writer thread may write: not while suspended, except when
  // the writer stops and writes what waits
  //
  private boolean mayWrite()
  {
    return !mySuspended || !myRunning;
  }

  //
  // This class holds a queued row and the port of its record
  //
  private static final class QueuedRow
  {
    //
    // Class private variable containing the port, the index in the record list
    //
    private final int myPort;
    //
    // Class private variable containing the values, in the order of the record's fields
    //
    private final Object[] myValues;

    //
    // This is class constructor
    //
    QueuedRow(int port, Object[] values)
    {
      myPort = port;
      myValues = values;
    }
  }

  //
  // This class is a writer thread. It owns one connection, one queue, one prepared statement
  // per record and the rows of each record that wait in the statement's batch. A row stays in
  // the waiting rows until its batch is executed, so that after a lost connection the rows can
  // be put in a batch again on the new connection.
  //
  private final class WriterThread extends Thread
  {
    //
    // Class private variable containing the rows not yet taken by the thread
    //
    private final LinkedBlockingQueue<QueuedRow> myQueue = new LinkedBlockingQueue<QueuedRow>();
    //
    // Class private variable containing the connection; null while it is lost
    //
    private Connection myConnection;
    //
    // Class private variable telling other threads whether the thread holds a connection
    //
    private volatile boolean myConnected;
    //
    // Class private variable containing one prepared statement per record
    //
    private PreparedStatementInfo[] myStatementInfos;
    //
    // Class private variable containing, per record, the rows in the statement's batch
    //
    private final List<List<Object[]>> myWaitingRows = new ArrayList<List<Object[]>>();
    //
    // Class private variable containing, per record, the time of the last batch executed
    //
    private long[] myLastWriteTimes;
    //
    // Class private variable containing the time of the last connection check
    //
    private long myLastCheckTime;
    //
    // Class private variable containing the reconnect tries since the connection was lost
    //
    private int myTries = 0;

    //
    // This is class constructor
    //
    WriterThread(int threadNum, Connection connection)
    {
      super(MessageFormat.format("UTSSWriter-{0}", String.valueOf(threadNum)));
      myConnection = connection;
      myConnected = true;
      createStatementInfos();
      for (int i = 0; i < myInsertQueries.length; i++)
      {
        myWaitingRows.add(new ArrayList<Object[]>());
      }
    }

    //
    // This method queues a row
    //
    void queueRow(QueuedRow row)
    {
      myQueue.offer(row);
    }

    //
    // This method returns whether the thread holds a connection
    //
    boolean isThreadConnected()
    {
      return myConnected;
    }

    //
    // This is the thread's loop: take rows, write batches, check the connection, reconnect
    //
    @Override
    public void run()
    {
      myLastCheckTime = System.currentTimeMillis();
      myLastWriteTimes = new long[myInsertQueries.length];
      Arrays.fill(myLastWriteTimes, myLastCheckTime);

      try
      {
        while (myRunning)
        {
          if (myConnection == null)
          {
            reconnect();
            continue;
          }

          if (mySuspended)
          {
            synchronized (myLock)
            {
              if (myRunning && mySuspended)
              {
                myLock.wait(myAutoReconnectDelay);
              }
            }
            continue;
          }

          QueuedRow row = myQueue.poll(getTimeToNextEvent(), TimeUnit.MILLISECONDS);
          if (row != null && row != WAKE_UP)
          {
            addRow(row.myPort, row.myValues);
          }

          long now = System.currentTimeMillis();
          for (int port = 0; port < myLastWriteTimes.length && myConnection != null && mayWrite(); port++)
          {
            if (now - myLastWriteTimes[port] >= myFlushInterval)
            {
              flush(port);
            }
          }

          if (myConnection != null && now - myLastCheckTime >= myAutoReconnectDelay)
          {
            myLastCheckTime = now;
            if (!isConnectionValid())
            {
              connectionLost(null);
            }
          }
        }
      }
      catch (InterruptedException e)
      {
        myLogger.warn(MessageFormat.format("{0} interrupted", getName()));
      }

      finish();
    }

    //
    // This method returns the time until the next connection check or, when rows of a record
    // wait, the record's next flush
    //
    private long getTimeToNextEvent()
    {
      long next = myLastCheckTime + myAutoReconnectDelay;
      for (int port = 0; port < myLastWriteTimes.length; port++)
      {
        if (!myWaitingRows.get(port).isEmpty())
        {
          next = Math.min(next, myLastWriteTimes[port] + myFlushInterval);
        }
      }
      return next - System.currentTimeMillis();
    }

    //
    // This method puts a row in its record's batch, and executes the batch when BatchSize rows
    // wait in it
    //
    private void addRow(int port, Object[] values)
    {
      List<Object[]> waitingRows = myWaitingRows.get(port);
      waitingRows.add(values);

      PreparedStatementInfo statementInfo = myStatementInfos[port];
      try
      {
        bindRow(port, values);
      }
      catch (SQLException | ClassCastException e)
      {
        if (e instanceof SQLException && !isConnectionValid())
        {
          // The row stays waiting and goes in a batch again after the reconnect.
          connectionLost((SQLException) e);
          return;
        }

        waitingRows.remove(waitingRows.size() - 1);
        myStats.addStat(UTSSWriterStats.ROWS_FAILED, 1);
        myLogger.error(MessageFormat.format("Row for {0} refused: {1}",
          myRecordInfoList.get(port).getRecordName(), e.getMessage()));
        if (statementInfo.getStatementCounter() == 0)
        {
          // The statement holds no batch; the next row prepares a new one.
          closeStatement(statementInfo);
        }
        return;
      }

      if (statementInfo.getStatementCounter() >= myBatchSize && mayWrite())
      {
        flush(port);
      }
    }

    //
    // This method sets a row's values as the parameters of its record's statement and adds
    // them to the batch
    //
    private void bindRow(int port, Object[] values) throws SQLException
    {
      PreparedStatementInfo statementInfo = myStatementInfos[port];
      PreparedStatement statement = statementInfo.getOrCreatePreparedStatement();
      List<FieldInfo> fieldInfoList = myRecordInfoList.get(port).getFieldInfoList();

      for (int i = 0; i < fieldInfoList.size(); i++)
      {
        int type = fieldInfoList.get(i).getFieldType();
        Object value = values[i];
        int parameter = i + 1;

        if (value == null)
        {
          statement.setNull(parameter, type);
        }
        else if (type == Types.VARCHAR)
        {
          statement.setString(parameter, (String) value);
        }
        else if (type == Types.INTEGER)
        {
          statement.setInt(parameter, ((Number) value).intValue());
        }
        else if (type == Types.BIGINT)
        {
          statement.setLong(parameter, ((Number) value).longValue());
        }
        else if (type == Types.DOUBLE)
        {
          statement.setDouble(parameter, ((Number) value).doubleValue());
        }
        else
        {
          statement.setObject(parameter, value);
        }
      }

      statement.addBatch();
      statementInfo.incrementStatementCounter();
    }

    //
    // This method executes the batch of every record that has rows waiting
    //
    private void flushAll()
    {
      for (int port = 0; port < myStatementInfos.length && myConnection != null; port++)
      {
        flush(port);
      }
    }

    //
    // This method executes the batch of one record. On a lost connection the rows keep
    // waiting; rows refused while the connection is valid are counted as failed and dropped.
    //
    private void flush(int port)
    {
      PreparedStatementInfo statementInfo = myStatementInfos[port];
      if (statementInfo.getStatementCounter() == 0)
      {
        return;
      }

      List<Object[]> waitingRows = myWaitingRows.get(port);
      int rowCount = waitingRows.size();
      String recordName = myRecordInfoList.get(port).getRecordName();

      try
      {
        statementInfo.getPreparedStatement().executeBatch();
        myStats.addStat(UTSSWriterStats.ROWS_WRITTEN, rowCount);
        myStats.addStat(UTSSWriterStats.BATCHES_WRITTEN, 1);
        myLogger.debug(MessageFormat.format("{0} wrote {1} rows into {2}", getName(), String.valueOf(rowCount), recordName));
      }
      catch (SQLException e)
      {
        if (!isConnectionValid())
        {
          connectionLost(e);
          return;
        }

        // A batch update exception tells which rows went in.
        int written = 0;
        if (e instanceof BatchUpdateException)
        {
          int[] updateCounts = ((BatchUpdateException) e).getUpdateCounts();
          for (int i = 0; updateCounts != null && i < updateCounts.length; i++)
          {
            if (updateCounts[i] >= 0 || updateCounts[i] == Statement.SUCCESS_NO_INFO)
            {
              written++;
            }
          }
        }
        myStats.addStat(UTSSWriterStats.ROWS_WRITTEN, written);
        myStats.addStat(UTSSWriterStats.ROWS_FAILED, rowCount - written);
        myLogger.error(MessageFormat.format("{0} rows of {1} for {2} refused: {3}",
          String.valueOf(rowCount - written), String.valueOf(rowCount), recordName, e.getMessage()));
      }

      closeStatement(statementInfo);
      statementInfo.resetStatementCounter();
      waitingRows.clear();
      myLastWriteTimes[port] = System.currentTimeMillis();
    }

    //
    // This method returns whether the connection is still valid
    //
    private boolean isConnectionValid()
    {
      try
      {
        return myConnection.isValid(myValidTimeout);
      }
      catch (SQLException e)
      {
        return false;
      }
    }

    //
    // This method gives up a lost connection; the waiting rows are kept
    //
    private void connectionLost(SQLException cause)
    {
      myLogger.warn(MessageFormat.format("{0} lost its connection to {1}{2}", getName(), myConfig.getURL(),
        (cause == null) ? "" : ": " + cause.getMessage()));
      closeStatements();
      closeConnection(myConnection);
      myConnection = null;
      myConnected = false;
      myTries = 0;
    }

    //
    // This method waits AutoReconnectDelay ms and tries to connect again. On success the
    // waiting rows go in batches on the new connection and are written; when the tries run
    // out the writer stops.
    //
    private void reconnect() throws InterruptedException
    {
      synchronized (myLock)
      {
        if (myRunning)
        {
          myLock.wait(myAutoReconnectDelay);
        }
      }
      if (!myRunning)
      {
        return;
      }

      myTries++;
      try
      {
        myConnection = openConnection();
      }
      catch (SQLException e)
      {
        myLogger.warn(MessageFormat.format("{0} reconnect try {1} failed: {2}", getName(), String.valueOf(myTries), e.getMessage()));
        if (myConnectionRetries > 0 && myTries >= myConnectionRetries)
        {
          myLogger.error(MessageFormat.format("{0} gave up reconnecting to {1} after {2} tries; the UTSS writer stops",
            getName(), myConfig.getURL(), String.valueOf(myTries)));
          stopWriter();
        }
        return;
      }

      myConnected = true;
      myStats.addStat(UTSSWriterStats.RECONNECTS, 1);
      myLogger.info(MessageFormat.format("{0} reconnected to {1} after {2} tries", getName(), myConfig.getURL(), String.valueOf(myTries)));
      createStatementInfos();
      myLastCheckTime = System.currentTimeMillis();

      for (int port = 0; port < myStatementInfos.length && myConnection != null; port++)
      {
        rebindRows(port);
      }
      if (myConnection != null && mayWrite())
      {
        flushAll();
      }
    }

    //
    // This method puts the waiting rows of a record in a batch again, after a reconnect
    //
    private void rebindRows(int port)
    {
      List<Object[]> waitingRows = myWaitingRows.get(port);
      try
      {
        for (int i = 0; i < waitingRows.size(); i++)
        {
          bindRow(port, waitingRows.get(i));
        }
      }
      catch (SQLException e)
      {
        if (!isConnectionValid())
        {
          connectionLost(e);
          return;
        }

        PreparedStatementInfo statementInfo = myStatementInfos[port];
        int rowCount = waitingRows.size();
        myStats.addStat(UTSSWriterStats.ROWS_FAILED, rowCount);
        myLogger.error(MessageFormat.format("{0} rows for {1} refused: {2}",
          String.valueOf(rowCount), myRecordInfoList.get(port).getRecordName(), e.getMessage()));
        closeStatement(statementInfo);
        statementInfo.resetStatementCounter();
        waitingRows.clear();
      }
    }

    //
    // This method ends the thread: when connected it writes the queued and waiting rows, then
    // counts what could not be written as dropped and closes statements and connection
    //
    private void finish()
    {
      QueuedRow row;
      while (myConnection != null && (row = myQueue.poll()) != null)
      {
        if (row != WAKE_UP)
        {
          addRow(row.myPort, row.myValues);
        }
      }
      if (myConnection != null)
      {
        flushAll();
      }

      long dropped = 0;
      for (int i = 0; i < myWaitingRows.size(); i++)
      {
        dropped += myWaitingRows.get(i).size();
        myWaitingRows.get(i).clear();
      }
      while ((row = myQueue.poll()) != null)
      {
        if (row != WAKE_UP)
        {
          dropped++;
        }
      }
      if (dropped > 0)
      {
        myStats.addStat(UTSSWriterStats.ROWS_DROPPED, dropped);
        myLogger.warn(MessageFormat.format("{0} dropped {1} rows it could not write", getName(), String.valueOf(dropped)));
      }

      if (myConnection != null)
      {
        closeStatements();
        closeConnection(myConnection);
        myConnection = null;
      }
      myConnected = false;
      myLogger.info(MessageFormat.format("{0} stopped", getName()));
    }

    //
    // This method creates one statement info per record on the current connection
    //
    private void createStatementInfos()
    {
      myStatementInfos = new PreparedStatementInfo[myInsertQueries.length];
      for (int i = 0; i < myInsertQueries.length; i++)
      {
        myStatementInfos[i] = new PreparedStatementInfo(myConnection, myInsertQueries[i]);
      }
    }

    //
    // This method closes the statement of every record
    //
    private void closeStatements()
    {
      for (int i = 0; i < myStatementInfos.length; i++)
      {
        closeStatement(myStatementInfos[i]);
      }
    }

    //
    // This method closes the statement of one record, logging a failure
    //
    private void closeStatement(PreparedStatementInfo statementInfo)
    {
      PreparedStatement statement = statementInfo.getPreparedStatement();
      if (statement == null)
      {
        return;
      }

      try
      {
        statement.close();
      }
      catch (SQLException e)
      {
        myLogger.debug(MessageFormat.format("{0} unable to close statement: {1}", getName(), e.getMessage()));
      }
    }
  }
}
