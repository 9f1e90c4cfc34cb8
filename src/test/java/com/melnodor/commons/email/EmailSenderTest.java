/*
 * Drives EmailSender end to end against a GreenMail SMTP server that the JUnit rule runs for each
 * test, using real Velocity and bean template providers. The sender helper builds a configured
 * sender and records it so that stopSenders shuts each one down. Each test sets options before
 * calling initialize. Sending is asynchronous, so the tests first wait on the EmailResult and then
 * on the server for a message count before reading any mail. The later tests exercise the template
 * providers alone, the older email template classes, and the wake-up of several threads waiting on
 * one EmailResult.
 */
package com.melnodor.commons.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.melnodor.commons.domain.Role;
import com.melnodor.commons.domain.User;
import com.melnodor.commons.email.template.SimpleEmailTemplate;
import com.melnodor.commons.template.ITemplateProvider;
import com.melnodor.commons.template.LocaleBasedVelocityTemplateProvider;
import com.melnodor.commons.template.RoleBasedVelocityTemplateProvider;
import com.melnodor.commons.template.SimpleBeanBasedTemplateProvider;
import com.melnodor.commons.template.SimpleTemplate;
import com.melnodor.commons.template.VelocityTemplateProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * EmailSender with real template providers and the tests' own templates, sending to a GreenMail
 * SMTP server on localhost.
 */
public class EmailSenderTest {

    /**
     * The rule starts the server before each test and stops it after, so received messages never
     * carry over between tests.
     */
    @Rule
    public final GreenMailRule mailServer = new GreenMailRule(ServerSetupTest.SMTP);

    private final List<EmailSender> senders = new ArrayList<EmailSender>();

    /**
     * Shuts down every sender the test made, including those of a test that failed partway.
     */
    @After
    public void stopSenders() {
        for (EmailSender sender : senders) {
            sender.shutdown();
        }
    }

    /**
     * Points the sender at the local server port and sets the from and reply-to values that the
     * first test asserts on received mail.
     */
    private EmailSender sender(ITemplateProvider templateProvider) {
        EmailSender sender = new EmailSender();
        sender.setTemplateProvider(templateProvider);
        sender.setSmtpHost("localhost");
        sender.setSmtpPort(ServerSetupTest.SMTP.getPort());
        sender.setFromAddress("library@example.com");
        sender.setFromName("The Library");
        sender.setReplyToEmail("desk@example.com");
        senders.add(sender);
        return sender;
    }

    /**
     * Configures any Velocity provider subclass the same way and returns it with its own type, so
     * the locale- and role-based providers can use their extra methods. The globals site and since
     * reach every template, and initialize runs only after the directory and globals are set.
     */
    private static <T extends VelocityTemplateProvider> T velocity(T provider) throws Exception {
        provider.setTemplateDirectory("/templates");
        Map<String, Object> globals = new HashMap<String, Object>();
        globals.put("site", "the reading room");
        globals.put("since", new Date(1262347200000L));
        provider.setGlobalVariables(globals);
        provider.initialize();
        return provider;
    }

    /**
     * The username is the lowercased first name, which the report subject assertion relies on.
     * Each role code becomes a new, unsaved Role.
     */
    private static User user(String first, String last, String email, String... roleCodes) {
        User user = new User();
        user.setUsername(first.toLowerCase());
        user.setFirstName(first);
        user.setLastName(last);
        user.setEmail(email);
        for (String code : roleCodes) {
            Role role = new Role();
            role.setCode(code);
            user.getRoles().add(role);
        }
        return user;
    }

    /**
     * Waits up to ten seconds for at least count messages, failing the test on timeout, then
     * returns every message received so far.
     */
    private MimeMessage[] waitForMail(int count) {
        assertTrue(mailServer.waitForIncomingEmail(10000, count));
        return mailServer.getReceivedMessages();
    }

