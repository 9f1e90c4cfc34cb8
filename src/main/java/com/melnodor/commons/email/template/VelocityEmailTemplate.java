/*
 * Renders one parsed Velocity template into a subject and a body. setParamValues copies the
 * caller's map into a fresh context, adds a date tool and merges at once, so getSubject and
 * getBody return null until it has been called. HTML output takes its subject from the title;
 * plain text takes its first line as the subject.
 */
package com.melnodor.commons.email.template;

import com.melnodor.commons.html.HtmlUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.DateTool;

/**
 * Implementation of a parsed velocity template
 */
public class VelocityEmailTemplate implements IEmailTemplate {
    private Template vm;
    private VelocityContext context;
    private String renderedSubject;
    private String renderedBody;

    public VelocityEmailTemplate(Template vm) {
        this.vm = vm;
    }

    public void setParamValues(Map<String, Object> args) {
        context = new VelocityContext();
        for (String key : args.keySet()) {
            context.put(key, args.get(key));
        }
        // Put after the caller's entries, so a caller key named "dateTool" is replaced.
        context.put("dateTool", new DateTool());
        _renderSubjectAndBody();
    }

    private void _renderSubjectAndBody() {
        final StringWriter writer = new StringWriter();
        try {
            vm.merge(context, writer);
            String emailContent = writer.getBuffer().toString();
            if (HtmlUtils.isContentHtml(emailContent)) {
                renderedSubject = HtmlUtils.extractTitleFromHtml(emailContent);
                renderedBody = emailContent;
            } else {
                // For plain text, "Hi\nBody" gives subject "Hi" and body "Body"; with no newline
                // the subject is empty and the whole text is the body.
                int endOfLine = emailContent.indexOf("\n");
                if (endOfLine == -1) {
                    renderedSubject = "";
                    renderedBody = emailContent;
                } else {
                    renderedSubject = emailContent.substring(0, endOfLine);
                    renderedBody = emailContent.substring(endOfLine + 1);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Unhandled I/O exception rendering email content", e);
        }
    }

    public String getSubject() {
        return renderedSubject;
    }

    public String getBody() {
        return renderedBody;
    }

    public boolean isHtml() {
        // Recomputed from the rendered body on every call rather than stored.
        return HtmlUtils.isContentHtml(renderedBody);
    }
}
