// Stand-in for the host platform's description of one image on an image holder.
package com.matrixone.apps.common.util;

public class ImageManagerImageInfo {
	private final String imageName;
	private final String imageURL;

	public ImageManagerImageInfo(String imageName, String imageURL) {
		this.imageName = imageName;
		this.imageURL = imageURL;
	}

	public String getImageName() {
		return imageName;
	}

	public String getImageURL() {
		return imageURL;
	}
}
