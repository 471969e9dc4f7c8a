// Stand-in for the host platform's image holder: files checked in under formats, a primary
// image attribute, and a lock flag, kept in the in-memory Store.
package com.matrixone.apps.domain;

import java.util.Arrays;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

public class Image extends DomainObject {
	public Image(String id) {
		super(id);
	}

	public boolean isLocked(Context context) throws MatrixException {
		return object().locked;
	}

	public void lock(Context context) throws Exception {
		Store.get().lock(context, object(), true);
	}

	public void unlock(Context context) throws Exception {
		Store.get().lock(context, object(), false);
	}

	/** Removes those files, in every format, from the holder. */
	public void deleteImages(Context context, String[] fileNames) throws Exception {
		Store.get().removeFiles(context, object(), Arrays.asList(fileNames));
	}
}
