// Stand-in for the Aspose.Slides type com.aspose.slides.License, backed by Apache POI (XSLF).
package com.aspose.slides;

import java.io.InputStream;

public class License {

	public License() {
	}

	/** Always refuses: the licence check stays in force; the stream is not read. */
	public void setLicense(InputStream stream) {
		throw new IllegalStateException("no licence: the Aspose.Slides stand-in runs unlicensed");
	}
}
