// Stand-in for the Aspose.Slides type com.aspose.slides.ICell, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface ICell {

	ITextFrame getTextFrame();
}
