// Stand-in for the host platform's CV fetch (federated fetch of resources by id); the real one cannot be had.
package com.lanvebex.cv.query.fetch;

import java.io.IOException;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;

import matrix.db.Context;

/**
 * Fetches resources by id, as the context user.
 */
public class CVFetch {

	private final Context context;

	public CVFetch(Context context) {
		this.context = context;
	}

	public CVFetchAnswer run(FetchQueryParam param) throws FederatedSearchException, IOException {
		throw new UnsupportedOperationException("stand-in for the CV fetch: not available yet");
	}
}
