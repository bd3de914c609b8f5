package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

/** Data type enum for Exchange time field in the Velocity Analytics input adapter
 */

enum InputExchangeTimeFormat
{
	StringFormat,
	VHTimeFormat,
	SerialTimeFormat
} // end InputExchangeTimeFormat
