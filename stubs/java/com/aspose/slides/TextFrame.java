// Stand-in for the Aspose.Slides type com.aspose.slides.TextFrame, backed by Apache POI (XSLF).
package com.aspose.slides;

import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;

public class TextFrame implements ITextFrame {

	private final XSLFTextShape shape;

	TextFrame(XSLFTextShape shape) {
		this.shape = shape;
	}

	/** Paragraphs joined by "\n", no trailing newline. */
	public String getText() {
		return shape.getText();
	}

	/**
	 * Replaces all text; "\n" starts a new paragraph. POI keeps the first paragraph's properties but
	 * leaves the new runs bare, so the first run's properties are copied onto them.
	 */
	public void setText(String text) {
		CTTextCharacterProperties format = firstRunFormat();
		shape.setText(text);
		if (format != null) {
			for (XSLFTextParagraph paragraph : shape.getTextParagraphs()) {
				for (XSLFTextRun run : paragraph.getTextRuns()) {
					run.getRPr(true).set(format);
				}
			}
		}
	}

	private CTTextCharacterProperties firstRunFormat() {
		for (XSLFTextParagraph paragraph : shape.getTextParagraphs()) {
			for (XSLFTextRun run : paragraph.getTextRuns()) {
				CTTextCharacterProperties rPr = run.getRPr(false);
				return rPr == null ? null : (CTTextCharacterProperties) rPr.copy();
			}
		}
		return null;
	}
}
