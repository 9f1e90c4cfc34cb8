/*
 * Exercises the test-support listeners from start to finish. A Spring JUnit runner loads
 * test-context.xml and injects the security provider and data source, then the registered
 * listeners apply Liquibase change sets and log users in before each test, following the class and
 * method annotations. Tests run in name order, so olderListenerLogsIn comes before
 * olderListenerRestoresTheClassUser, which checks that the class login is back. A static
 * JdbcTemplate lets the @AfterClass check query the database after every method has run. Two
 * nested classes are run through JUnitCore to check method-only change sets and a change set with
 * no rollback.
 */
package com.melnodor.commons.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.commons.domain.User;
import com.melnodor.commons.security.ISecurityProvider;
import com.melnodor.commons.test.liquibase.ChangeSets;
import com.melnodor.commons.test.liquibase.LiquibaseTestExecutionListener;
import com.melnodor.commons.test.security.Authentication;
import com.melnodor.commons.test.security.AuthenticationTestExecutionListener;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.support.DependencyInjectionTestExecutionListener;

/**
 * The test-support listeners as a test class registers them: Liquibase change sets for the class
 * and for one method, then logins through the context's Spring Security provider.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
@TestExecutionListeners({ DependencyInjectionTestExecutionListener.class, LiquibaseTestExecutionListener.class,
        AuthenticationTestExecutionListener.class, com.melnodor.commons.security.AuthenticationTestExecutionListener.class })
@ChangeSets("changelog/listener-users.xml")
@Authentication(login = "listener", password = "listenerpw")
@com.melnodor.commons.security.Authentication(login = "listener", password = "listenerpw")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // a method's login gives way to the class login after it
public class TestSupportListenersTest {

    // Static because the @AfterClass method is static and cannot reach the injected data source;
    // it keeps the template built before the last test.
    private static JdbcTemplate jdbc;

    @Autowired
    private ISecurityProvider securityProvider;

    @Autowired
    private DataSource dataSource;

    @Before
    public void keepDatabase() {
        // Rebuilt before every test from the injected data source, so the static field always
        // holds a template for the current context.
        jdbc = new JdbcTemplate(dataSource);
    }

    @AfterClass
    public static void methodChangeSetsWereRolledBack() {
        // Clears the login the listeners left on this thread, so it does not carry over into
        // classes run later on the same thread.
        SecurityContextHolder.clearContext();
        // By now the method-level visitor change set must have been rolled back, while the
        // class-level 'listener' row is still present.
        assertEquals(0, jdbc.queryForInt("select count(*) from users where username = 'visitor'"));
        assertEquals(1, jdbc.queryForInt("select count(*) from users where username = 'listener'"));
    }

    private String principal() {
        // Casts the provider's principal to the library's User; any other principal type makes
        // this throw ClassCastException.
        return ((User) securityProvider.getPrincipal()).getUsername();
    }

    @Test
    public void classChangeSetsAndLogin() {
        assertEquals("listener", principal());
        assertEquals(1, securityProvider.getRoles().size());
        assertTrue(securityProvider.hasRole("ROLE_LISTENER"));
        // Exactly one databasechangelog row tagged 'rollback.' plus this class's fully qualified
        // name shows the class change sets were tagged once for rollback.
        assertEquals(1, jdbc.queryForInt("select count(*) from databasechangelog where tag = 'rollback." + getClass().getName() + "'"));
    }

    @Test
    @ChangeSets("changelog/visitor.xml")
    @Authentication(login = "visitor", password = "visitorpw")
    public void methodChangeSetsAndLogin() {
        // The method's own change set and login replace the class ones for this test only.
        assertEquals("visitor", principal());
    }

    // Declares a class change set plus a method change set whose changelog lacks a rollback;
    // rollbackMissingFromMethodChangeSetIsExplained runs it and expects it to fail.
    @RunWith(SpringJUnit4ClassRunner.class)
    @ContextConfiguration("classpath:test-context.xml")
    @TestExecutionListeners(LiquibaseTestExecutionListener.class)
    @ChangeSets("changelog/listener-users.xml")
    public static class MethodChangeSetWithoutRollback {
        @Test
        @ChangeSets("changelog/no-rollback.xml")
        public void changesNothing() {
        }
    }

    // Only a method change set and only the Liquibase listener, with no class change sets to tag.
    @RunWith(SpringJUnit4ClassRunner.class)
    @ContextConfiguration("classpath:test-context.xml")
    @TestExecutionListeners(LiquibaseTestExecutionListener.class)
    public static class MethodChangeSetOnly {
        @Test
        @ChangeSets("changelog/visitor.xml")
        public void addsVisitor() {
        }
    }

    @Test
    public void methodChangeSetsWithoutClassChangeSetsAreRolledBack() {
        // Zero failures followed by no 'visitor' row shows the method change set was rolled back
        // even though no class-level tag exists.
        assertEquals(0, JUnitCore.runClasses(MethodChangeSetOnly.class).getFailureCount());
        assertEquals(0, jdbc.queryForInt("select count(*) from users where username = 'visitor'"));
    }

    @Test
    public void rollbackMissingFromMethodChangeSetIsExplained() {
        Result result = JUnitCore.runClasses(MethodChangeSetWithoutRollback.class);
        assertEquals(1, result.getFailureCount());
        // Passes the message as the assertion text, so a mismatch shows what the listener actually
        // reported.
        assertTrue(result.getFailures().get(0).getMessage(), result.getFailures().get(0).getMessage().contains("must have a rollback element"));
    }

    // A bare @Authentication has a blank login, which makes the listener log out for this method
    // instead of applying the class login.
    @Test
    @Authentication
    public void whenLoginIsBlankLogsOut() {
        assertFalse(securityProvider.isAuthenticated());
    }

    // The security package's own listener and annotation are registered alongside the newer pair
    // and handle this login.
    @Test
    @com.melnodor.commons.security.Authentication(login = "auditor", password = "auditorpw")
    public void olderListenerLogsIn() {
        assertEquals("auditor", principal());
    }

    // Sorts after olderListenerLogsIn, so passing here means the class user replaced the 'auditor'
    // login after that test.
    @Test
    public void olderListenerRestoresTheClassUser() {
        assertEquals("listener", principal());
    }
}
