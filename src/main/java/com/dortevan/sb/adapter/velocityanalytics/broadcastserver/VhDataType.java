/*
 * Lists the value data-type tags; declaration order fixes each constant's ordinal(), so reordering
 * changes those numbers.
 */
package com.dortevan.sb.adapter.velocityanalytics.broadcastserver;

public enum VhDataType {
    t_NOTYPE,
    t_string,
    t_byte,
    t_float,
    t_double,
    t_s,
    t_u,
    t_s8,
    t_s16,
    t_s32,
    t_s64,
    t_u8,
    t_u16,
    t_u32,
    t_u64,
    t_PD,
    t_time_t,
    t_VHTime,
    t_NTTime,
    t_UNICODE,
    t_NOTYPE2,
    t_doubleReally
}
