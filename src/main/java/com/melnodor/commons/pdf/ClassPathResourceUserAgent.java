/*
 * Gives the xhtmlrenderer layout its stylesheets. A null URI yields a CSSResource with no stream,
 * and a path not found on the classpath yields null after a warning.
 */
package com.melnodor.commons.pdf;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.resource.CSSResource;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.resource.XMLResource;

/**
 * Loads only stylesheets, and only from the classpath. A URI resolves to itself, a classpath
 * path. Images, XML, binary resources and the base URL are all left empty.
 */
public class ClassPathResourceUserAgent implements UserAgentCallback
{
	private static final Logger logger = LogManager.getLogger(ClassPathResourceUserAgent.class);

	public CSSResource getCSSResource(String uri)
	{
		if (uri == null) {
			return new CSSResource(null);
		}

		CSSResource cssResource = null;

		ClassPathResource resource = new ClassPathResource(uri);

		if (resource.exists()) {
			try {
				// The opened stream goes to CSSResource and is not closed in this method.
				InputStream inputStream = resource.getURL().openStream();
				cssResource = new CSSResource(inputStream);

			} catch (IOException e) {
				// An I/O failure on a resource that exists is rethrown unchecked, because the
				// method declares no checked exception.
				throw new RuntimeException(e.getMessage(), e);
			}
		} else {
			logger.warn("Couldn't find css file in classpath for uri:  " + uri);
		}

		return cssResource;
	}

	@Override
	public ImageResource getImageResource(String uri)
	{
		return null;
	}

	@Override
	public XMLResource getXMLResource(String uri)
	{
		return null;
	}

	@Override
	public byte[] getBinaryResource(String uri)
	{
		// An empty array, not null, for every binary resource.
		return new byte[0];
	}

	@Override
	public boolean isVisited(String uri)
	{
		return false;
	}

	@Override
	public void setBaseURL(String url)
	{}

	@Override
	public String resolveURI(String uri)
	{
		// Because the URI comes back unchanged, getCSSResource receives the document's href as a
		// classpath path.
		return uri;
	}

	@Override
	public String getBaseURL()
	{
		return null;
	}
}
