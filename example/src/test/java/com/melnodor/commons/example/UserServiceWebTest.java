/*
 * Runs the user REST service end to end through MockMvc built on the web application context with
 * the Spring Security filter chain in front, so form login, role checks and the /api handlers all
 * take part. Before each test a fresh admin session is made by form login. The helpers build JSON
 * user input, post it, parse JSON replies into maps, poll GreenMail for the mails the service
 * sends, and read or age database columns through JdbcTemplate. The context, database and mail
 * server are shared by all tests of the class, so each test creates users under its own username.
 */
package com.melnodor.commons.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.icegreen.greenmail.spring.GreenMailBean;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.melnodor.commons.domain.User;
import com.melnodor.commons.security.user.UserServiceImpl;
import com.melnodor.commons.service.ServiceOperationResultFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang.time.DateUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The user REST service through the example's own web.xml wiring: its Spring XML, Spring Security
 * form login, the /api dispatcher and the GreenMail SMTP server.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
        // The parent context holds the application and security beans and the child holds the api
        // dispatcher's beans; the test instance is wired from the child, which also sees the
        // parent's beans.
        @ContextConfiguration({ "file:src/main/webapp/WEB-INF/applicationContext.xml", "file:src/main/webapp/WEB-INF/security.xml" }),
        @ContextConfiguration("file:src/main/webapp/WEB-INF/api-servlet.xml") })
public class UserServiceWebTest {

    private static final String JSON = "application/json";

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private FilterChainProxy springSecurityFilterChain;

    @Autowired
    private UserServiceImpl userService;

    @Autowired
    private GreenMailBean greenMail;

    @Autowired
    private DataSource dataSource;

    private MockMvc mvc;

    // Replaced before every test, so a test may use it freely.
    private MockHttpSession admin;

    @Before
    public void logInAdmin() throws Exception {
        // Without the security filter chain the login URL, sessions and role checks would not
        // exist in these requests.
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(springSecurityFilterChain).build();
        admin = login("admin", "admin");
    }

    private static MockHttpServletRequestBuilder api(MockHttpServletRequestBuilder request) {
        // Declares /api as the servlet path, so the handler mapping matches the rest of the URI,
        // e.g. /user/5 for /api/user/5; MockMvc requires the servlet path to be a prefix of the
        // request URI.
        return request.servletPath("/api");
    }

    private MockHttpSession login(String username, String password) throws Exception {
        MockHttpSession session = new MockHttpSession();
        // Posts the form login fields; on success Spring Security redirects to the configured
        // target URL.
        MvcResult result = mvc.perform(post("/j_spring_security_check").param("j_username", username)
                .param("j_password", password).session(session)).andReturn();
        // A failed login redirects elsewhere, so this assertion fails with the username as its
        // message.
        assertEquals(username, "/api/user/self", result.getResponse().getRedirectedUrl());
        // the login moved to a new session, against session fixation
        return (MockHttpSession) result.getRequest().getSession(false);
    }

    // A null session sends the request anonymously. The response body is always parsed as a JSON
    // object, so endpoints that answer with a JSON array or a non-JSON body must be read directly
    // instead.
    private Map<String, Object> call(MockHttpSession session, MockHttpServletRequestBuilder request, Object body) throws Exception {
        if (body != null) {
            request.contentType(org.springframework.http.MediaType.APPLICATION_JSON).content(new ObjectMapper().writeValueAsBytes(body));
        }
        MvcResult result = mvc.perform(api(session == null ? request : request.session(session))).andReturn();
        return new ObjectMapper().readValue(result.getResponse().getContentAsString(), Map.class);
    }

    // Builds the user input that the service accepts, e.g. ("fred", true, 2) gives email
    // fred@localhost, first name Fred, last name Tester and roles [2]. The username must be
    // non-empty for the capitalisation.
    private static Map<String, Object> userJson(String username, boolean enabled, Integer... roles) {
        Map<String, Object> input = new java.util.HashMap<String, Object>();
        input.put("username", username);
        input.put("email", username + "@localhost");
        input.put("firstName", username.substring(0, 1).toUpperCase() + username.substring(1));
        input.put("lastName", "Tester");
        input.put("enabled", enabled);
        input.put("roles", Arrays.asList(roles));
        return input;
    }

