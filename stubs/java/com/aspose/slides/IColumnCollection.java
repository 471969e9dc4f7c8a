// Stand-in for the Aspose.Slides type com.aspose.slides.IColumnCollection, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface IColumnCollection {

	int size();
}
