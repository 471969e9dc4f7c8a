// Stand-in for the Aspose.Slides type com.aspose.slides.IShape, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface IShape {
}