    private Long addUser(Map<String, Object> input) throws Exception {
        // Adding users needs the admin session; the reply carries the new id in "item" and the
        // whole reply is the failure message.
        Map<String, Object> result = call(admin, post("/api/user"), input);
        assertEquals(result.toString(), Boolean.TRUE, result.get("success"));
        return ((Number) result.get("item")).longValue();
    }

    /** The body of the newest mail to the address with the subject, waiting for the sender's queue. */
    private String mail(String address, String subject) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, because the mail may arrive after
        // the request has returned.
        for (int i = 0; i < 100; i++) {
            MimeMessage[] messages = greenMail.getReceivedMessages();
            // Scans backwards so the newest matching mail wins when one address received the same
            // subject twice; only the first recipient is compared.
            for (int m = messages.length - 1; m >= 0; m--) {
                if (((InternetAddress) messages[m].getAllRecipients()[0]).getAddress().equals(address)
                        && messages[m].getSubject().equals(subject)) {
                    return GreenMailUtil.getBody(messages[m]);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail '" + subject + "' to " + address);
    }

    private static String after(String text, String label) {
        // Takes the first whitespace-free word after the label, e.g. "Your temporary password is:
        // abc123\nBye" gives "abc123". If the label is absent, indexOf gives -1 and the substring
        // starts at the label's length minus one.
        String rest = text.substring(text.indexOf(label) + label.length()).trim();
        return rest.split("\\s")[0];
    }

    private JdbcTemplate jdbc() {
        return new JdbcTemplate(dataSource);
    }

    private static Collection<String> authorities(UserDetails user) {
        // A set, so the comparisons ignore authority order and duplicates.
        Collection<String> names = new HashSet<String>();
        for (GrantedAuthority authority : user.getAuthorities()) {
            names.add(authority.getAuthority());
        }
        return names;
    }

    @Test
    public void formLoginGivesAuthoritiesAndRecordsTheLogin() throws Exception {
        // The admin login made before this test must have stored a last login date.
        assertNotNull(jdbc().queryForObject("select last_login_date from users where username = 'admin'", Date.class));
        assertEquals(new HashSet<String>(Arrays.asList("ROLE_ADMIN")), authorities(userService.loadUserByUsername("admin")));

        // With permissions enabled, the admin's authorities become the permission names of its
        // role instead of the role code.
        jdbc().update("insert into permissions (id, name, role) values (100, 'USER_EDIT', 'ROLE_ADMIN')");
        userService.setPermissionsEnabled(true);
        try {
            assertEquals(new HashSet<String>(Arrays.asList("USER_EDIT")), authorities(userService.loadUserByUsername("admin")));
        } finally {
            // The service bean is shared with the other tests, so the switch and the inserted row
            // are undone even when the assertion fails.
            userService.setPermissionsEnabled(false);
            jdbc().update("delete from permissions where id = 100");
        }

        addUser(userJson("fred", true, 2));
        // A new user given role 2 also holds ROLE_CHANGE_PASSWORD.
        assertTrue(authorities(userService.loadUserByUsername("fred")).contains("ROLE_CHANGE_PASSWORD"));
        // Moving the last password change 31 days back makes the loaded user report expired
        // credentials.
        jdbc().update("update users set last_password_change_date = ? where username = 'fred'", DateUtils.addDays(new Date(), -31));
        assertFalse(userService.loadUserByUsername("fred").isCredentialsNonExpired());

        // Without a session; a wrong password redirects to a URL carrying login_error.
        MvcResult wrong = mvc.perform(post("/j_spring_security_check").param("j_username", "admin").param("j_password", "wrong")).andReturn();
        assertTrue(wrong.getResponse().getRedirectedUrl().contains("login_error"));
    }

    @Test
    public void addUserMailsTemporaryPasswordOrWelcome() throws Exception {
        // Without a password in the input, the service mails a temporary one, and that password
        // must work for login.
        Long id = addUser(userJson("gina", true, 2));
        String temporary = after(mail("gina@localhost", "Your account and temporary password"), "Your temporary password is:");
        login("gina", temporary);

        Map<String, Object> withPassword = userJson("hank", true, 2);
        withPassword.put("password", "hankpw");
        // Turned off so the supplied password is kept and a welcome mail is sent instead; restored
        // in finally because the bean is shared.
        userService.setForcePasswordReset(false);
        try {
            addUser(withPassword);
        } finally {
            userService.setForcePasswordReset(true);
        }
        assertTrue(mail("hank@localhost", "Your account has been created").contains("username hank"));
        login("hank", "hankpw");

        // Reuses gina with no roles and a malformed email, so the reply must carry a field error
        // for both username and email at once.
        Map<String, Object> duplicate = userJson("gina", true);
        duplicate.put("email", "not an address");
        Map<String, Object> refused = call(admin, post("/api/user"), duplicate);
        assertEquals(Boolean.FALSE, refused.get("success"));
        Map<String, String> errors = (Map<String, String>) refused.get("errors");
        assertEquals("Username gina is already in use", errors.get("username"));
        assertTrue(errors.containsKey("email"));
        assertTrue(id > 1);
    }

    @Test
    public void updateUserChangesFieldsRolesAndPassword() throws Exception {
        Long id = addUser(userJson("ivan", true, 2));
        // Roles change from [2] to [1, 2]; the id goes in the body as well as in the URL.
        Map<String, Object> input = userJson("ivan", true, 1, 2);
        input.put("userId", id);
        input.put("lastName", "Changed");
        input.put("password", "ivanpw");
        assertEquals(Boolean.TRUE, call(admin, put("/api/user/" + id), input).get("success"));

        Map<String, Object> user = call(admin, get("/api/user/" + id), null);
        assertEquals("Changed", user.get("lastName"));
        assertEquals(2, ((List) user.get("roles")).size());
        // Setting a password in an update mails the change notice, and the new password logs in.
        assertTrue(mail("ivan@localhost", "Your password was changed").contains("account ivan"));
        login("ivan", "ivanpw");
    }

    @Test
    public void readsUserInputSelfAndOptions() throws Exception {
        Long id = addUser(userJson("jane", true, 2));
        Map<String, Object> user = call(admin, get("/api/user/" + id), null);
        assertEquals("jane", user.get("username"));
        // The password and its history stay out of the JSON because their getters are marked to be
        // ignored.
        assertFalse(user.containsKey("password"));
        assertFalse(user.containsKey("passwordHistory"));
        Map<String, Object> input = call(admin, get("/api/user/" + id + "/input"), null);
        // The input view gives role ids rather than role objects, and no password.
        assertEquals(Arrays.asList(2), input.get("roles"));
        assertEquals(null, input.get("password"));
        assertEquals("admin", call(admin, get("/api/user/self"), null).get("username"));

        for (String path : new String[] { "/api/user/options", "/api/user/" + id + "/options", "/api/user/search/options" }) {
            // Each options endpoint offers the same two roles.
            assertEquals(path, 2, ((List) call(admin, get(path), null).get("roles")).size());
        }
        for (String path : new String[] { "/api/user/options/colors", "/api/user/search/options/colors" }) {
            // These answer with a JSON array, which call() cannot parse as a map, so the raw body
            // is compared.
            MvcResult result = mvc.perform(api(get(path)).session(admin)).andReturn();
            assertEquals(path, "[]", result.getResponse().getContentAsString());
        }
    }

    @Test
    public void searchPagesSortsAndFilters() throws Exception {
        addUser(userJson("kate", true, 2));
        addUser(userJson("kurt", false, 1, 2));
        // Limit 1 returns one item while the total still counts both k users; the descending
        // username sort puts kurt before kate.
        Map<String, Object> page = call(admin, search("0", "1", "username", "MatchesStart", "k"), null);
        assertEquals(2, page.get("totalItemCount"));
        assertEquals("kurt", ((Map) ((List) page.get("items")).get(0)).get("username"));
        // the second page, though both fit the limit
        List items = (List) call(admin, search("1", "10", "username", "MatchesStart", "k"), null).get("items");
        assertEquals(Arrays.asList("kate"), Arrays.asList(((Map) items.get(0)).get("username")));
        assertEquals(1, items.size());
    }

    private static MockHttpServletRequestBuilder search(String start, String limit, String... filter) {
        // The sort is fixed to username descending. Filters come as triples of property, operator
        // and value, e.g. six strings give filter[0] and filter[1]; a count that is not a multiple
        // of three overruns the array.
        MockHttpServletRequestBuilder request = get("/api/user").param("start", start).param("limit", limit)
                .param("sortText", "[{\"property\":\"username\",\"direction\":\"DESC\"}]");
        for (int i = 0; i < filter.length; i += 3) {
            request.param("filter[" + i / 3 + "].property", filter[i]).param("filter[" + i / 3 + "].operator", filter[i + 1])
                    .param("filter[" + i / 3 + "].value", filter[i + 2]);
        }
        return request;
    }

    @Test
    public void searchFiltersBoundAsTextTakeThePropertyType() throws Exception {
        addUser(userJson("rita", true, 2));
        addUser(userJson("rick", false, 1, 2));
        // The values arrive as text yet must match a boolean column and the ids of the joined
        // roles; each filter leaves only rick among the ri users.
        for (String[] filter : new String[][] { { "enabled", "EqualTo", "false" }, { "roles.id", "IsIn", "1" } }) {
            Map<String, Object> page = call(admin, search("0", "10", "username", "MatchesStart", "ri", filter[0], filter[1], filter[2]), null);
            assertEquals(page.toString(), 1, page.get("totalItemCount"));
            assertEquals("rick", ((Map) ((List) page.get("items")).get(0)).get("username"));
        }
    }

    @Test
    public void passwordResetAndChange() throws Exception {
        addUser(userJson("lena", true, 2));
        // Reset and change by token work without a session; the mailed token must equal the stored
        // one.
        assertEquals(Boolean.TRUE, call(null, post("/api/user/password/reset").param("username", "lena"), null).get("success"));
        String token = after(mail("lena@localhost", "Password reset"), "Your password reset token is:");
        assertEquals(token, jdbc().queryForObject("select password_reset_token from users where username = 'lena'", String.class));

        Map<String, Object> change = new java.util.HashMap<String, Object>();
        change.put("passwordResetToken", token);
        change.put("newPassword", "lenapw");
        assertEquals(Boolean.TRUE, call(null, post("/api/user/password/change"), change).get("success"));
        mail("lena@localhost", "Your password was changed");

        // A logged-in user changes the password without a token; with loginOnSuccess the session
        // still serves /self afterwards, and the newer password logs in.
        MockHttpSession lena = login("lena", "lenapw");
        change.clear();
        change.put("newPassword", "lenapw2");
        change.put("loginOnSuccess", true);
        assertEquals(Boolean.TRUE, call(lena, post("/api/user/password/change"), change).get("success"));
        assertEquals("lena", call(lena, get("/api/user/self"), null).get("username"));
        login("lena", "lenapw2");
    }

    @Test
    public void errorPathsOfTheService() throws Exception {
        assertEquals("No account found with username nobody",
                call(null, post("/api/user/password/reset").param("username", "nobody"), null).get("message"));
        Map<String, Object> change = new java.util.HashMap<String, Object>();
        change.put("passwordResetToken", "unknown-token");
        change.put("newPassword", "x");
        assertEquals("Invalid password reset token", call(null, post("/api/user/password/change"), change).get("message"));

        addUser(userJson("mike", true, 2));
        call(null, post("/api/user/password/reset").param("username", "mike"), null);
        // A reset date eleven days old makes the token count as expired.
        jdbc().update("update users set password_reset_date = ? where username = 'mike'", DateUtils.addDays(new Date(), -11));
        change.put("passwordResetToken", jdbc().queryForObject("select password_reset_token from users where username = 'mike'", String.class));
        assertEquals("Password reset token expired", call(null, post("/api/user/password/change"), change).get("message"));

        // Sets a known password directly, skipping mail, so mike can log in and reuse it below.
        userService.changeUserPassword("mike", "mikepw");
        MockHttpSession mike = login("mike", "mikepw");
        assertEquals("mike", call(mike, get("/api/user/self"), null).get("username"));
        change.remove("passwordResetToken");
        change.put("newPassword", "mikepw");
        // Repeating the current password is refused; a user without ROLE_ADMIN can neither list
        // nor add users.
        assertEquals("You have re-used a recent password.", call(mike, post("/api/user/password/change"), change).get("message"));
        assertEquals("One of the roles [ROLE_ADMIN] is required", call(mike, get("/api/user"), null).get("message"));
        assertEquals("One of the roles [ROLE_ADMIN] is required", call(mike, post("/api/user"), userJson("nora", true)).get("message"));

        // The reset itself is accepted for a disabled user; only the change is refused.
        addUser(userJson("olga", false, 2));
        call(null, post("/api/user/password/reset").param("username", "olga"), null);
        change.put("passwordResetToken", jdbc().queryForObject("select password_reset_token from users where username = 'olga'", String.class));
        assertEquals("Can't change password for a disabled user", call(null, post("/api/user/password/change"), change).get("message"));
    }

    @Test
    public void securityFiltersAnswerForTheService() throws Exception {
        // Anonymous API calls get 401 with a JSON failure body rather than a redirect to the login
        // page.
        MvcResult anonymous = mvc.perform(api(get("/api/user/1"))).andReturn();
        assertEquals(401, anonymous.getResponse().getStatus());
        assertTrue(anonymous.getResponse().getContentAsString().contains("\"success\":false"));

        addUser(userJson("paul", true, 2));
        String temporary = after(mail("paul@localhost", "Your account and temporary password"), "Your temporary password is:");
        // A user still on a temporary password is redirected to the password change page on any
        // API call.
        MvcResult redirected = mvc.perform(api(get("/api/user/self")).session(login("paul", temporary))).andReturn();
        assertEquals("/changePassword.html", redirected.getResponse().getRedirectedUrl());

        ServiceOperationResultFilter filter = new ServiceOperationResultFilter();
        filter.init(new MockFilterConfig(context.getServletContext()));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Runs the result filter alone around a servlet that fails, to check how the error reaches
        // the client.
        filter.doFilter(new MockHttpServletRequest("GET", "/api/user"), response, new MockFilterChain(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
                throw new ServletException("Handler processing failed", new IllegalStateException("Datenbank au\u00dfer Betrieb"));
            }
        }));
        assertEquals("application/json;charset=UTF-8", response.getContentType());
        // The cause's message becomes the JSON message; its non-ASCII character makes the byte
        // length differ from the character length, so the content length check catches a header
        // counted in characters.
        assertTrue(response.getContentAsString(), response.getContentAsString().contains("\"message\":\"Datenbank au\u00dfer Betrieb\""));
        assertEquals(response.getContentAsByteArray().length, response.getContentLength());
    }

    @Test
    public void plainCalls() throws Exception {
        // Role 2 carries the code ROLE_USER, and a directly set password logs in.
        addUser(userJson("quinn", true, 2));
        userService.changeUserPassword("quinn", "quinnpw");
        login("quinn", "quinnpw");
        User user = userService.getUserByLogin("quinn");
        assertEquals("ROLE_USER", user.getRoles().get(0).getCode());
    }
}
