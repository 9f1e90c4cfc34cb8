package com.melnodor.commons.excel;

/**
 * A table column: its header text and the field of each row object that fills it.
 */
public class Column
{
	private String text;
	
	private String dataIndex;
	
	public Column()
	{
		
	}
	
	public Column(String text, String dataIndex)
	{
		this.text = text;
		this.dataIndex = dataIndex;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public String getDataIndex()
	{
		return dataIndex;
	}
	
	public void setDataIndex(String dataIndex)
	{
		this.dataIndex = dataIndex;
	}
}
