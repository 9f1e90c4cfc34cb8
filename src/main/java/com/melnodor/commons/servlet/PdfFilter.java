package com.melnodor.commons.servlet;

import com.melnodor.commons.html.HtmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Renders the HTML produced further down the chain into a PDF sent as a download.
 */
public class PdfFilter extends FilterBean {

	private Logger logger = Logger.getLogger(PdfFilter.class);
	
	protected ITextRenderer renderer;
	
	private String urlPattern; // Optional, do PDF transformation only if this string is somewhere in the URL
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// One renderer per filter instance, reused by every request.
		renderer = new ITextRenderer();
		super.init(filterConfig);
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) 
			throws IOException,	ServletException {
		
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		
		// With urlPattern set, the request passes through untouched unless the pattern appears in
		// the URL or the query string.
		if (StringUtils.isNotBlank(urlPattern)) {
			if (request.getRequestURL().indexOf(urlPattern) == -1) {   // Look in URL path
				String requestUrl = request.getRequestURL().toString() + request.getQueryString();
				if (requestUrl.indexOf(urlPattern) == -1) {  // Look in parameters
					filterChain.doFilter(request, response);
					return;
				}
			}
		}
		
		// The whole downstream response is held in memory before conversion.
		CapturedServletResponse capturedResponse = new CapturedServletResponse(response);
		
		filterChain.doFilter(request, capturedResponse); // Gather generated response output
		
		String content = capturedResponse.toString(); // HTML content of response
		
		// Make context-relative src/href references absolute, against the local address and port
		// this request was received on, so embedded resources render
		String context = request.getContextPath();
		// A root context "" becomes "/", so every src="/..." and href="/..." gets rewritten.
		if (context.equals("")) {
			context = "/";
		}
		String localAddr = request.getLocalAddr();
		// IPv6 literals need brackets in a URL, for example [::1]:8080.
		if (localAddr.indexOf(':') != -1) {
			localAddr = "[" + localAddr + "]";
		}
		String protocolHostAndPort = request.getScheme() + "://" + localAddr + ":" + request.getLocalPort();
		content = StringUtils.replace(content, "src=\"" + context, "src=\"" + protocolHostAndPort + context);
		content = StringUtils.replace(content, "href=\"" + context, "href=\"" + protocolHostAndPort + context);
		
		// The title becomes the download filename, so a page without one fails the request.
		String title = HtmlUtils.extractTitleFromHtml(content);
		if (title == null) {
			throw new RuntimeException("HTML document title extraction failed! \n" + content);
		}
		
		// Headers are set before the output stream is used, because they cannot change once the
		// body starts to commit.
		response.setContentType("application/pdf");
		response.setHeader("content-disposition", "attachment;filename=\"" + title + ".pdf\"");
		OutputStream out = response.getOutputStream();
		
		try {
			Tidy tidy = new Tidy();
			Document document = tidy.parseDOM(new StringReader(content), null);
			// The one renderer serves one request at a time
			synchronized (renderer) {
				renderer.setDocument(document, document.getBaseURI());
				renderer.layout();
				renderer.createPDF(out);
			}
			out.flush();
		} catch (Exception e) {
			logger.error("Unhandled exception generating PDF for HTML content", e);
			// The client gets an error status rather than an empty download
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PDF generation failed");
			}
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	@Override
	public void destroy() {}
}
