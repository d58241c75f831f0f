package com.newland.mtypex.audioport;

import com.a.a.a.b;

/**
 * Stand-in for the Newland reader library (mtype): how to connect to the reader in the audio jack, with the callback that gets its KSN.
 */
public class AudioPortV100ConnParams {
	private final b callback;

	public AudioPortV100ConnParams(b callback) {
		this.callback = callback;
	}

	public b getCallback() {
		return callback;
	}
}
