// Stand-in for the answer of the host platform's CV fetch (free name; the project reads only its "results" field); the real one cannot be had.
package com.lanvebex.cv.query.fetch;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.federated_search.search_utils.answer.JSONHit;

/**
 * The answer of {@link CVFetch#run}: one hit per requested resource id that was found.
 */
public class CVFetchAnswer {

	public List<JSONHit> results = new ArrayList<>();
}
