/*
 * Holds a sheet name and an ordered list of components. The varargs constructor and addComponent
 * append to that list, and getComponents hands out a copy, so adding to or removing from the
 * returned list leaves the sheet's own list as it was.
 */
package com.melnodor.commons.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named sheet; its components render top to bottom in list order.
 */
public class Worksheet
{
	private String name;
	
	private List<Component> components = new ArrayList<Component>();
	
	public Worksheet()
	{
		
	}
	
	public Worksheet(String name, Component... components)
	{
		this.name = name;
		this.components.addAll(Arrays.asList(components));
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void addComponent(Component component)
	{
		this.components.add(component);
	}
	
	public List<Component> getComponents()
	{
		return new ArrayList<Component>(this.components);
	}
}
