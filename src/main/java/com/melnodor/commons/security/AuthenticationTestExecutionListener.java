/*
 * Logs in through the context's ISecurityProvider bean for Spring tests, using credentials from an
 * Authentication annotation. A class-level annotation logs in before the class's tests run. A
 * method-level one logs in with its own credentials before that test, and afterwards the
 * class-level login is repeated so later tests run as the class user again. A failed login fails
 * the test through a JUnit assertion.
 */
package com.melnodor.commons.security;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.TestContext;
import org.springframework.test.context.TestExecutionListener;

public class AuthenticationTestExecutionListener  implements TestExecutionListener {
    private static Logger logger = Logger.getLogger(AuthenticationTestExecutionListener.class);
    
    private void doAuthentication(ApplicationContext context, String login, String password) {
        // Spring's getBean by type throws when no matching bean, or more than one, is defined,
        // rather than returning null.
        ISecurityProvider securityProvider = context.getBean(ISecurityProvider.class);
        if (securityProvider == null) {
            throw new RuntimeException("Could not find an ISecurityProvider bean in your spring context.");
        }
        AuthenticationResult result = securityProvider.authenticate(login, password);
        // A failed login raises an assertion error here, which aborts the test being prepared.
        Assert.assertTrue("Authentication failed for user " + login, result.isAuthenticated());
        
        if (result.isAuthenticated()) {
            logger.info("Running as user " + result.getPrincipal());
        }
        else {
            logger.error("Authentication for user " + login + " failed: " + result.getFailureReason());
        }
    }
    
    @Override
    public void beforeTestClass(TestContext testContext) throws Exception {
        Authentication annot = testContext.getTestClass().getAnnotation(Authentication.class);
        if (annot != null) {
            doAuthentication(testContext.getApplicationContext(), annot.login(), annot.password());
        }
    }

    @Override
    public void prepareTestInstance(TestContext testContext) throws Exception {
    }

    @Override
    public void beforeTestMethod(TestContext testContext) throws Exception {
        // Only the method's own annotation is read. It runs after any class-level login, so its
        // credentials apply to this test; afterTestMethod logs the class user in again.
        Authentication annot = testContext.getTestMethod().getAnnotation(Authentication.class);
        if (annot != null) {
            doAuthentication(testContext.getApplicationContext(), annot.login(), annot.password());
        }
    }

    @Override
    public void afterTestMethod(TestContext testContext) throws Exception {
        // Re-running beforeTestClass restores the class user. If the class has no annotation,
        // nothing is logged in again and the method's user stays in effect.
        if (testContext.getTestMethod().getAnnotation(Authentication.class) != null) {
            beforeTestClass(testContext);
        }
    }

    @Override
    public void afterTestClass(TestContext testContext) throws Exception {
    }

}
