package com.newland.mtype.event;

/**
 * Stand-in for the Newland reader library (mtype): something that happened to the reader.
 */
public interface DeviceEvent {
}
