package com.melnodor.commons.test.security;

import com.melnodor.commons.security.AuthenticationResult;
import com.melnodor.commons.security.ISecurityProvider;

import junit.framework.Assert;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.TestContext;
import org.springframework.test.context.TestExecutionListener;

/**
 * Authenticates as the user given by an @Authentication annotation on the
 * test class or test method, or logs out if no login is given.
 */
public class AuthenticationTestExecutionListener implements TestExecutionListener
{
  private static Logger logger = LoggerFactory.getLogger( AuthenticationTestExecutionListener.class );

  private void doAuthentication( ApplicationContext context, String login, String password )
  {
    ISecurityProvider securityProvider = context.getBean( ISecurityProvider.class );
    if ( securityProvider == null )
    {
      throw new RuntimeException( "Could not find an ISecurityProvider bean in your spring context." );
    }
    if ( StringUtils.isNotBlank( login ) )
    {
      AuthenticationResult result = securityProvider.authenticate( login, password );
      
      // The assertion throws on a failed authentication, which fails the test at this point.
      Assert.assertTrue( "Authentication failed for user " + login, result.isAuthenticated() );
      if ( result.isAuthenticated() )
      {
        logger.info( "Running as user {}", result.getPrincipal() );
      }
      else
      {
        logger.error( "Authentication for user {} failed: {}", login, result.getFailureReason() );
      }
    }
    else
    {
      securityProvider.logout();
    }
  }

  @Override
  public void beforeTestClass( TestContext testContext ) throws Exception
  {
    Authentication annot = testContext.getTestClass().getAnnotation( Authentication.class );
    if ( annot != null )
    {
      doAuthentication( testContext.getApplicationContext(), annot.login(), annot.password() );
    }
  }

  @Override
  public void prepareTestInstance( TestContext testContext ) throws Exception
  {
    //nothing 
  }

  @Override
  public void beforeTestMethod( TestContext testContext ) throws Exception
  {
    // Runs after the class-level annotation was applied, so this user replaces the class user for
    // the method. afterTestMethod logs the class user in again.
    Authentication annot = testContext.getTestMethod().getAnnotation( Authentication.class );
    if ( annot != null )
    {
      doAuthentication( testContext.getApplicationContext(), annot.login(), annot.password() );
    }
  }

  @Override
  public void afterTestMethod( TestContext testContext ) throws Exception
  {
    if ( testContext.getTestMethod().getAnnotation( Authentication.class ) != null )
    {
      beforeTestClass( testContext );
    }
  }

  @Override
  public void afterTestClass( TestContext testContext ) throws Exception
  {
    //nothing for now
  }

}//end class AuthenticationTestExecutionListener
