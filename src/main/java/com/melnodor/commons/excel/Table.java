/*
 * Describes one spreadsheet table: the key of its row list in the renderer's data map, and its
 * columns in display order. getColumns returns a new list, so edits to it don't change the table.
 * setColumns appends to the existing columns instead of replacing them.
 */
package com.melnodor.commons.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Table extends Component
{
	private String dataSource;
	
	private List<Column> columns = new ArrayList<Column>();
	
	public Table()
	{
		
	}
	
	public Table(String dataSource, Column... columns)
	{
		this.dataSource = dataSource;
		this.columns.addAll(Arrays.asList(columns));
	}

	public void setDataSource(String dataSource)
	{
		this.dataSource = dataSource;
	}

	public String getDataSource()
	{
		return dataSource;
	}
	
	public Table addColumn(Column column)
	{
		this.columns.add(column);
		
		return this;
	}

	public void setColumns(List<Column> columns)
	{
		this.columns.addAll(columns);
	}

	public List<Column> getColumns()
	{
		return new ArrayList<Column>(this.columns);
	}
}
