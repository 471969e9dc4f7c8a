// Stand-in for the Aspose.Slides type com.aspose.slides.ISlide, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface ISlide {

	IShapeCollection getShapes();
}
