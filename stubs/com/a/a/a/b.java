package com.a.a.a;

/**
 * Stand-in for the Newland reader library (mtype), as its obfuscated names stand: the callback of an audio connection; a(String) gives the
 * reader's KSN, or null where it could not be read.
 */
public interface b {
	void a(String ksn);

	void a(int code, String message);

	void a(c event);

	void a(int state);

	void a(byte[] data, int length);

	void a();

	void b();

	void c();

	void d();

	void e();
}
