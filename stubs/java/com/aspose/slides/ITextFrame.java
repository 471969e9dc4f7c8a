// Stand-in for the Aspose.Slides type com.aspose.slides.ITextFrame, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface ITextFrame {
}
