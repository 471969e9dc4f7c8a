// Stand-in for the Aspose.Slides type com.aspose.slides.Table, backed by Apache POI (XSLF).
package com.aspose.slides;

import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;

public class Table implements IShape {

	private final XSLFTable table;

	Table(XSLFTable table) {
		this.table = table;
	}

	public IColumnCollection getColumns() {
		return table::getNumberOfColumns;
	}

	public IRowCollection getRows() {
		return table::getNumberOfRows;
	}

	/** Column first, as in Aspose; POI's getCell takes the row first. */
	public ICell get_Item(int columnIndex, int rowIndex) {
		XSLFTableCell cell = table.getCell(rowIndex, columnIndex);
		if (cell == null) {
			throw new IndexOutOfBoundsException("no cell at column " + columnIndex + ", row " + rowIndex);
		}
		TextFrame textFrame = new TextFrame(cell);
		return () -> textFrame;
	}
}
