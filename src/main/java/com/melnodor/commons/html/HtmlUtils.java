package com.melnodor.commons.html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils
{
	private static Pattern htmlPattern;

	private static Pattern htmlTitlePattern;

	static {
		// matches() must cover the whole string, so content counts as HTML only when it ends with
		// a closing html tag followed by nothing but whitespace.
		htmlPattern = Pattern.compile(".*?<html>.*?</html>\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		htmlTitlePattern = Pattern.compile("<title>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	}

	/**
	 * Extract the text between the html tags "<title>" and "</title>" by doing a
	 * regex pattern search. If the text is not present, then null is returned.
	 * 
	 * @param html
	 * @return
	 */
	public static String extractTitleFromHtml(String html)
	{
		// Only the first title is returned, and a title with no closing tag gives null.
		Matcher match = htmlTitlePattern.matcher(html);
		if (match.find()) {
			return match.group(1);
		}
		return null;
	}

	public static boolean isContentHtml(String content)
	{
		Matcher matcher = htmlPattern.matcher(content);
		return matcher.matches();
	}

}
