// Stand-in for the Aspose.Slides type com.aspose.slides.IImageCollection, backed by Apache POI (XSLF).
package com.aspose.slides;

import java.io.IOException;
import java.io.InputStream;

public interface IImageCollection {

	IPPImage addImage(InputStream stream) throws IOException;
}
