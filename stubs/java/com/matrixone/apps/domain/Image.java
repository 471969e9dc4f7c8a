// Stand-in for the host platform's image holder: files checked in under formats, a primary
// image attribute, and a lock flag, kept in the in-memory Store.
package com.matrixone.apps.domain;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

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
		object().locked = true;
	}

	public void unlock(Context context) throws Exception {
		object().locked = false;
	}

	/** Removes those files, in every format, from the holder. */
	public void deleteImages(Context context, String[] fileNames) throws Exception {
		Store.Obj obj = object();
		List<String> names = Arrays.asList(fileNames);
		synchronized (Store.get()) {
			for (var format : obj.files.entrySet()) {
				format.getValue().removeAll(names);
				for (String name : names)
					Files.deleteIfExists(FILES.resolve(obj.id).resolve(format.getKey()).resolve(name));
			}
		}
	}
}
