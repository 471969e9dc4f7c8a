// Stand-in for the Aspose.Slides type com.aspose.slides.IShapeCollection, backed by Apache POI (XSLF).
package com.aspose.slides;

import com.aspose.slides.Collections.Generic.IGenericEnumerator;

public interface IShapeCollection {

	IGenericEnumerator<IShape> iterator();
}
