/*
 * Checks against a live MariaDB that both MySQL dialect classes emit working SQL for resetting an
 * identity column's next value. For each dialect it builds a session factory on the Tag entity
 * with a create-drop schema, saves one row, runs the dialect's reseed statement and saves a second
 * row, expecting id 500. When no server accepts a connection, the test is skipped rather than
 * failed.
 */
package com.melnodor.commons.hibernate;

import static org.junit.Assert.assertEquals;

import com.melnodor.commons.testdomain.Tag;

import java.sql.DriverManager;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.dialect.Dialect;
import org.junit.Assume;
import org.junit.Test;

/**
 * The MySQL dialects' identity reseed run for real on MariaDB, where one listens on localhost
 * (.ci/run starts one; the URL can be set with -Dmariadb.url).
 */
public class MariaDbDialectTest {

    /**
     * The mariadb.url system property overrides the local default, and the same URL feeds both the
     * probe and the session factory.
     */
    private static final String URL = System.getProperty("mariadb.url", "jdbc:mariadb://localhost:3306/commons");

    /**
     * Opens and at once closes one connection with the fixed credentials; any exception, such as a
     * refused connection or a missing driver, yields false.
     */
    private static boolean mariaDbListens() {
        try {
            DriverManager.getConnection(URL, "commons", "commons").close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each dialect gets its own session factory, so the table is created fresh and starts its
     * identity at 1; the finally block closes the factory even when an assertion fails.
     */
    private static void reseedIdentity(Class<? extends Dialect> dialect) {
        SessionFactory sessionFactory = new AnnotationConfiguration().addAnnotatedClass(Tag.class)
                .setProperty("hibernate.dialect", dialect.getName())
                .setProperty("hibernate.connection.driver_class", "org.mariadb.jdbc.Driver")
                .setProperty("hibernate.connection.url", URL)
                .setProperty("hibernate.connection.username", "commons")
                .setProperty("hibernate.connection.password", "commons")
                .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                .buildSessionFactory();
        try {
            Session session = sessionFactory.openSession();
            session.beginTransaction();
            assertEquals(1L, session.save(new Tag("first")));
            // The dialect is reached through the SessionFactoryImplementor cast and then cast to
            // IDialectExtension, so a dialect lacking that interface fails here with
            // ClassCastException.
            IDialectExtension extension = (IDialectExtension) ((org.hibernate.engine.SessionFactoryImplementor) sessionFactory).getDialect();
            // The reseed runs inside the open transaction, before the second save, so the next
            // generated id is expected to be exactly 500.
            session.createSQLQuery(extension.getReseedIdentityColumnSQL("Tag", "id", 500)).executeUpdate();
            assertEquals(500L, session.save(new Tag("after reseed")));
            session.getTransaction().commit();
            session.close();
        } finally {
            sessionFactory.close();
        }
    }

    @Test
    public void reseedsIdentityWithBothMySqlDialects() {
        // Assume turns an unreachable server into a skipped test instead of a failure.
        Assume.assumeTrue(mariaDbListens());
        reseedIdentity(CustomMySQLDialect.class);
        reseedIdentity(com.melnodor.commons.mysql.CustomMySQLDialect.class);
    }
}
