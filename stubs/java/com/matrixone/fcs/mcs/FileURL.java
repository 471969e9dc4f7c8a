// Stand-in for the host platform's file server: a file: URL for each file checked in.
package com.matrixone.fcs.mcs;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Store;

public final class FileURL {
	private FileURL() {
	}

	/** One URL for each proxy that names a file checked in on its object; the server is not used. */
	public static String[] getFileURLs(Context context, String server, List<BusinessObjectProxy> proxies)
			throws Exception {
		List<String> urls = new ArrayList<>();
		for (BusinessObjectProxy proxy : proxies) {
			Store.Obj obj = Store.get().object(proxy.getObjectId());
			if (obj != null && obj.files.getOrDefault(proxy.getFormat(), List.of()).contains(proxy.getFileName()))
				urls.add(Store.FILES.resolve(obj.id).resolve(proxy.getFormat()).resolve(proxy.getFileName()).toUri()
						.toString());
		}
		return urls.toArray(new String[0]);
	}
}
