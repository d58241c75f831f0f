package com.a.a.a;

/**
 * Stand-in for the Newland reader library (mtype), as its obfuscated names stand: an event of an audio connection.
 */
public class c {
}
