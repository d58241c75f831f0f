package com.newland.mtype;

import com.newland.mtype.event.DeviceEvent;

/**
 * Stand-in for the Newland reader library (mtype): the reader's connection closed.
 */
public class ConnectionCloseEvent implements DeviceEvent {
}
