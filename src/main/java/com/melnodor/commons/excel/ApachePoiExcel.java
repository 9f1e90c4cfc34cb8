/*
 * Renders a Workbook description into the bytes of a binary .xls file through Apache POI's HSSF
 * model. Each Worksheet becomes a sheet, and its components are stacked downward from row 0
 * through one row counter. Every component first adds its row padding as empty rows. Only a Table
 * adds more: a bold Verdana header row, then one row per object in the list that data holds under
 * the table's data source name. Each cell's text is read from that object at the column's data
 * index.
 */
package com.melnodor.commons.excel;

import com.melnodor.commons.reflection.FieldUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ApachePoiExcel implements IExcel
{
	public byte[] render(Workbook workbook, Map<String, List<?>> data)
	{		
		HSSFWorkbook hssfWorkbook = new HSSFWorkbook();
		
		for (Worksheet worksheet : workbook.getWorksheets())
		{
			HSSFSheet hssfSheet = hssfWorkbook.createSheet(worksheet.getName());
			
			// Shared by all components of the sheet, so each starts where the last ended. Example:
			// row padding 2 and a table with 3 records fill rows 0-1 empty, row 2 header, rows 3-5
			// data, and the next component starts at row 6.
			int currRow = 0;
			
			for (Component component : worksheet.getComponents())
			{	
				for (int i=0; i < component.getRowPadding(); i++)
				{
					hssfSheet.createRow(currRow++);
				}
				
				if (component instanceof Table)
				{
					Table table = (Table)component;
					
					HSSFRow headerRow = hssfSheet.createRow(currRow++);
					
					int currColumn = 0;
					
					// Column padding becomes empty leading cells, so headers and data of one table
					// stay aligned in the same columns.
					while (currColumn < table.getColumnPadding())
					{
						headerRow.createCell(currColumn++);
					}
					
					for (Column column : table.getColumns())
					{
						HSSFCell headerCell = headerRow.createCell(currColumn++);
						
						HSSFRichTextString rtf = new HSSFRichTextString(column.getText());
						
						HSSFFont font = hssfWorkbook.createFont();
						font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
						font.setFontName("Verdana");
						font.setFontHeightInPoints((short)10);
						font.setColor(HSSFFont.COLOR_NORMAL);
		
						rtf.applyFont(font);

						
						headerCell.setCellValue(rtf);
						
					}
					
					// A missing key aborts the whole render; an empty list still yields the header
					// row.
					List<?> tableData = data.get(table.getDataSource());
					
					if (tableData == null)
					{
						throw new RuntimeException("Data source not found: " + table.getDataSource());
					}
					
					for (Object datum : tableData)
					{
						HSSFRow row = hssfSheet.createRow(currRow++);
						
						currColumn = 0;
						
						while (currColumn < table.getColumnPadding())
						{
							row.createCell(currColumn++);
						}
						
						for (Column column : table.getColumns())
						{
							HSSFCell cell = row.createCell(currColumn++);
							
							Object fieldValue = FieldUtils.getFieldValue(datum, column.getDataIndex());
							
							// A null value leaves the cell empty
							HSSFRichTextString rtf = new HSSFRichTextString(fieldValue == null ? "" : fieldValue.toString());
							
							cell.setCellValue(rtf);
						}
						
					}
					
				}
			}			
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try
		{
			hssfWorkbook.write(baos);
		}
		catch(IOException e)
		{
			// The IOException is rethrown unchecked, so render declares no checked exceptions.
			throw new RuntimeException("error", e);
		}
		
		return baos.toByteArray();
	}
}
