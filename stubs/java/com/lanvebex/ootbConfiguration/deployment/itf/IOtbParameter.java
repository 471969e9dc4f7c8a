// Stand-in for the host platform's deployable configuration parameter (interface); the real one cannot be had.
package com.lanvebex.ootbConfiguration.deployment.itf;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * A parameter the platform's deployment tool initialises and deploys.
 */
public interface IOtbParameter {

	int initParameter(Context context, IOtbParameterArgs args) throws MatrixException;

	int deployParameter(Context context, IOtbParameterArgs args) throws MatrixException;
}
