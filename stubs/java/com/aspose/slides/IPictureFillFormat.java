// Stand-in for the Aspose.Slides type com.aspose.slides.IPictureFillFormat, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface IPictureFillFormat {

	ISlidesPicture getPicture();
}
