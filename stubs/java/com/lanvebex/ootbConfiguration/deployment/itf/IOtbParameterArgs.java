// Stand-in for the host platform's deployment-parameter arguments (interface); the real one cannot be had.
package com.lanvebex.ootbConfiguration.deployment.itf;

/**
 * The arguments the deployment tool passes to an {@link IOtbParameter}.
 */
public interface IOtbParameterArgs {

	/** Names of the given arguments, never null. */
	String[] getArgumentsNames();

	String getParameterID();

	String getArgument(String name);
}
