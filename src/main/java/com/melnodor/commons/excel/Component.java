/*
 * Carries the offsets the spreadsheet renderer applies before a component: empty rows above it,
 * and for tables empty cells left of it.
 */
package com.melnodor.commons.excel;

public class Component
{
	private int rowPadding;
	
	private int columnPadding;
	
	public int getRowPadding()
	{
		return rowPadding;
	}
	
	public void setRowPadding(int rowPadding)
	{
		this.rowPadding = rowPadding;
	}
	
	public int getColumnPadding()
	{
		return columnPadding;
	}
	
	public void setColumnPadding(int columnPadding)
	{
		this.columnPadding = columnPadding;
	}
}
