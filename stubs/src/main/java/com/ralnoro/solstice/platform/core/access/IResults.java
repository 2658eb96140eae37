/*
 * Stand-in for the deployment agent client's result (com.ralnoro.solstice.platform.core.access):
 * status 0 when the agent carried the request out, the exit code of the command run as substatus,
 * and the error that stopped the agent, if any.
 */
package com.ralnoro.solstice.platform.core.access;

public interface IResults {

	int getStatus();

	int getSubstatus();

	Throwable getException();
}
