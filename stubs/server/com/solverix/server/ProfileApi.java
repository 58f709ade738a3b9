/*
 * Replacement server, profile and settings paths.
 */
package com.solverix.server;

public class ProfileApi {
	private final Backend backend;

	ProfileApi(Backend backend) {
		this.backend = backend;
	}
}
