// Stand-in for the Aspose.Slides type com.aspose.slides.ISlideCollection, backed by Apache POI (XSLF).
package com.aspose.slides;

public interface ISlideCollection {

	ISlide get_Item(int index);

	ISlide addClone(ISlide sourceSlide);
}
