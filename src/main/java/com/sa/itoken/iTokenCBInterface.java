package com.sa.itoken;

/**
 * Callback of the token service: the native side reports the result of a started service.
 */
public interface iTokenCBInterface {
	int cb(int result);
}
