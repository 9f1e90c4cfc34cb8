/*
 * Renders a named template into one MIME message per recipient and hands the messages to a single
 * background thread that sends them through Spring's JavaMailSenderImpl. initialize checks the
 * SMTP settings, builds the mail sender and the sender and reply-to addresses, and starts the
 * daemon worker thread that runs run(). afterPropertiesSet separately requires a template
 * provider. The sendEmail and sendUserEmail overloads turn their recipients into InternetAddress
 * arrays and end in the attachments variant of sendEmail. That method registers each message as
 * pending on a new EmailResult and queues it. The worker thread takes messages from a priority
 * queue ordered by scheduled time and records success or failure on that result. An optional send
 * delay keeps messages queued long enough to be cancelled or detected as duplicates.
 */
package com.melnodor.commons.email;

import com.melnodor.commons.domain.Role;
import com.melnodor.commons.domain.User;
import com.melnodor.commons.template.ITemplate;
import com.melnodor.commons.template.ITemplateProvider;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.collections.buffer.PriorityBuffer;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class EmailSender implements Runnable,InitializingBean {

    private Logger logger=LoggerFactory.getLogger(EmailSender.class);
    /**
     * A separate, named logger for the worker's per-message processing log.
     */
    private Logger queueLogger=LoggerFactory.getLogger("EmailSender.MailQueue");

    /**
     * Optional for autowiring, but afterPropertiesSet throws when it is still null.
     */
    @Autowired(required=false)
    private ITemplateProvider templateProvider;

    /**
     * Even when autowired, it is replaced by the instance that initialize builds.
     */
    @Autowired(required=false)
    private JavaMailSenderImpl mailSender;

    public void setTemplateProvider(ITemplateProvider templateProvider) {
        this.templateProvider = templateProvider;
    }

    private String smtpHost;
    private Integer smtpPort;
    private boolean sslEnabled;
    private boolean tlsEnabled;
    private String smtpUser;
    private String smtpPassword;

    private String fromName;
    private String fromAddress;

    private InternetAddress[] ccAddresses;

    private boolean testMode;
    private InternetAddress testAddress;

    /**
     * Null means messages get no scheduled time. setSuppressDuplicates fills in the default when
     * this is still unset.
     */
    private Integer emailSendDelay;

    private boolean suppressDuplicates;

    /**
     * 5000 milliseconds.
     */
    private static final int DEFAULT_EMAIL_SEND_DELAY=5*1000;

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpPort(Integer smtpPort) {
        this.smtpPort = smtpPort;
    }

    public Integer getSmtpPort() {
        return smtpPort;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setTlsEnabled(boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }

    public boolean isTlsEnabled() {
        return tlsEnabled;
    }

    public void setSmtpUser(String smtpUser) {
        this.smtpUser = smtpUser;
    }

    public String getSmtpUser() {
        return smtpUser;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }
    
    private String replyToEmail;
    
    private String replyToName;
    
    public String getReplyToEmail() {
        return replyToEmail;
    }

    public void setReplyToEmail(String replyToEmail) {
        this.replyToEmail = replyToEmail;
    }

    public String getReplyToName() {
        return replyToName;
    }

    public void setReplyToName(String replyToName) {
        this.replyToName = replyToName;
    }

    private HashSet<String> suppressEmailForRoles=new HashSet<String>();

    /**
     * The roles string is split on commas with no trimming, so "A, B" stores "A" and " B". Entries
     * are compared with role.getCode().toString() when sending.
     */
    public void setSuppressEmailForUserRoles(String roles) {

        for(String role : roles.split(",")) {
            suppressEmailForRoles.add(role);
        }

    }

    public void afterPropertiesSet() throws Exception {

        if (templateProvider==null) {
            throw new RuntimeException("template provider is required");
        }

    }

    /**
     * A comma-separated list parsed by InternetAddress.parse. sendEmail adds these addresses as
     * BCC recipients on every message.
     */
    public void setCcAddresses(String ccAddresses) {
        try {
            this.ccAddresses=InternetAddress.parse(ccAddresses);
        } catch (AddressException e) {
            throw new RuntimeException("Invalid cc address list "+ccAddresses);
        }
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * In test mode every message is redirected to this address. An unparseable address fails when
     * the setter is called.
     */
    public void setTestAddress(String testAddress) {
        try {
            this.testAddress = new InternetAddress(testAddress);
        } catch (AddressException e) {
            throw new RuntimeException("Invalid test email address "+testAddress);
        }
    }

    public void setEmailSendDelay(int emailSendDelay) {
        this.emailSendDelay = emailSendDelay;
    }

    /**
     * A delay set explicitly, before or after this call, is kept. Only a null delay becomes 5000
     * ms.
     */
    public void setSuppressDuplicates(boolean suppressDuplicates) {
        this.suppressDuplicates = suppressDuplicates;
        if (this.emailSendDelay==null) {
            logger.info("Suppressing duplicates is configured--setting email send delay to default value ("+DEFAULT_EMAIL_SEND_DELAY+" millis)");
            emailSendDelay=DEFAULT_EMAIL_SEND_DELAY;
        }
    }

    public EmailResult sendUserEmail(String templateName, Map<String, Object> args,Collection<? extends User> users)
    {
        return sendUserEmail(templateName,args,users.toArray(new User[users.size()]));
    }
    
    /**
     * Without a delay, queued messages have no scheduled time and go out as soon as the worker
     * reaches them, so the method only warns. An invalid user address is logged rather than
     * thrown.
     */
    public void cancelUserEmail(User destination,String templateName,Map<String,Object> args)
    {
        if (this.emailSendDelay == null) {
            logger.warn("Unable to cancel user email, emailSendDelay is not configured");
            return;
        }
        InternetAddress destinationAddr=null;
        try {
            destinationAddr = new InternetAddress(destination.getEmail());
            cancelEmail(destinationAddr, templateName, args);
        } catch (AddressException e) {
            logger.warn("Can't cancel email for user with invalid email address "+destination.getEmail());
        }
    }

    /**
     * Each user becomes a named address. If building it fails, the bare email is tried, and an
     * address that still cannot be parsed goes to badAddresses. These are added to the result only
     * after sending, so they appear next to the messages' outcomes.
     */
    public EmailResult sendUserEmail(String templateName,Map<String,Object> args,User... users)
    {

        ArrayList<String> badAddresses=new ArrayList<String>();

        List<InternetAddress> recipients=new ArrayList<InternetAddress>(users.length);

        for (User user : users) {

            try {
                recipients.add(new InternetAddress(user.getEmail(),user.getFirstAndLastName()));
            } catch (UnsupportedEncodingException e) {

                logger.warn("Could not build email address from email "+user.getEmail()+", name "+user.getFirstAndLastName());

                // Fall back to the bare address; if that fails too, record it as a bad address
                try {
                    recipients.add(new InternetAddress(user.getEmail()));
                } catch (AddressException e1) {
                    badAddresses.add(user.getEmail());
                }

            }

        }

        // A copy, so that the "user" put in for each recipient stays out of the caller's map
        args=args==null ? new HashMap<String,Object>() : new HashMap<String,Object>(args);

        // The "_users_" entry carries the user array to the attachments overload, which removes it
        // and pairs users with recipients by position. It is not set when the caller already
        // supplies a fixed "user".
        if (!args.containsKey("user")) {
            args.put("_users_", users);
        }

        EmailResult finalResult=sendEmail(templateName,args,recipients.toArray(new InternetAddress[recipients.size()]));

        for(String badAddress : badAddresses) {
            finalResult.addBadAddress(badAddress);
        }
        
        return finalResult;

    }

    /**
     * Entries that are not InternetAddress are parsed from toString(). The first invalid one
     * throws, and nothing is sent.
     */
    public EmailResult sendEmail(String templateName, Map<String, Object> args,Collection<?> recipients) {

        InternetAddress[] addrs=new InternetAddress[recipients.size()];

        int counter=0;

        for (Object recipient : recipients) {
            if (recipient instanceof InternetAddress) {
                addrs[counter++]=(InternetAddress)recipient;
            } else {
                try {
                    addrs[counter++]=new InternetAddress(recipient.toString());
                } catch (AddressException e) {
                    throw new RuntimeException("Invalid email address: "+recipient);
                }
            }
        }

        return sendEmail(templateName, args, addrs);

    }

    /**
     * Removes every queued message that ScheduledMessage.matches accepts for this address,
     * template and arguments. It holds the queue lock so that the worker cannot remove the head
     * while the queue is scanned.
     */
    public void cancelEmail(InternetAddress address, String templateName,
                            Map<String, Object> args) {
        synchronized(mailQueue) {
            for(Iterator iter=mailQueue.iterator();iter.hasNext();) {
                ScheduledMessage schedMsg=(ScheduledMessage) iter.next();
                if (schedMsg.matches(address,templateName,args)) {
                    iter.remove();
                }
            }
        }
    }

    public EmailResult sendEmail(String templateName, Map<String, Object> args,InternetAddress... recipients) {
        return sendEmail(templateName, args, null, recipients);
    }

    public EmailResult sendEmail(String templateName, Map<String, Object> args,String... recipients) {

        InternetAddress[] addrs=new InternetAddress[recipients.length];

        int counter=0;

        for (String recipient : recipients) {
            try {
                addrs[counter++]=new InternetAddress(recipient);
            } catch (AddressException e) {
                throw new RuntimeException("Invalid email address: "+recipient);
            }
        }

        return sendEmail(templateName, args, null, addrs);

    }

    public EmailResult sendEmail(String templateName, Map<String, Object> args,List<EmailAttachment> attachments,Collection<InternetAddress> recipients) {

        return sendEmail(templateName,args,attachments,recipients.toArray(new InternetAddress[recipients.size()]));

    }

    /**
     * Mutates args: it adds "attachments", removes "_users_" and overwrites "user" for each
     * recipient, so the same map is shared by every message built here. Each recipient that gets
     * past the checks is registered as pending before its message is built.
     */
    public EmailResult sendEmail(String templateName, Map<String, Object> args,List<EmailAttachment> attachments,InternetAddress... recipients) {

        // initialize sets mailSender, so calling this before initialize fails immediately.
        if (mailSender==null) {
            throw new RuntimeException("Mail sender is not initialized.  Did you get to call my initialize() method?");
        }

        EmailResult result=new EmailResult();

        if (attachments!=null) {
            args.put("attachments",attachments);
        }

        User[] users=(User[])args.remove("_users_");

        int userCounter=0;

        for (InternetAddress recipient : recipients) {

            MimeMessage msg=null;

            boolean handled=false;

            try {

                // Users are matched to recipients by position and exposed to the template as 'user'
                User recipientUser=null;
                // Users are consumed in order, one per recipient, until the array runs out.
                // Recipients beyond that get a null user.
                if (users!=null && users.length>userCounter) {

                    recipientUser=users[userCounter++];

                    if (recipientUser!=null && suppressEmailForRoles.size()>0) {

                        boolean suppressEmail=false;

                        for(Role role : recipientUser.getRoles()) {
                                if (suppressEmailForRoles.contains(role.getCode().toString())) {
                                        suppressEmail=true;
                                        logger.debug("Suppressing email for user {} with role {}",recipientUser.getUsername(),role.getCode());
                                        break;
                                }
                        }

                        if (suppressEmail) {
                            // continue still runs the finally block. msg is still null at this
                            // point, so setUnknownFailure records nothing and only wakes waiters
                            // if nothing is pending.
                            continue;
                        }

                    }

                    args.put("user",recipientUser);
                }

                // The provider may choose a template variant for the user. It is rendered with the
                // current args, including this recipient's "user".
                ITemplate template=templateProvider.getTemplateForUser(templateName,recipientUser);
                
                template.setParamValues(args);

                msg=mailSender.createMimeMessage();

                // The recipient, template name and args are kept with the message so that
                // cancelEmail's matches and queueMessage's equals check can compare queued
                // messages.
                ScheduledMessage message=new ScheduledMessage(msg,recipient,templateName,args);

                message.setResult(result);

                result.addPending(msg);

                // The message is multipart only when attachments are given, which addAttachment
                // needs.
                MimeMessageHelper helper=new MimeMessageHelper(msg,attachments!=null,"UTF-8");

                helper.setFrom(senderAddress);

                if (replyToAddress!=null) {
                    helper.setReplyTo(replyToAddress);
                }

                if (testMode) {

                    if (testAddress==null) {
                        logger.warn("Test mode enabled, but no test address configured.  Email WILL NOT BE SENT.");
                        // The message is already pending, so the finally block turns this skip
                        // into an "Unknown error" failure on the result.
                        continue;
                    }

                    logger.info("TEST MODE--email recipient has been overridden to "+testAddress.getAddress());

                    helper.setTo(testAddress);

                } else {

                    helper.setTo(recipient);

                }

                helper.setSubject(template.getTitle());
                helper.setText(template.getBody(),template.isHtml());

                if (attachments!=null) {

                    for (EmailAttachment attachment : attachments) {
                        helper.addAttachment(attachment.getFileName(), attachment.getContents());
                    }

                }

                // The configured addresses are added as BCC, so recipients do not see them.
                if (!ArrayUtils.isEmpty(ccAddresses)) {
                    for (InternetAddress ccAddress : ccAddresses) {
                        msg.addRecipient(Message.RecipientType.BCC,ccAddress);
                    }
                }

                // Only this branch sets a scheduled time. For example, a 5000 ms delay at 12:00:00
                // schedules the message for 12:00:05.
                if (emailSendDelay!=null) {
                    message.scheduled=DateUtils.addMilliseconds(new Date(),emailSendDelay);
                    queueMessage(message);
                    handled=true;
                } else {
                    queueMessage(message);
                    handled=true;
                }

            } catch (MessagingException e) {

                result.setFailure(msg,e);

                logger.error("Unhandled exception building message",e);

                logger.debug("FAILURE: " +e);

                handled=true;

            } finally {
                // Any exception other than MessagingException leaves handled false. The message is
                // then recorded as an unknown failure, and the exception still propagates out of
                // sendEmail.
                if (!handled) {
                    logger.debug("UNKNOWN FAILURE: "+msg);
                    result.setUnknownFailure(msg);
                }
            }

        }

        return result;

    }

    /**
     * Volatile because shutdown writes it on another thread while the worker reads it.
     */
    private volatile boolean shouldQuit;

    /**
     * Ascending order puts the earliest scheduled time at the head. A null scheduled time compares
     * below any date, so unscheduled messages come first, and two null times compare as equal.
     */
    private final PriorityBuffer mailQueue=new PriorityBuffer(true,new Comparator() {
        public int compare(Object thisOne, Object thatOne) {

            ScheduledMessage thisMessage=(ScheduledMessage)thisOne;
            ScheduledMessage thatMessage=(ScheduledMessage)thatOne;

            if (thisMessage.scheduled!=null) {
                if (thatMessage.scheduled!=null) {
                    return thisMessage.scheduled.compareTo(thatMessage.scheduled);
                } else {
                    return 1;
                }
            } else if (thatMessage.scheduled!=null) {
                return -1;
            } else {
                return 0;
            }

        }
    });

    /**
     * Each call builds a new mail sender and starts another worker thread. Validation runs first,
     * so bad settings fail before any thread starts.
     */
    @PostConstruct
    public void initialize() {

        if (StringUtils.isBlank(smtpHost)){
            throw new RuntimeException("smtpHost is required");
        }

        if (fromAddress==null) {
            throw new RuntimeException("fromAddress is required");
        }

        if (tlsEnabled && sslEnabled) {
            throw new RuntimeException("Can't enable both TLS and SSL");
        }

        mailSender=new JavaMailSenderImpl();

        mailSender.setHost(smtpHost);

        if (smtpPort!=null)
            mailSender.setPort(smtpPort);

        mailSender.setUsername(smtpUser);

        if (StringUtils.isNotBlank(smtpPassword))
            mailSender.setPassword(smtpPassword);

        Properties javaMailProps = new Properties();

        // JavaMail's protocol trace stays off: it prints the login and message contents to
        // standard output.
        javaMailProps.put("mail.debug", "false");

        // SSL uses the smtps protocol. TLS uses STARTTLS on plain SMTP, and the two are mutually
        // exclusive by the check above.
        if (sslEnabled) {
            mailSender.setProtocol("smtps");
            javaMailProps.setProperty("mail.smtp.ssl.enable", "true");
        }

        if (tlsEnabled) {
            javaMailProps.setProperty("mail.smtp.starttls.enable","true");
        }

        if (javaMailProps.size()>0) {
            mailSender.setJavaMailProperties(javaMailProps);
        }

        senderAddress=null;

        try {
            senderAddress=new InternetAddress(fromAddress,fromName);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid SMTP sender: "+fromName+" <"+fromAddress+">");
        }
        
        replyToAddress=null;

        if(this.replyToEmail!=null) {
            try {
                replyToAddress = new InternetAddress(replyToEmail, replyToName);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid SMTP replyTo: "+replyToName+"<"+replyToEmail+">");
            }
        }

        queueLogger.info("Initializing mail queue...");

        // A daemon thread, so a pending queue does not keep the JVM alive.
        Thread t=new Thread(this,"PWW-Commons Email Queue");

        t.setDaemon(true);

        t.start();

    }

    @PreDestroy
    public void shutdown() {

        // The flag is set before notify, so the woken worker sees it and leaves its loop.
        shouldQuit=true;

        synchronized (mailQueue) {
            mailQueue.notify();
        }

    }

    protected InternetAddress senderAddress;
    private InternetAddress replyToAddress;

    /**
     * With suppression on, a message equal to one already queued is marked as a duplicate on its
     * own result and is not queued. Otherwise the message is added, and notify wakes the worker so
     * it rechecks the head, which may now be due sooner.
     */
    protected void queueMessage(ScheduledMessage message) {

        synchronized(mailQueue) {

            if (suppressDuplicates) {

                for (Object existing : mailQueue) {
                    if (existing.equals(message)) {

                        logger.info("Detected duplicate message "+message+", queue already contains "+existing);

                        EmailResult result=message.result;

                        result.setDuplicate(message.message);

                        return;

                    }
                }

                mailQueue.add(message);

                mailQueue.notify();

            } else {

                mailQueue.add(message);

                mailQueue.notify();

            }

        }

    }

    public void run() {

        // Long.MAX_VALUE means no delay is pending. Any other value is the number of milliseconds
        // until the head of the queue is due.
        long waitTime=Long.MAX_VALUE;

        while (!shouldQuit) {

            ScheduledMessage schedMessage=null;

            synchronized(mailQueue) {

                // Wait when the queue is empty, or when the head of the queue is scheduled
                // for later (waitTime then holds the time left until it is due). A shutdown that came
                // before the lock was taken is not waited for.
                if (!shouldQuit && (mailQueue.isEmpty() || waitTime!=Long.MAX_VALUE)) {

                    if (logger.isInfoEnabled()) {
                        if (mailQueue.isEmpty())
                            logger.info("Mail queue is empty, waiting...");
                        else
                            logger.info("Waiting " + waitTime + " millis for first item in mail queue");
                    }

                    try {
                        // Returns on notify from queueMessage or shutdown, or on timeout. waitTime
                        // is then reset so that the head is checked again rather than trusted.
                        mailQueue.wait(waitTime);
                    } catch (InterruptedException e) {
                        if (shouldQuit)
                            return;
                    }

                    waitTime=Long.MAX_VALUE;

                }

                if (!mailQueue.isEmpty()) {

                    logger.info("Mail queue is non-empty, size is " + mailQueue.size());

                    Date now=new Date();

                    // get() only peeks. The message is removed below once it is due.
                    schedMessage=(ScheduledMessage) mailQueue.get();

                    if (schedMessage.scheduled!=null && schedMessage.scheduled.after(now)) {

                        if (logger.isDebugEnabled())
                            logger.debug("First message in queue is scheduled for future date "+ DateFormatUtils.format(schedMessage.scheduled,"MM/dd/yyyy HH:mm:ss"));

                        // Example: head due at 12:00:05 and now is 12:00:02, so waitTime is 3000.
                        // continue releases the lock and the next pass waits up to 3000 ms.
                        waitTime=schedMessage.scheduled.getTime()-now.getTime();

                        continue;

                    } else {

                        schedMessage=(ScheduledMessage)mailQueue.remove();
                    }

                }

            }

            // Sending happens outside the lock, so callers can queue and cancel while SMTP is
            // busy.
            if (schedMessage!=null) {

                MimeMessage nextMessage=schedMessage.message;

                EmailResult result=schedMessage.getResult();

                if (result==null) {
                    // Throwing here ends run(), and with it the worker thread.
                    throw new RuntimeException("Message "+schedMessage+" has already been processed");
                }

                if (queueLogger.isInfoEnabled()) {

                    try {

                        queueLogger.info("Processing queued email: " + new ToStringBuilder(nextMessage)
                                .append("from", nextMessage.getFrom())
                                .append("to", nextMessage.getAllRecipients()[0].toString())
                                .append("subject", nextMessage.getSubject()));

                    } catch (MessagingException e) {

                        logger.error("Unhandled exception logging email: "+e.getMessage(),e);

                    }

                }

                boolean handled=false;

                try {

                    mailSender.send(nextMessage);

                    logger.debug("SUCCESS: " + schedMessage.message);

                    result.setSuccess(schedMessage.message);

                    handled=true;

                } catch (MailException e) {

                    logger.error("Unhandled exception sending email: "+e.getMessage(),e);

                    logger.debug("FAILURE: "+schedMessage.message);

                    result.setFailure(schedMessage.message,e);

                    handled=true;

                } finally {

                    // A non-MailException is recorded as an unknown failure and then propagates,
                    // which ends the worker thread.
                    if (!handled) {
                        logger.debug("UNKNOWN FAILURE: "+schedMessage.message);
                        result.setUnknownFailure(schedMessage.message);
                    }

                }

                logger.info(mailQueue.size()+" emails left in the queue");

            }
        }
    }

}
