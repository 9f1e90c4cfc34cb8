package com.melnodor.commons.email.template;

import java.util.Map;

/**
 * An IEmailTemplate provides bean data for third-party implementations
 * to implement their own type of email templates (Velocity, custom).
 */
public interface IEmailTemplate {
    /**
     * Call this before getSubject or getBody, which return the values rendered from these
     * arguments.
     */
    public void setParamValues(Map<String, Object> args);

    public String getSubject();

    public String getBody();

    public boolean isHtml();
}
