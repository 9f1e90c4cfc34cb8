/*
 * Listens for successful-authentication events and, when the principal is a User, asks the user
 * service to record the login; principals of other types are ignored without a log entry.
 * Recording happens only if the injected IUserService is a UserServiceImpl, since
 * logUserAuthentication belongs to that class; any other implementation produces a warning
 * instead.
 */
package com.melnodor.commons.security.user;

import com.melnodor.commons.domain.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;

/**
 * User authentication logger. 
 */
public class UserAuthenticationLogger implements ApplicationListener<AuthenticationSuccessEvent> {

    /**
     * The logger
     */
    private Logger logger = LoggerFactory.getLogger(UserAuthenticationLogger.class);

    /**
     * The user service
     */
    @Autowired(required = true)
    private IUserService userService;

    /**
     * {@inheritDoc}
     */
    public void onApplicationEvent(AuthenticationSuccessEvent event) {
        if (UserServiceImpl.class.isAssignableFrom(userService.getClass())) {
            Authentication auth = event.getAuthentication();
            Object obj = auth.getPrincipal();
            if (obj instanceof User) {
                try {
                    ((UserServiceImpl) userService).logUserAuthentication((User) obj);
                } catch (Exception e) {
                    // The exception is logged rather than rethrown, so a failure to record the
                    // login does not propagate out of this listener.
                    logger.error("Unhandled exception logging user authentication: " + e.getMessage(), e);
                }
            }
        } else {
            logger.warn("Unable to update user's last login date--unknown implementation of IUserService {}", userService);
        }
    }
}
