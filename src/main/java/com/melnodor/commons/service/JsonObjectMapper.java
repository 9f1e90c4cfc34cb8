package com.melnodor.commons.service;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The JSON mapper of the web layer, a Spring bean that the filters and entry points write with.
 */
public class JsonObjectMapper extends ObjectMapper {
}
