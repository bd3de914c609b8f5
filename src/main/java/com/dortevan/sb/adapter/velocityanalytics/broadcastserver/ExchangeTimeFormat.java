/*
 * Lists the output formats that can be chosen for ExchangeTime.
 */
package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

enum ExchangeTimeFormat {
    SBTIMESTAMP,
    ASCII_GMT, 
    ASCII_LOCAL,
    VHTIME,
    SERIALTIME
}
