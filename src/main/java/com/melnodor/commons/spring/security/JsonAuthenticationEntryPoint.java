/*
 * Answers a request that needs authentication with HTTP 401 and a JSON error body instead of a
 * login page. commence builds a failed ServiceOperationResult with a fixed message and writes it
 * through the JsonObjectMapper, which must be injected, by autowiring or the setter, before the
 * first request arrives.
 */
package com.melnodor.commons.spring.security;

import com.melnodor.commons.service.JsonObjectMapper;
import com.melnodor.commons.service.ServiceOperationResult;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class JsonAuthenticationEntryPoint implements
		AuthenticationEntryPoint {

	@Autowired
	private JsonObjectMapper jsonMapper;

	/* (non-Javadoc)
	 * @see org.springframework.security.web.AuthenticationEntryPoint#commence(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, org.springframework.security.core.AuthenticationException)
	 */
	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException authException) throws IOException,
			ServletException {
		
		// Set first, before any output can commit the response.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		
		ServiceOperationResult<Void> result = new ServiceOperationResult<Void>(null, false, "Authentication session has expired.  Please Reauthenticate");
		
		// The content type and charset must be set before getWriter is called, or the writer would
		// not encode as UTF-8.
		response.setContentType("application/json;charset=UTF-8");
		PrintWriter writer = response.getWriter();
		jsonMapper.writeValue(writer, result);
		writer.close();
		
	}

	/**
	 * @return the jsonMapper
	 */
	public JsonObjectMapper getJsonMapper() {
		return jsonMapper;
	}

	/**
	 * @param jsonMapper the jsonMapper to set
	 */
	public void setJsonMapper(JsonObjectMapper jsonMapper) {
		this.jsonMapper = jsonMapper;
	}
	
	

}
