/*
 * Wraps a response so that whatever downstream code writes lands in an in-memory buffer instead of
 * the real response, to be read back as text through toString. Like a real response, it hands out
 * either a writer or an output stream but not both. Repeated calls return the same one.
 */
package com.melnodor.commons.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.mock.web.DelegatingServletOutputStream;

class CapturedServletResponse extends HttpServletResponseWrapper {
	
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private PrintWriter writer;
	private ServletOutputStream stream;
	
	public String toString() {
		// text written through the writer may still sit in its buffer
		if (writer != null) {
			writer.flush();
		}
		// Decodes with the platform default charset, the same one the PrintWriter uses to encode,
		// so text written through the writer reads back unchanged.
		return baos.toString();
	}

	public CapturedServletResponse(HttpServletResponse response) {
		super(response);
	}
	
	public ServletOutputStream getOutputStream() throws IOException {
		if (writer == null) {
			if (stream == null) {
				stream = new DelegatingServletOutputStream(baos);
			}
			return stream;
		} else {
			throw new RuntimeException("Writer already obtained from response, can't create an output stream too");
		}
	}
	
	public PrintWriter getWriter() {
		if (stream == null) {
			if (writer == null) {
				writer = new PrintWriter(baos);
			}
			return writer;
		} else {
			throw new RuntimeException("Output stream already obtained from response, can't create a writer too");
		}
	}
}
