// Stand-in for the Aspose.Slides type com.aspose.slides.AutoShape, backed by Apache POI (XSLF).
package com.aspose.slides;

import org.apache.poi.xslf.usermodel.XSLFAutoShape;

public class AutoShape implements IShape {

	private final XSLFAutoShape shape;

	AutoShape(XSLFAutoShape shape) {
		this.shape = shape;
	}

	public ITextFrame getTextFrame() {
		return new TextFrame(shape);
	}
}
