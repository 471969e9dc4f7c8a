// Stand-in for the Aspose.Slides type com.aspose.slides.IPPImage, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface IPPImage {
}
