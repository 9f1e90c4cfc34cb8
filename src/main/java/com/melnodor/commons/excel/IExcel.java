/*
 * Marker interface with no members, implemented by ApachePoiExcel.
 */
package com.melnodor.commons.excel;

public interface IExcel
{
}
