/*
 * Holds an HttpSession given through setSession and answers every security query with a fixed
 * result: no caller counts as authenticated or as holding any role, and both the role list and the
 * authentication result come back as null.
 */
package com.melnodor.commons.liferay;

import com.melnodor.commons.security.AuthenticationResult;

import java.util.List;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class LiferaySecurityProvider {
    private static final String LIFERAY_USER_ID_KEY = "liferay.user.id";
    private static final String USER_SESSION_KEY = "LiferaySecurityContext.user";

    private Logger logger = Logger.getLogger(LiferaySecurityProvider.class);
    
    private HttpSession session;
    PortletRequest request;

    public void setSession(HttpSession session) {
        this.session = session;
    }
    
    public boolean isAuthenticated() {
        return false;
    }

    public List<String> getRoles() {
        return null;
    }

    public boolean hasRole(String role) {
       return false;
    }

    /**
     * Returns null whatever credentials are passed, so any caller reading the result must check
     * for null first.
     */
    public AuthenticationResult authenticate(String login, String password) {
        return null;
    }

}
