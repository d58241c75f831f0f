package com.itron.android.data;

/**
 * Stand-in for the itron reader library: how the reader talks, F2F (the audio reader) or FSK.
 */
public enum CommandType {
	F2FTYPE, FSKTYPE
}
