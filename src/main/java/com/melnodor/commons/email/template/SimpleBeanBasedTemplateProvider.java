/*
 * Serves SimpleEmailTemplate beans injected as a list, indexed by plain name or by name plus
 * locale suffix. setTemplates must run before any lookup, since it alone builds templateLookup.
 * Each lookup returns a clone, so a caller setting parameter values never alters the stored
 * template that later callers receive.
 */
package com.melnodor.commons.email.template;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SimpleBeanBasedTemplateProvider implements IEmailTemplateProvider {
    private static Logger logger = Logger.getLogger(SimpleBeanBasedTemplateProvider.class);
    private Map<String, SimpleEmailTemplate> templateLookup;

    @Autowired(required = true)
    public void setTemplates(List<SimpleEmailTemplate> templates) {
        templateLookup = new HashMap<String, SimpleEmailTemplate>();
        for (SimpleEmailTemplate template : templates) {
            logger.debug("Loading email template: " + template.getName());
            // A template with a locale is stored under the key that getTemplate(name, locale) asks for.
            String localeName = template.getLocaleName();
            // Two templates that produce the same key leave only the later one in the map.
            templateLookup.put(localeName == null ? template.getName() : template.getName() + "." + localeName, template);
        }
    }

    public IEmailTemplate getTemplate(String templateName) {
        SimpleEmailTemplate template = templateLookup.get(templateName);
        if (template == null) {
            // An unknown name fails with a runtime exception instead of returning null.
            throw new RuntimeException("No template found named " + templateName);
        }
        return template.clone();
    }

    public IEmailTemplate getTemplate(String templateName, Locale locale) {
        // Tries a locale-specific key first, such as "welcome.en_US" for Locale.US. Falls back to
        // the plain name.
        SimpleEmailTemplate template = templateLookup.get(templateName + "." + locale);
        if (template == null) {
            template = templateLookup.get(templateName);
        }
        if (template == null) {
            throw new RuntimeException("No template found named " + templateName);
        }
        return template.clone();
    }
}
