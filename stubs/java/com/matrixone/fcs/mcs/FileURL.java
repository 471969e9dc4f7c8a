// Stand-in for the host platform's file server: a file: URL for each checked-in file.
package com.matrixone.fcs.mcs;

import java.util.List;

import com.matrixone.apps.domain.DomainObject;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

public final class FileURL {
	private FileURL() {
	}

	public static String[] getFileURLs(Context context, String server, List<BusinessObjectProxy> proxies)
			throws Exception {
		String[] urls = new String[proxies.size()];
		for (int i = 0; i < urls.length; i++) {
			BusinessObjectProxy proxy = proxies.get(i);
			urls[i] = DomainObject.FILES.resolve(proxy.getObjectId()).resolve(proxy.getFormat())
					.resolve(proxy.getFileName()).toUri().toString();
		}
		return urls;
	}
}
