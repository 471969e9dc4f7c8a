// Stand-in for the Aspose.Slides type com.aspose.slides.ISlidesPicture, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface ISlidesPicture {

	void setImage(IPPImage image);
}
