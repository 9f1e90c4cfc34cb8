/*
 * Runs LdapEnabledUserServiceImpl from the Spring test context against an in-memory UnboundID
 * directory that is started once for the class on localhost port 10389 and filled from
 * /ldap/directory.ldif. Each test runs in a transaction, so local users and roles made by
 * localUser are rolled back after it. The tests cover directory search, reading an entry into
 * UserInput, bind login mapped onto a local User, and password hashing.
 */
package com.melnodor.commons.security.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnodor.commons.dao.IEntityManager;
import com.melnodor.commons.data.LabelValuePair;
import com.melnodor.commons.domain.Role;
import com.melnodor.commons.domain.User;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.support.BaseLdapPathContextSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The LDAP user service against an in-memory directory server on localhost.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
@Transactional
public class LdapEnabledUserServiceTest {

    private static InMemoryDirectoryServer directory;

    @Autowired
    private LdapEnabledUserServiceImpl userService;

    @Autowired
    private IEntityManager entityManager;

    @Autowired
    private BaseLdapPathContextSource contextSource;

    @BeforeClass
    public static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The autowired context source has to reach this listener for the directory tests to pass.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("localhost"), 10389, null));
        directory = new InMemoryDirectoryServer(config);
        // true clears any existing entries before import; getFile needs the LDIF to be a plain
        // file, not an entry inside a jar.
        directory.importFromLDIF(true, LdapEnabledUserServiceTest.class.getResource("/ldap/directory.ldif").getFile());
        directory.startListening();
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
    }

    /**
     * The role code is ROLE_ plus the uppercased username, so jdoe gets ROLE_JDOE, the authority
     * checked after login; the role is inserted before the user that refers to it.
     */
    private User localUser(String username) {
        Role role = new Role();
        role.setCode("ROLE_" + username.toUpperCase());
        entityManager.insert(role);
        User user = new User();
        user.setUsername(username);
        user.setEnabled(true);
        user.setLastPasswordChangeDate(new java.util.Date());
        user.getRoles().add(role);
        entityManager.insert(user);
        return user;
    }

    /**
     * Keeps only the value side of each pair; the tests expect those values to be usernames.
     */
    private static List<String> values(List<LabelValuePair<String>> pairs) {
        List<String> values = new ArrayList<String>();
        for (LabelValuePair<String> pair : pairs) {
            values.add(pair.getValue());
        }
        return values;
    }

    @Test
    public void searchesDirectoryGroupMembers() {
        localUser("bwayne");
        // An empty query with false returns all three directory users; with true, bwayne, whom
        // localUser has just created locally, is left out.
        assertEquals(Arrays.asList("asmith", "bwayne", "jdoe"), values(userService.searchDirectoryUsers("", false)));
        assertEquals(Arrays.asList("asmith", "jdoe"), values(userService.searchDirectoryUsers("", true)));
        assertEquals(Arrays.asList("asmith"), values(userService.searchDirectoryUsers("smi", false)));
    }

    @Test
    public void readsUserInputFromDirectory() {
        UserInput john = userService.getUserInputFromDirectory("jdoe");
        assertEquals("jdoe", john.getUsername());
        assertEquals("John", john.getFirstName());
        assertEquals("Doe", john.getLastName());
        assertEquals("jdoe@example.com", john.getEmail());
        assertEquals(Boolean.TRUE, john.getEnabled());
        // A name with a wildcard that matches no entry yields null, not an exception.
        assertNull(userService.getUserInputFromDirectory("nobody*"));
    }

    @Test
    public void directoryLoginMapsOntoLocalUser() {
        localUser("jdoe");
        BindAuthenticator authenticator = new BindAuthenticator(contextSource);
        // Users bind as uid={0},ou=people relative to the context source base, so jdoe with
        // password secret must exist in the LDIF.
        authenticator.setUserDnPatterns(new String[] { "uid={0},ou=people" });
        LdapAuthenticationProvider provider = new LdapAuthenticationProvider(authenticator);
        // After the bind succeeds, the provider hands the directory entry to the user service,
        // which returns the local User with its roles as the principal.
        provider.setUserDetailsContextMapper(userService);

        User user = (User) provider.authenticate(new UsernamePasswordAuthenticationToken("jdoe", "secret")).getPrincipal();
        assertEquals("jdoe", user.getUsername());
        assertEquals("ROLE_JDOE", user.getAuthorities().iterator().next().getAuthority());
    }

    @Test
    public void passwordOperationsHaveAGenerator() {
        localUser("asmith");
        userService.changeUserPassword("asmith", "secret");
        // The stored password is compared with a fresh generator's hash of the same input, so the
        // hash must come out the same each time for this to hold.
        assertEquals(new DefaultPasswordGenerator().getPasswordHash("secret"), userService.getUserByLogin("asmith").getPassword());
    }
}
