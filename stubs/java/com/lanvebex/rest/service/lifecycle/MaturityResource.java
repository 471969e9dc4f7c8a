// Stand-in for the host platform's lifecycle (maturity change) REST resource, over the Store.
package com.lanvebex.rest.service.lifecycle;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.json.JSONArray;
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
	 * the arrays "results" (one {"physicalid","current"} per object moved) and "report" (one
	 * {"physicalid","error"} per object that could not be moved).
	 */
	public JSONObject maturityChange_internal(Context context, String jsonRequest) throws Exception {
		JSONArray results = new JSONArray(), report = new JSONArray();
		JSONArray data = (JSONArray) new JSONObject(jsonRequest).get("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.getJSONObject(i);
			String id = item.contains("physicalid") ? item.getString("physicalid") : "";
			try {
				if (!item.contains("tostate"))
					throw new Exception("No target state given for object '" + id + "'");
				DomainObject object = new DomainObject(id);
				object.setState(context, item.getString("tostate"));
				results.put(new JSONObject().put("physicalid", id).put("current", object.getInfo(context, "current")));
			} catch (Exception e) {
				report.put(new JSONObject().put("physicalid", id).put("error", e.getMessage()));
			}
		}
		return new JSONObject().put("results", results).put("report", report);
	}
}
