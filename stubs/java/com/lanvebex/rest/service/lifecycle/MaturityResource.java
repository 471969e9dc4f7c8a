// Stand-in for the host platform's lifecycle (maturity change) REST resource; the real one cannot be had.
package com.lanvebex.rest.service.lifecycle;

import com.matrixone.json.JSONObject;

import matrix.db.Context;

/**
 * Changes the maturity (current state) of objects.
 */
public class MaturityResource {

	public MaturityResource() {
	}

	/**
	 * Input {"data":[{"physicalid":"&lt;id&gt;","tostate":"&lt;state&gt;"}]}. The answer always holds
	 * the arrays "results" (results[0].current = the new state) and "report" (report[0].error
	 * = a message on failure).
	 */
	public JSONObject maturityChange_internal(Context context, String jsonRequest) throws Exception {
		throw new UnsupportedOperationException("stand-in for the maturity change: not available yet");
	}
}
