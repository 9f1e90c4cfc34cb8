/*
 * A message with a title, a body and an HTML flag, filled from named values.
 */
package com.melnodor.commons.template;

import java.util.Map;

public interface ITemplate {

	public void setParamValues( Map<String, Object> paramValues );
	public String getTitle();
	public String getBody();
	public boolean isHtml();

}
