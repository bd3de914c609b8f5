package com.dortevan.sb.adapter.velocityanalytics.utsswriter;

import java.util.concurrent.atomic.AtomicLongArray;

//
// This class holds the counters kept by UTSSWriter. The writer threads and the adapter
// thread that reads the counters share one object, so every counter is atomic.
//
public class UTSSWriterStats
{
  //
  // Index of the count of rows handed to UTSSWriter.addQuery
  //
  static final int ROWS_RECEIVED = 0;
  //
  // Index of the count of rows the database accepted
  //
  static final int ROWS_WRITTEN = 1;
  //
  // Index of the count of rows dropped unwritten: received while the writer was not
  // running, or still waiting without a connection when a writer thread ended
  //
  static final int ROWS_DROPPED = 2;
  //
  // Index of the count of rows refused by the database while the connection was valid
  //
  static final int ROWS_FAILED = 3;
  //
  // Index of the count of batches executed without error
  //
  static final int BATCHES_WRITTEN = 4;
  //
  // Index of the count of connections opened again after a lost one
  //
  static final int RECONNECTS = 5;

  //
  // Class private variable containing the statistic names, in index order. Each is a valid
  // field name, as the adapter names its statistics port fields after them.
  //
  private static final String[] myStatNames =
  {
    "RowsReceived",
    "RowsWritten",
    "RowsDropped",
    "RowsFailed",
    "BatchesWritten",
    "Reconnects"
  };

  //
  // Class private variable containing the counters, in index order
  //
  private final AtomicLongArray myStats = new AtomicLongArray(myStatNames.length);

  //
  // This method returns the number of statistics
  //
  public static int getStatSize()
  {
    return myStatNames.length;
  }

  //
  // This method returns the name of the statistic at the given index
  //
  public static String getStatMessage(int index)
  {
    return myStatNames[index];
  }

  //
  // This method returns the value of the statistic at the given index
  //
  public long getStat(int index)
  {
    return myStats.get(index);
  }

  //
  // This method adds a value to the statistic at the given index
  //
  final void addStat(int index, long value)
  {
    myStats.addAndGet(index, value);
  }
}
