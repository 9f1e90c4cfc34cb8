/*
 * Looks up an email template by name, optionally picking a variant for a locale.
 */
package com.melnodor.commons.email.template;

import java.util.Locale;

public interface IEmailTemplateProvider {
    public IEmailTemplate getTemplate(String templateName);

    public IEmailTemplate getTemplate(String templateName, Locale locale);
}
