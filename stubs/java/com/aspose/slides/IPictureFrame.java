// Stand-in for the Aspose.Slides type com.aspose.slides.IPictureFrame, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface IPictureFrame extends IShape {

	IPictureFillFormat getPictureFormat();
}
