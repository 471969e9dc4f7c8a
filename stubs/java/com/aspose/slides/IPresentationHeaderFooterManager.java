// Stand-in for the Aspose.Slides type com.aspose.slides.IPresentationHeaderFooterManager, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface IPresentationHeaderFooterManager {

	void setAllFootersText(String text);

	void setAllFootersVisibility(boolean isVisible);
}
