/*
 * Ordered list of worksheets, which the renderer turns into sheets in the same order. The
 * list-taking constructor, getWorksheets and setWorksheets all copy into a new ArrayList, so
 * adding to or removing from a caller's list later doesn't reach the workbook.
 */
package com.melnodor.commons.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Workbook
{
	private List<Worksheet> worksheets = new ArrayList<Worksheet>();
	
	public Workbook()
	{
		
	}
	
	public Workbook(Worksheet... worksheets)
	{
		this.worksheets.addAll(Arrays.asList(worksheets));
	}
	
	public void addWorksheet(Worksheet worksheet)
	{
		this.worksheets.add(worksheet);
	}
	
	public List<Worksheet> getWorksheets()
	{
		return new ArrayList<Worksheet>(this.worksheets);
	}
	
	public void setWorksheets(List<Worksheet> worksheets)
	{
		this.worksheets = new ArrayList<Worksheet>(worksheets);
	}
	
}
