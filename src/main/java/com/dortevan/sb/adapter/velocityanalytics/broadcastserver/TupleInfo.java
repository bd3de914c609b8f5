package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

import com.streambase.sb.Tuple;

/**
 * To store the tuple along with the port number
 */
class TupleInfo
{
  /**
   * Keeps a tuple together with the output port it belongs to.
   */
  private Tuple myTuple;
  private int myPort;

  TupleInfo (int port, Tuple tuple)
  {
    myTuple = tuple;
    myPort = port;
  }

  Tuple getTuple ()
  {
    return myTuple;
  }

  int getPort ()
  {
    return myPort;
  }
} // end TupleInfo
