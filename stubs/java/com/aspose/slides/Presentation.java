// Stand-in for the Aspose.Slides type com.aspose.slides.Presentation, backed by Apache POI (XSLF).
package com.aspose.slides;

import com.aspose.slides.Collections.Generic.IGenericEnumerator;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ooxml.POIXMLDocumentPart.RelationPart;
import org.apache.poi.sl.usermodel.PictureData.PictureType;
import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFAutoShape;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFRelation;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSheet;
import org.apache.poi.xslf.usermodel.XSLFSimpleShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlip;
import org.openxmlformats.schemas.presentationml.x2006.main.CTPicture;
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape;

public class Presentation {

	private static final int PPTX = 3;

	private final XMLSlideShow ppt;

	public Presentation(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			ppt = new XMLSlideShow(in);
		}
	}

	public ISlideCollection getSlides() {
		return new ISlideCollection() {
			@Override
			public ISlide get_Item(int index) {
				return new Slide(ppt.getSlides().get(index));
			}

			/** Appends an exact copy of the slide at the end. */
			@Override
			public ISlide addClone(ISlide sourceSlide) {
				XSLFSlide source = ((Slide) sourceSlide).slide;
				XSLFSlide copy = ppt.createSlide(source.getSlideLayout());
				copy.importContent(source);
				return new Slide(copy);
			}
		};
	}

	public IImageCollection getImages() {
		return stream -> {
			byte[] bytes = stream.readAllBytes();
			return new Image(ppt.addPicture(bytes, typeOf(bytes)));
		};
	}

	public IPresentationHeaderFooterManager getHeaderFooterManager() {
		return new IPresentationHeaderFooterManager() {
			/** Sets the footer text of every master, layout and slide; a slide without footer gets one. */
			@Override
			public void setAllFootersText(String text) {
				for (XSLFSlideMaster master : ppt.getSlideMasters()) {
					setFooterText(master, text);
					for (XSLFSlideLayout layout : master.getSlideLayouts()) {
						setFooterText(layout, text);
					}
				}
				for (XSLFSlide slide : ppt.getSlides()) {
					new TextFrame(footer(slide, true)).setText(text);
				}
			}

			/** true: every slide gets a footer placeholder; false: the slides' footers are removed. */
			@Override
			public void setAllFootersVisibility(boolean isVisible) {
				for (XSLFSlide slide : ppt.getSlides()) {
					if (isVisible) {
						footer(slide, true);
					} else {
						for (XSLFTextShape footer; (footer = footer(slide, false)) != null;) {
							slide.removeShape(footer);
						}
					}
				}
			}
		};
	}

	/** Only format 3 (PPTX) is supported; the stream is left open. */
	public void save(OutputStream stream, int format) throws IOException {
		if (format != PPTX) {
			throw new UnsupportedOperationException("the Aspose.Slides stand-in only saves PPTX (format 3), not " + format);
		}
		ppt.write(stream);
	}

	/** Wraps a POI shape list as Aspose shapes; each call of iterator() walks the current list. */
	static IShapeCollection shapes(List<? extends XSLFShape> list) {
		return () -> {
			Iterator<? extends XSLFShape> it = list.iterator();
			return new IGenericEnumerator<IShape>() {
				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public IShape next() {
					return wrap(it.next());
				}
			};
		};
	}

	private static IShape wrap(XSLFShape shape) {
		if (shape instanceof XSLFAutoShape) {
			return new AutoShape((XSLFAutoShape) shape);
		} else if (shape instanceof XSLFGroupShape) {
			return new GroupShape((XSLFGroupShape) shape);
		} else if (shape instanceof XSLFTable) {
			return new Table((XSLFTable) shape);
		} else if (shape instanceof XSLFPictureShape) {
			XSLFPictureShape frame = (XSLFPictureShape) shape;
			ISlidesPicture picture = image -> setImage(frame, image);
			IPictureFillFormat format = () -> picture;
			return (IPictureFrame) () -> format;
		}
		return new IShape() {
		};
	}

	/** Re-points only this frame's blip to the image; the old image part may be shared by cloned slides. */
	private static void setImage(XSLFPictureShape frame, IPPImage image) {
		RelationPart rel = frame.getSheet().addRelation(null, XSLFRelation.IMAGES, ((Image) image).data);
		CTBlip blip = ((CTPicture) frame.getXmlObject()).getBlipFill().getBlip();
		blip.setEmbed(rel.getRelationship().getId());
	}

	private static PictureType typeOf(byte[] b) {
		if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
			return PictureType.JPEG;
		} else if (b.length >= 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
			return PictureType.GIF;
		} else if (b.length >= 2 && b[0] == 'B' && b[1] == 'M') {
			return PictureType.BMP;
		}
		return PictureType.PNG;
	}

	private static void setFooterText(XSLFSheet sheet, String text) {
		XSLFSimpleShape footer = sheet.getPlaceholder(Placeholder.FOOTER);
		if (footer instanceof XSLFTextShape) {
			new TextFrame((XSLFTextShape) footer).setText(text);
		}
	}

	/** The slide's footer placeholder; if missing and create is true, a copy of the layout's (or master's) one, empty. */
	private static XSLFTextShape footer(XSLFSlide slide, boolean create) {
		for (XSLFShape shape : slide.getShapes()) {
			if (shape instanceof XSLFTextShape && shape.getPlaceholder() == Placeholder.FOOTER) {
				return (XSLFTextShape) shape;
			}
		}
		if (!create) {
			return null;
		}
		XSLFSimpleShape model = slide.getSlideLayout().getPlaceholder(Placeholder.FOOTER);
		if (model == null) {
			model = slide.getSlideMaster().getPlaceholder(Placeholder.FOOTER);
		}
		XSLFAutoShape footer = slide.createAutoShape();
		if (model != null) {
			CTShape xml = (CTShape) footer.getXmlObject();
			long id = footer.getShapeId();
			xml.set(model.getXmlObject().copy());
			xml.getNvSpPr().getCNvPr().setId(id);
			// set() replaced the XML under POI's cached paragraphs: start the text afresh
			footer.clearText();
			footer.addNewTextParagraph();
		} else {
			Dimension page = slide.getSlideShow().getPageSize();
			footer.setPlaceholder(Placeholder.FOOTER);
			footer.setAnchor(new Rectangle2D.Double(0, page.height * 0.92, page.width, page.height * 0.08));
		}
		return footer;
	}

	private static final class Slide implements ISlide {

		final XSLFSlide slide;

		Slide(XSLFSlide slide) {
			this.slide = slide;
		}

		@Override
		public IShapeCollection getShapes() {
			return shapes(slide.getShapes());
		}
	}

	private static final class Image implements IPPImage {

		final XSLFPictureData data;

		Image(XSLFPictureData data) {
			this.data = data;
		}
	}
}
