package com.dortevan.sb.adapter.velocityanalytics.utsswriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

//
// This class maintains prepared statement information
//
class PreparedStatementInfo
{
  //
  // Class private variable containing connection
  //
  private Connection myConnection;
  //
  // Class private variable containing prepared statement
  //
  private PreparedStatement myPreparedStatement;
  //
  // Class private variable containing statement counter
  //
  private int myStatementCounter;

  //
  // Class private variable containing SQL Query
  //
  private String mySQLQuery;

  //
  // This is class constructor
  //
  PreparedStatementInfo(Connection connection, String sqlQuery)
  {
    myConnection = connection;
    mySQLQuery = sqlQuery;
    // Starting at zero makes the first getOrCreatePreparedStatement call prepare a statement.
    myStatementCounter = 0;
  }

  //
  // This method either returns previously stored prepared statement
  // or creates a new prepared statement
  //
  final PreparedStatement getOrCreatePreparedStatement() throws SQLException
  {
    // A new statement is prepared whenever the counter is zero, even if one is already held, and
    // it replaces the stored one. Once the counter is above zero, the same statement is reused
    // until resetStatementCounter is called.
    if (myStatementCounter == 0 || myPreparedStatement == null)
    {
      myPreparedStatement = myConnection.prepareStatement(mySQLQuery);
    }

    return myPreparedStatement;
  }

  //
  // This method returns previously stored prepared statement
  //
  final PreparedStatement getPreparedStatement()
  {
    // Returns null until getOrCreatePreparedStatement has prepared a statement.
    return myPreparedStatement;
  }

  //
  // This method resets the counter associated with prepared statement.
  //
  final void resetStatementCounter()
  {
    // After this, the next getOrCreatePreparedStatement call prepares a new statement.
    myStatementCounter = 0;
  }

  //
  // This method returns counter associated with this prepared statement
  //
  final int getStatementCounter()
  {
    return myStatementCounter;
  }

  //
  // This method increments counter associated with this prepared statement
  //
  final void incrementStatementCounter()
  {
    myStatementCounter++;
  }

}
