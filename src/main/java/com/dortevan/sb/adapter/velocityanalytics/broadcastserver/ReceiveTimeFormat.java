package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

/** Data type enum for Receive time field in the Velocity Analytics input adapter
 */

enum ReceiveTimeFormat
{
  SBTIMESTAMP,
  ASCII_GMT,
  ASCII_LOCAL,
  VHTIME,
  SERIALTIME
}
