// Stand-in for the Aspose.Slides type com.aspose.slides.Collections.Generic.IGenericEnumerator, backed by Apache POI (XSLF).
package com.aspose.slides.Collections.Generic;

import java.util.Iterator;

public interface IGenericEnumerator<T> extends Iterator<T> {
}
