// Stand-in for the Aspose.Slides type com.aspose.slides.IRowCollection, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface IRowCollection {

	int size();
}
