// Stand-in for the host platform's image viewer helper: one entry per file of the holder's
// generic format, with a file: URL into the stand-in's file folder.
package com.matrixone.apps.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.Image;

import matrix.db.Context;
import matrix.db.Store;

public final class ImageManagerUtil {
	private ImageManagerUtil() {
	}

	public static List<ImageManagerImageInfo> getImageViewerData(Context context, Image holder,
			HashMap<String, String> config, String defaultUrl) throws Exception {
		List<ImageManagerImageInfo> result = new ArrayList<>();
		String id = holder.getId(context);
		for (String name : Store.get().object(id).files.getOrDefault("generic", List.of()))
			result.add(new ImageManagerImageInfo(name,
					DomainObject.FILES.resolve(id).resolve("generic").resolve(name).toUri().toString()));
		return result;
	}

	public static String defaultThumbnailUrl(Context context) throws Exception {
		return "common/images/iconSmallDefault.png";
	}
}
