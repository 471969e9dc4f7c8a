// Stand-in for the Aspose.Slides type com.aspose.slides.GroupShape, backed by Apache POI (XSLF).
package com.aspose.slides;

import org.apache.poi.xslf.usermodel.XSLFGroupShape;

public class GroupShape implements IShape {

	private final XSLFGroupShape group;

	GroupShape(XSLFGroupShape group) {
		this.group = group;
	}

	/** The group's direct children. */
	public IShapeCollection getShapes() {
		return Presentation.shapes(group.getShapes());
	}
}
