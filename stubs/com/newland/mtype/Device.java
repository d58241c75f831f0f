package com.newland.mtype;

/**
 * Stand-in for the Newland reader library (mtype): a connected reader and its parts.
 */
public interface Device {
	boolean isAlive();

	void destroy();

	Object getExModule(String name);

	Object getStandardModule(ModuleType type);
}
