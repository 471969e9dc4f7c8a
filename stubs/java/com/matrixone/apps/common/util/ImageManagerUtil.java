// Stand-in for the host platform's image viewer helper: one entry per file of the holder's
// generic format, with the file server's URL of that file.
package com.matrixone.apps.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.matrixone.apps.domain.Image;
import com.matrixone.fcs.mcs.FileURL;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Store;

public final class ImageManagerUtil {
	private ImageManagerUtil() {
	}

	public static List<ImageManagerImageInfo> getImageViewerData(Context context, Image holder,
			HashMap<String, String> config, String defaultUrl) throws Exception {
		List<ImageManagerImageInfo> result = new ArrayList<>();
		String id = holder.getId(context);
		for (String name : new ArrayList<>(Store.get().object(id).files.getOrDefault("generic", List.of())))
			result.add(new ImageManagerImageInfo(name, FileURL.getFileURLs(context, config.get("MCSURL"),
					List.of(new BusinessObjectProxy(id, "generic", name, false, false)))[0]));
		return result;
	}

	public static String defaultThumbnailUrl(Context context) throws Exception {
		return "common/images/iconSmallDefault.png";
	}
}
