package com.melnodor.commons.email;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An entry of EmailSender's queue: the message, when it is due (null for now) and the result it
 * reports to. Two entries are equal when recipient, template and arguments are, whatever their
 * times.
 */
public class ScheduledMessage {

    Date scheduled;

    MimeMessage message;

    EmailResult result;

    private final InternetAddress recipient;

    private final String templateName;

    private final Map<String, Object> args;

    public ScheduledMessage(MimeMessage message, InternetAddress recipient, String templateName,
                            Map<String, Object> args) {
        this.message = message;
        this.recipient = recipient;
        this.templateName = templateName;
        // The caller reuses one map for every recipient, so keep the values of this one
        this.args = args == null ? new HashMap<String, Object>() : new HashMap<String, Object>(args);
    }

    /**
     * Hands the result over once: a second call gives null.
     */
    public synchronized EmailResult getResult() {
        EmailResult handedOver = result;
        result = null;
        return handedOver;
    }

    public synchronized void setResult(EmailResult result) {
        this.result = result;
    }

    /**
     * True when this message goes to the address with the template and holds each of the given
     * arguments (any arguments when args is null).
     */
    public boolean matches(InternetAddress address, String templateName, Map<String, Object> args) {
        if (!ObjectUtils.equals(recipient, address) || !ObjectUtils.equals(this.templateName, templateName)) {
            return false;
        }
        if (args != null) {
            for (Map.Entry<String, Object> arg : args.entrySet()) {
                if (!this.args.containsKey(arg.getKey()) || !ObjectUtils.equals(this.args.get(arg.getKey()), arg.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScheduledMessage)) {
            return false;
        }
        ScheduledMessage other = (ScheduledMessage) o;
        return ObjectUtils.equals(recipient, other.recipient) && ObjectUtils.equals(templateName, other.templateName)
                && args.equals(other.args);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(recipient).append(templateName).append(args).toHashCode();
    }

    @Override
    public String toString() {
        return "ScheduledMessage(" + recipient + ", " + templateName + ", " + scheduled + ")";
    }
}
