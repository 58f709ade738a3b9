/*
 * Replacement server, friends, messages, chat and shake paths.
 */
package com.solverix.server;

public class FriendApi {
	private final Backend backend;

	FriendApi(Backend backend) {
		this.backend = backend;
	}
}
