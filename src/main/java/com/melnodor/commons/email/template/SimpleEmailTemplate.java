package com.melnodor.commons.email.template;

import com.melnodor.commons.html.HtmlUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.springframework.beans.factory.BeanNameAware;

public class SimpleEmailTemplate implements IEmailTemplate, BeanNameAware, Cloneable {
    /**
     * Matches "{prop}" or "{prop,format}". Group 1 is the property path, and group 3 is any
     * MessageFormat style.
     */
    private Pattern pattern = Pattern.compile("\\{([\\w\\d\\.\\[\\]_]+)(,([\\d\\w/:\\-\\s#,\\.]+))?\\}");
    /// <summary>
    /// The unique name of this template within the system
    /// </summary>
    private String name;
    /// <summary>
    /// Subject string
    /// </summary>
    private MessageFormat subjectFormat;
    private List<String> orderedSubjectParams = new ArrayList<String>();
    private Object[] subjectValues;


    /// <summary>
    /// Body Template
    /// </summary>
    private MessageFormat bodyFormat;
    private List<String> orderedBodyParams = new ArrayList<String>();
    private Object[] bodyValues;

    Map<String,Object> paramValues;
    private Locale locale;
    private boolean isHtml;

    /// <summary>
    /// Initialize the template
    /// </summary>
    public SimpleEmailTemplate() {
    }

    public SimpleEmailTemplate(String subjectFormat, String bodyFormat) {
        this.subjectFormat = _buildMessageFormat(subjectFormat, orderedSubjectParams);
        this.bodyFormat = _buildMessageFormat(bodyFormat, orderedBodyParams);
        isHtml = HtmlUtils.isContentHtml(bodyFormat);
    }

    /// <summary>
    /// Create Subject and Body MessageFormat objects.
    /// </summary>
    private MessageFormat _buildMessageFormat(String format, List<String> orderedArgs) {
        final StringBuilder finalPattern = new StringBuilder();
        // A format set again replaces the names of the one before
        orderedArgs.clear();
        Matcher matcher = pattern.matcher(format);
        int begin = 0;
        int position = 0;
        while (matcher.find()) {
            String beanProperty = matcher.group(1);
            orderedArgs.add(beanProperty);
            finalPattern.append(format.substring(begin, matcher.start(1)));
            finalPattern.append(position++);
            begin = matcher.end(1);
        }
        finalPattern.append(format.substring(begin, format.length()));
        return new MessageFormat(finalPattern.toString());
    }

    /**
     * Build an ordered list of parameters from the map provided
     */
    private Object[] _buildOrderedParamValues(Map<String, Object> map, List<String> orderedArgs) {
        Object[] values = new Object[orderedArgs.size()];
        int position = 0;
        for (String orderedArg : orderedArgs) {
            // A dotted name such as user.firstName reads that property of the "user" value
            try {
                values[position] = PropertyUtils.getProperty(map, orderedArg);
            } catch (Exception e) {
                values[position] = null;
            }
            position++;
        }
        return values;
    }

    /**
     * Values are captured against the current parameter lists, so set the subject and body formats
     * before calling this.
     */
    public void setParamValues(Map<String, Object> paramValues) {
        this.paramValues = paramValues;
        subjectValues = _buildOrderedParamValues(this.paramValues, orderedSubjectParams);
        bodyValues = _buildOrderedParamValues(this.paramValues, orderedBodyParams);
    }

    /// <summary>
    /// Set the unique template name
    /// </summary>
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the name of this email template
     */
    protected String getName() {
        return name;
    }

    /// <summary>
    /// Reset the subject
    /// </summary>
    public void setSubjectFormat(String subjectFormat) {
        this.subjectFormat = _buildMessageFormat(subjectFormat, orderedSubjectParams);
    }

    /// <summary>
    /// Set the body template
    /// </summary>
    public void setBodyFormat(String bodyFormat) {
        this.bodyFormat = _buildMessageFormat(bodyFormat, orderedBodyParams);
        // Only the body template decides isHtml. The subject is not checked.
        isHtml = HtmlUtils.isContentHtml(bodyFormat);
    }

    /// <summary>
    /// Format the subject string
    /// </summary>
    public String getSubject() {
        // Uses the values captured by the last setParamValues call.
        return subjectFormat.format(subjectValues);
    }

    /// <summary>
    /// Format the body.
    /// </summary>
    public String getBody() {
        return bodyFormat.format(bodyValues);
    }

    public boolean isHtml() {
        return isHtml;
    }

    /**
     * Spring calls this with the bean id, which then becomes the lookup name. It overwrites any
     * name given through setName, depending on call order.
     */
    public void setBeanName(String beanName) {
        this.name = beanName;
    }

    /**
     * A copy with formats and placeholder names of its own, for one caller to set its values on.
     */
    @Override
    protected SimpleEmailTemplate clone() {
        try {
            SimpleEmailTemplate copy = (SimpleEmailTemplate) super.clone();
            copy.subjectFormat = subjectFormat == null ? null : (MessageFormat) subjectFormat.clone();
            copy.bodyFormat = bodyFormat == null ? null : (MessageFormat) bodyFormat.clone();
            copy.orderedSubjectParams = new ArrayList<String>(orderedSubjectParams);
            copy.orderedBodyParams = new ArrayList<String>(orderedBodyParams);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getLocaleName() {
        // "en_US" comes back as "en_US", whatever the default locale
        return locale == null ? null : locale.toString();
    }

    public void setLocaleName(String locale) {
        // "en_US" gives Locale("en","US"), and "en" gives Locale("en"). Parts after the second are
        // ignored.
        String[] localeParts = locale.split("_");
        if (localeParts.length > 1) {
            this.locale = new Locale(localeParts[0], localeParts[1]);
        } else {
            this.locale = new Locale(localeParts[0]);
        }
    }
}
