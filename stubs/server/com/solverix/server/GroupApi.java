/*
 * Replacement server, group paths.
 */
package com.solverix.server;

public class GroupApi {
	private final Backend backend;

	GroupApi(Backend backend) {
		this.backend = backend;
	}

	public String groupName(String groupId) { return ""; }
}
