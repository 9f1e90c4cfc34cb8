package com.melnodor.commons.test.security;

import com.melnodor.commons.security.AuthenticationResult;
import com.melnodor.commons.security.ISecurityProvider;

import java.util.List;

import org.springframework.security.access.AccessDeniedException;

/**
 * A Security Provider that does not perform security at all.  Use in test classes
 * that do not need security utilities.
 */
public class MockSecurityProvider implements ISecurityProvider
{
  /**
   * Every query reports no user and no roles, and the assert methods never throw, so role checks
   * in code under test always pass.
   */
  @Override
  public boolean isAuthenticated()
  {
    return false;
  }

  @Override
  public Object getPrincipal() throws SecurityException
  {
    return null;
  }

  @Override
  public List<String> getRoles()
  {
    return null;
  }

  @Override
  public AuthenticationResult authenticate( String login, String password )
  {
    return null;
  }

  @Override
  public void changeAuthentication( Object principal, String password, String ... roles )
  {
    //nothing
  }

  @Override
  public void logout()
  {
    //nothing
  }

  @Override
  public boolean hasRole( Object role )
  {
    return false;
  }

  @Override
  public void assertHasRole( Object role ) throws AccessDeniedException
  {
    //nothing
  }

  @Override
  public boolean hasAnyRole( Object... roles )
  {
    return false;
  }

  @Override
  public void assertHasAnyRole( Object... roles ) throws AccessDeniedException
  {
    //nothing
  }

}//end class MockSecurityProvider