    @Test
    public void sendsRenderedTemplateToEachUser() throws Exception {
        EmailSender sender = sender(velocity(new VelocityTemplateProvider()));
        sender.setCcAddresses("archive@example.com");
        // Users holding this role get no mail, so of the two users only one success is expected.
        sender.setSuppressEmailForUserRoles("ROLE_SILENT");
        sender.initialize();

        // Captures System.out during sending to check that no SMTP protocol trace is printed;
        // finally restores it even when an assertion fails.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            EmailResult result = sender.sendUserEmail("welcome", null,
                    Arrays.asList(user("Ann", "Lee", "ann@example.com"), user("Sid", "Quiet", "sid@example.com", "ROLE_SILENT")));
            result.waitFor(10000);
            assertEquals(1, result.getSuccesses().size());
        } finally {
            System.setOut(console);
        }
        assertFalse(printed.toString(), printed.toString().contains("MAIL FROM")); // no protocol trace

        // GreenMail keeps one copy per recipient, so the one user plus the cc address gives two
        // messages.
        MimeMessage[] received = waitForMail(2); // Ann and the archive copy
        MimeMessage message = received[0];
        assertEquals("Welcome Ann", message.getSubject());
        // The expected text depends on the welcome template and on both globals set in velocity.
        assertEquals("Hello Ann Lee, welcome to the reading room in 2010.", GreenMailUtil.getBody(message).trim());
        assertTrue(message.getContentType().startsWith("text/plain"));
        assertEquals("The Library <library@example.com>", message.getFrom()[0].toString());
        assertEquals("desk@example.com", ((InternetAddress) message.getReplyTo()[0]).getAddress());
        assertEquals("Ann Lee <ann@example.com>", message.getRecipients(Message.RecipientType.TO)[0].toString());
    }

    @Test
    public void sendsHtmlWithAttachmentsToAddresses() throws Exception {
        EmailSender sender = sender(velocity(new VelocityTemplateProvider()));
        sender.initialize();
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("user", user("Ann", "Lee", "ann@example.com"));
        // The bytes are UTF-8 text, and the second part of the message must give back the same
        // text.
        List<EmailAttachment> attachments = Arrays.asList(new EmailAttachment("notes.txt", "chapter one".getBytes("UTF-8")));

        // Four sends in all: two addresses in one call here, then the single-address and list
        // overloads. Each waitFor lets its sends finish before the server is polled.
        EmailResult result = sender.sendEmail("report", args, attachments,
                Arrays.asList(new InternetAddress("a@example.com"), new InternetAddress("b@example.com")));
        result.waitFor(10000);
        assertEquals(2, result.getSuccesses().size());
        sender.sendEmail("report", args, "c@example.com").waitFor(10000);
        sender.sendEmail("report", args, Collections.singletonList("d@example.com")).waitFor(10000);

        MimeMessage[] received = waitForMail(4);
        assertEquals("Report for ann", received[0].getSubject());
        // With an attachment the message is multipart: part 0 is the rendered body, which names
        // the file, and part 1 is the file itself.
        MimeMultipart parts = (MimeMultipart) received[1].getContent();
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("notes.txt"));
        assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
        assertEquals("chapter one", GreenMailUtil.getBody(parts.getBodyPart(1)));
        assertTrue(received[3].getContentType().startsWith("text/html"));
    }

    @Test
    public void queuedMailCanBeCancelledAndDuplicatesAreDropped() throws Exception {
        EmailSender sender = sender(velocity(new VelocityTemplateProvider()));
        // The delay keeps messages queued long enough for the repeat and the cancel below to find
        // them. With suppressDuplicates on, a new message equal to a queued one counts as a
        // duplicate.
        sender.setEmailSendDelay(1500);
        sender.setSuppressDuplicates(true);
        sender.initialize();
        User ann = user("Ann", "Lee", "ann@example.com");
        User bob = user("Bob", "Ray", "bob@example.com");
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("batch", 1);

        // Each call gets its own copy of args, and ScheduledMessage compares args by value, so the
        // repeat for the first user equals the queued message.
        EmailResult first = sender.sendUserEmail("welcome", new HashMap<String, Object>(args), ann, bob);
        EmailResult repeat = sender.sendUserEmail("welcome", new HashMap<String, Object>(args), ann);
        // Finds the second user's queued message through ScheduledMessage.matches: the recipient
        // and template must be equal, and each given argument must be present with an equal value.
        sender.cancelUserEmail(bob, "welcome", Collections.<String, Object>singletonMap("batch", 1));
        repeat.waitFor(10000);
        assertEquals(1, repeat.getDuplicates().size());
        // The first result still holds the first user's message, waiting out the delay.
        assertTrue(first.hasAnyPending());

        MimeMessage[] received = waitForMail(1);
        // Half a second more after the expected message confirms that the cancelled one never
        // follows.
        Thread.sleep(500);
        assertEquals(1, mailServer.getReceivedMessages().length);
        assertEquals("ann@example.com", ((InternetAddress) received[0].getAllRecipients()[0]).getAddress());
    }

    @Test
    public void testModeSendsEverythingToTheTestAddress() throws Exception {
        EmailSender sender = sender(velocity(new VelocityTemplateProvider()));
        sender.setTestMode(true);
        sender.setTestAddress("qa@example.com");
        sender.initialize();
        sender.sendUserEmail("welcome", null, user("Ann", "Lee", "ann@example.com")).waitFor(10000);
        assertEquals("qa@example.com", waitForMail(1)[0].getAllRecipients()[0].toString());
    }

    @Test
    public void badAddressIsReportedAsFailure() throws Exception {
        EmailSender sender = sender(velocity(new VelocityTemplateProvider()));
        sender.initialize();
        // An invalid address ends up as a failure with a cause on the result, not as an exception
        // from sendUserEmail.
        EmailResult result = sender.sendUserEmail("welcome", null, user("Ann", "Lee", "ann at example dot com"));
        result.waitFor(10000);
        assertEquals(1, result.getFailures().size());
        assertTrue(result.getFailureCause(result.getFailures().get(0)) != null);
    }

    @Test
    public void simpleBeanTemplatesFillNestedPlaceholders() throws Exception {
        // Braced placeholders take dotted bean paths. The user placeholders are filled although
        // args holds only code, so sendUserEmail supplies the recipient under user.
        SimpleTemplate greeting = new SimpleTemplate("Hi {user.firstName}", "Dear {user.firstName} {user.lastName}, your code is {code}.");
        greeting.setBeanName("greeting");
        SimpleBeanBasedTemplateProvider provider = new SimpleBeanBasedTemplateProvider();
        provider.setTemplates(Arrays.asList(greeting));
        EmailSender sender = sender(provider);
        sender.initialize();
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("code", "X1");
        sender.sendUserEmail("greeting", args, user("Ann", "Lee", "ann@example.com")).waitFor(10000);

        MimeMessage message = waitForMail(1)[0];
        assertEquals("Hi Ann", message.getSubject());
        assertEquals("Dear Ann Lee, your code is X1.", GreenMailUtil.getBody(message).trim());

        // each caller fills a template of its own
        com.melnodor.commons.template.ITemplate first = provider.getTemplate("greeting");
        first.setParamValues(Collections.<String, Object>singletonMap("code", "A"));
        provider.getTemplate("greeting").setParamValues(Collections.<String, Object>singletonMap("code", "B"));
        // Had the provider shared one instance, the second fill would have replaced A with B.
        assertTrue(first.getBody().endsWith("your code is A."));
    }

    @Test
    public void providersChooseTemplatesByLocaleAndRole() throws Exception {
        Map<String, Object> args = new HashMap<String, Object>();
        User french = user("Amelie", "Roy", "amelie@example.com", "ROLE_ADMIN");
        // fr_CA should pick the French welcome title; for de_DE the default English title is
        // expected.
        french.setLocale("fr_CA");
        args.put("user", french);
        LocaleBasedVelocityTemplateProvider byLocale = velocity(new LocaleBasedVelocityTemplateProvider());
        assertEquals("Bienvenue Amelie", render(byLocale, "welcome", french, args));
        User plain = user("Ann", "Lee", "ann@example.com");
        plain.setLocale("de_DE");
        assertEquals("Welcome Ann", render(byLocale, "welcome", plain, Collections.<String, Object>singletonMap("user", plain)));

        // The admin variant is expected for a user holding ROLE_ADMIN and the plain one otherwise.
        // An unknown name must fail with a message that contains it.
        RoleBasedVelocityTemplateProvider byRole = velocity(new RoleBasedVelocityTemplateProvider());
        assertEquals("Welcome administrator Amelie", render(byRole, "welcome", french, args));
        assertEquals("Welcome Ann", render(byRole, "welcome", plain, Collections.<String, Object>singletonMap("user", plain)));
        try {
            byRole.getTemplateForUser("missing", plain);
            // AssertionError is an Error, not a RuntimeException, so the catch below cannot
            // swallow it and the test fails.
            throw new AssertionError("a template that does not exist");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("missing"));
        }
    }

    /**
     * Asks the provider for this user's template, fills it with args and returns only the title.
     */
    private static String render(ITemplateProvider provider, String name, User user, Map<String, Object> args) {
        com.melnodor.commons.template.ITemplate template = provider.getTemplateForUser(name, user);
        template.setParamValues(args);
        return template.getTitle();
    }

    @Test
    public void olderEmailTemplates() throws Exception {
        // Older email.template classes: the Velocity provider picks subject and body by Locale,
        // and SimpleEmailTemplate fills braced placeholders and reports html for these html
        // bodies.
        com.melnodor.commons.email.template.VelocityTemplateProvider provider = new com.melnodor.commons.email.template.VelocityTemplateProvider();
        provider.setTemplateDirectory("/templates/email");
        provider.initialize();
        com.melnodor.commons.email.template.IEmailTemplate notice = provider.getTemplate("notice", Locale.FRANCE);
        notice.setParamValues(Collections.<String, Object>singletonMap("name", "Ann"));
        assertEquals("Ancien style", notice.getSubject());
        assertEquals("Bonjour Ann.", notice.getBody().trim());
        notice = provider.getTemplate("notice", Locale.US);
        notice.setParamValues(Collections.<String, Object>singletonMap("name", "Ann"));
        assertEquals("Old style", notice.getSubject());

        SimpleEmailTemplate simple = new SimpleEmailTemplate();
        simple.setSubjectFormat("Hi {user.firstName}");
        simple.setBodyFormat("<html><body>Dear {user.lastName}</body></html>");
        simple.setBeanName("hello");
        com.melnodor.commons.email.template.SimpleBeanBasedTemplateProvider beans = new com.melnodor.commons.email.template.SimpleBeanBasedTemplateProvider();
        beans.setTemplates(Arrays.asList(simple));
        com.melnodor.commons.email.template.IEmailTemplate hello = beans.getTemplate("hello", Locale.US);
        hello.setParamValues(Collections.<String, Object>singletonMap("user", user("Ann", "Lee", "ann@example.com")));
        assertEquals("Hi Ann", hello.getSubject());
        assertEquals("<html><body>Dear Lee</body></html>", hello.getBody());
        assertTrue(hello.isHtml());
        assertTrue(new SimpleEmailTemplate("Paid", "<html><body>Paid {amount} by {name}</body></html>").isHtml());

        // Setters called after the two-argument constructor replace both formats, so the output
        // comes from the amount formats.
        SimpleEmailTemplate reset = new SimpleEmailTemplate("Hi {name}", "Dear {name}");
        reset.setSubjectFormat("Paid {amount}");
        reset.setBodyFormat("Paid {amount} by {name}");
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("name", "Ann");
        args.put("amount", "5");
        reset.setParamValues(args);
        assertEquals("Paid 5", reset.getSubject());
        assertEquals("Paid 5 by Ann", reset.getBody());
    }

    @Test
    public void olderBeanTemplatesByLocale() {
        SimpleEmailTemplate english = new SimpleEmailTemplate("Ticket", "Your ticket");
        english.setName("ticket");
        SimpleEmailTemplate french = new SimpleEmailTemplate("Billet", "Votre billet");
        french.setName("ticket");
        french.setLocaleName("fr_CA");
        com.melnodor.commons.email.template.SimpleBeanBasedTemplateProvider beans = new com.melnodor.commons.email.template.SimpleBeanBasedTemplateProvider();
        // The JVM default locale is changed below and restored in finally so that other tests keep
        // theirs.
        Locale defaultLocale = Locale.getDefault();
        try {
            // Both list orders are tried, with one default locale at registration and another at
            // lookup, so the answer may depend on neither.
            for (List<SimpleEmailTemplate> templates : Arrays.asList(Arrays.asList(english, french), Arrays.asList(french, english))) {
                Locale.setDefault(Locale.GERMANY);
                beans.setTemplates(templates);
                Locale.setDefault(Locale.US); // the server's locale is no part of the key
                assertEquals("Billet", beans.getTemplate("ticket", Locale.CANADA_FRENCH).getSubject());
                assertEquals("Ticket", beans.getTemplate("ticket", Locale.US).getSubject());
            }
        } finally {
            Locale.setDefault(defaultLocale);
        }
    }

    @Test
    public void everyWaiterIsWokenWhenTheLastMessageIsResolved() throws Exception {
        // An EmailResult with one pending message and no sender, so that waiting is tested alone.
        final EmailResult result = new EmailResult();
        MimeMessage message = new MimeMessage((javax.mail.Session) null);
        result.addPending(message);
        List<Thread> waiters = new ArrayList<Thread>();
        for (int i = 0; i < 2; i++) {
            // Each thread calls the no-argument waitFor. The loop below holds off until both
            // threads are in TIMED_WAITING, so both are blocked before the message is resolved.
            Thread waiter = new Thread(result::waitFor);
            waiter.start();
            waiters.add(waiter);
        }
        for (Thread waiter : waiters) {
            while (waiter.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
        }
        // Resolving the last pending message must wake both threads; if only one were woken, the
        // other would still be alive after the join timeout.
        result.setSuccess(message);
        for (Thread waiter : waiters) {
            waiter.join(5000);
            assertFalse(waiter.isAlive());
        }
    }
}
