package com.newland.mtype.log;

/**
 * Stand-in for the Newland reader library (mtype): gives each class its log.
 */
public class DeviceLoggerFactory {
	public static DeviceLogger getLogger(Class<?> owner) {
		return new DeviceLogger(owner.getSimpleName());
	}
}
