/*
 * Loads Velocity email templates from the classpath under a template directory, trying
 * locale-specific subfolders before the plain folder. initialize must run before getTemplate,
 * since it creates the engine, which reads resources through a classpath loader with caching
 * turned off. templateDirectory must also be set before lookups, as every path is built from it.
 * Each found template is parsed by the engine and wrapped in a new VelocityEmailTemplate.
 */
package com.melnodor.commons.email.template;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;

public class VelocityTemplateProvider implements IEmailTemplateProvider {
    protected VelocityEngine velocityEngine;
    protected String templateDirectory;

    public String getTemplateDirectory() {
        return templateDirectory;
    }

    public void setTemplateDirectory(String templateDirectory) {
        this.templateDirectory = templateDirectory;
    }

    public void initialize() {
        velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("runtime.log.logsystem.class", getClass());

        final Properties props = new Properties();
        props.setProperty("resource.loader", "class");
        props.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        props.setProperty("class.resource.cache", "false");
        props.setProperty("class.resource.loader.modificationCheckInterval", "120");

        try {
            velocityEngine.init(props);
        } catch (Exception e) {
            throw new RuntimeException("Unhandled exception initializing velocity engine", e);
        }
    }

    public IEmailTemplate getTemplate(String templateName) {
        // With no locale given, the JVM default locale picks the first folders tried.
        return getTemplate(templateName, Locale.getDefault());
    }

    public IEmailTemplate getTemplate(String templateName, Locale locale) {
        // With templateDirectory "/mail", Locale.US and name "welcome", the paths tried are
        // "/mail/en_US/welcome.vm", then "/mail/en/welcome.vm", then "/mail/welcome.vm".
        String resourcePath = templateDirectory + "/" + locale.getLanguage() + "_" + locale.getCountry()
                + "/" + templateName + ".vm";
        InputStream in = getClass().getResourceAsStream(resourcePath);
        if (in == null) {
            resourcePath = templateDirectory + "/" + locale.getLanguage()
                    + "/" + templateName + ".vm";
            in = getClass().getResourceAsStream(resourcePath);
            if (in == null) {
                resourcePath = templateDirectory + "/" + templateName + ".vm";
                in = getClass().getResourceAsStream(resourcePath);
                if (in == null) {
                    throw new RuntimeException("Could not find template " + templateName
                            + " for any locale");
                }
            }
        }
        // The stream is opened only to test that the resource exists; it is closed unread, and the
        // engine loads the chosen path itself.
        IOUtils.closeQuietly(in);
        try {
            // Parse or loading errors from Velocity come back wrapped in a RuntimeException that
            // names the path.
            Template vm = velocityEngine.getTemplate(resourcePath);
            return new VelocityEmailTemplate(vm);
        } catch (Exception e) {
            throw new RuntimeException("Unhandled exception loading velocity template " + resourcePath, e);
        }
    }
}
