// Stand-in for the host platform's CV fetch (federated fetch of resources by id), answered from the in-memory Store.
package com.lanvebex.cv.query.fetch;

import java.io.IOException;
import java.util.Map;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Fetches resources by id, as the context user.
 */
public class CVFetch {

	private final Context context;

	public CVFetch(Context context) {
		this.context = context;
	}

	/** One hit per requested id that is an object of the store, with its id and the requested predicates. */
	public CVFetchAnswer run(FetchQueryParam param) throws FederatedSearchException, IOException {
		CVFetchAnswer answer = new CVFetchAnswer();
		Store store = Store.get();
		for (String id : param.getResourceID()) {
			Store.Obj obj = store.object(id);
			if (obj == null)
				continue;
			Map<String, String> values = Map.of("ds6w:identifier", obj.name, "ds6w:label",
					obj.attributes.getOrDefault("Title", ""), "ds6wg:revision", obj.revision, "ds6w:type", obj.type);
			JSONHit hit = new JSONHit();
			hit.attributes.add(new JSONHit.HitAttribute("resourceid", obj.id, "string"));
			for (String predicate : param.getSelectPredicate())
				if (values.containsKey(predicate))
					hit.attributes.add(new JSONHit.HitAttribute(predicate, values.get(predicate), "attribute"));
			answer.results.add(hit);
		}
		return answer;
	}
}
