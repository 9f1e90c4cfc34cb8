/*
 * Manages user accounts over HTTP under /user and also loads users for Spring Security logins. It
 * covers adding and updating users, form and search options, search, password reset and change,
 * and building a user's granted authorities. Most handlers first check the caller's roles through
 * the security provider when role lists are configured, then hand off to the user delegate, which
 * supplies the concrete user, role, input, option and result classes and adjusts entities before
 * and after storage. Passwords are stored only as hashes from the password generator, and each
 * change made through the password methods appends that hash to a comma-separated history capped
 * at ten entries. Mail goes out through the email sender after adding users, password changes and
 * reset requests.
 */
package com.melnodor.commons.security.user;

import com.melnodor.commons.dao.DataIntegrityException;
import com.melnodor.commons.dao.PagedSearchResult;
import com.melnodor.commons.dao.Predicate;
import com.melnodor.commons.dao.PredicateSearchCriteria;
import com.melnodor.commons.data.IEntityBuilder;
import com.melnodor.commons.data.handlers.DefaultEntityHandler;
import com.melnodor.commons.domain.Identifiable;
import com.melnodor.commons.domain.Permission;
import com.melnodor.commons.domain.Role;
import com.melnodor.commons.domain.User;
import com.melnodor.commons.email.EmailResult;
import com.melnodor.commons.email.EmailSender;
import com.melnodor.commons.reflection.ClassUtils;
import com.melnodor.commons.security.ISecurityProvider;
import com.melnodor.commons.service.ServiceBase;
import com.melnodor.commons.service.ServiceOperationResult;
import com.melnodor.commons.validation.SimpleConstraintViolation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.validation.ConstraintViolation;
import javax.validation.Valid;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered as a controller under the bean name userService, so its mapped methods answer HTTP
 * requests while the same bean also serves as the UserDetailsService for authentication.
 */
@Controller("userService")
@RequestMapping("/user")
public class UserServiceImpl extends ServiceBase implements IUserService, UserDetailsService, InitializingBean {

    private static Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);

    /**
     * Used for role checks before protected handlers and to replace the current authentication
     * after a password change.
     */
    @Autowired
    private ISecurityProvider securityProvider;

    /**
     * Optional at injection, but addUser and updateUser call it without a null check, so it must
     * be supplied when those endpoints are used.
     */
    @Autowired(required = false)
    private IEntityBuilder entityBuilder;

    /**
     * addUser, updateUser, resetUserPassword and the password-change endpoint all send mail
     * through it without a null check.
     */
    @Autowired(required = false)
    private EmailSender emailSender;

    /**
     * When left unset, afterPropertiesSet installs a DefaultPasswordGenerator.
     */
    @Autowired(required = false)
    private IPasswordGenerator passwordGenerator;

    /**
     * Chooses how loadUserByUsername builds authorities: false grants one authority per role code,
     * true grants one per Permission row linked to the user's role codes.
     */
    private boolean permissionsEnabled = false;

    /**
     * In addUser, when true an admin-supplied password is still treated as temporary: no last
     * change date is set, so loadUserByUsername adds ROLE_CHANGE_PASSWORD, and the password is
     * mailed with the temporary-password template.
     */
    private boolean forcePasswordReset = true;

    /**
     * Null means no role check on add, update and single-user reads; otherwise the caller needs
     * any one of these roles.
     */
    private String[] userEditRoles = null;

    /**
     * Same rule as userEditRoles, applied only to searchUsers.
     */
    private String[] userAccessRoles = null;

    /**
     * The field initializer supplies a DefaultUserDelegate when no bean is injected; an injected
     * bean or the setter replaces it.
     */
    @Autowired(required = false)
    private IUserDelegate userDelegate = new DefaultUserDelegate();

    /**
     * In this class it only seeds passwordExpirationDays.
     */
    public static final Integer DEFAULT_PASSWORD_EXPIRATION_DAYS = 30;

    /**
     * Seeds passwordResetExpirationDays and is the fallback in the password-change endpoint when
     * that field has been set to null.
     */
    public static final Integer DEFAULT_PASSWORD_RESET_EXPIRATION_DAYS = 10;

    /**
     * These default names are passed to EmailSender.sendUserEmail as template identifiers; each
     * one seeds the matching template field below.
     */
    public static final String DEFAULT_PASSWORD_RESET_EMAIL_TEMPLATE = "passwordReset";

    public static final String DEFAULT_PASSWORD_CHANGE_EMAIL_TEMPLATE = "passwordChanged";

    public static final String DEFAULT_USER_ADDED_EMAIL_TEMPLATE = "userAdded";

    public static final String DEFAULT_TEMP_PASSWORD_EMAIL_TEMPLATE = "tempPassword";

    // days until a user's password expires
    private Integer passwordExpirationDays = DEFAULT_PASSWORD_EXPIRATION_DAYS;

    /**
     * Days a reset token stays valid, counted from the user's passwordResetDate.
     */
    private Integer passwordResetExpirationDays = DEFAULT_PASSWORD_RESET_EXPIRATION_DAYS;

    private String userAddedEmailTemplate = DEFAULT_USER_ADDED_EMAIL_TEMPLATE;

    private String passwordChangeEmailTemplate = DEFAULT_PASSWORD_CHANGE_EMAIL_TEMPLATE;

    private String passwordResetEmailTemplate = DEFAULT_PASSWORD_RESET_EMAIL_TEMPLATE;;

    private String tempPasswordEmailTemplate = DEFAULT_TEMP_PASSWORD_EMAIL_TEMPLATE;;

    public void setUserDelegate(IUserDelegate userDelegate) {
        this.userDelegate = userDelegate;
    }

    public void setEntityBuilder(IEntityBuilder entityBuilder) {
        this.entityBuilder = entityBuilder;
    }

    public void setEmailSender(EmailSender emailSender) {
        this.emailSender = emailSender;
    }

    public void setPasswordGenerator(IPasswordGenerator passwordGenerator) {
        this.passwordGenerator = passwordGenerator;
    }

    public void setPasswordResetExpirationDays(Integer passwordResetExpirationDays) {
        this.passwordResetExpirationDays = passwordResetExpirationDays;
    }

    public void setPasswordExpirationDays(Integer passwordExpirationDays) {
        this.passwordExpirationDays = passwordExpirationDays;
    }

    public void setPermissionsEnabled(boolean permissionsEnabled) {
        this.permissionsEnabled = permissionsEnabled;
    }

    public void setUserAddedEmailTemplate(String userAddedEmailTemplate) {
        this.userAddedEmailTemplate = userAddedEmailTemplate;
    }

    public void setPasswordChangeEmailTemplate(String passwordChangeEmailTemplate) {
        this.passwordChangeEmailTemplate = passwordChangeEmailTemplate;
    }

    public void setPasswordResetEmailTemplate(String passwordResetEmailTemplate) {
        this.passwordResetEmailTemplate = passwordResetEmailTemplate;
    }

    /**
     * Splits the comma-separated list without trimming; for example "A,B" becomes two roles, while
     * "A, B" becomes "A" and " B".
     */
    public void setUserEditRoles(String userEditRoles) {
        this.userEditRoles = userEditRoles.split(",");
    }

    /**
     * Parsed the same way as setUserEditRoles.
     */
    public void setUserAccessRoles(String userAccessRoles) {
        this.userAccessRoles = userAccessRoles.split(",");
    }

    public void setSecurityProvider(ISecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
    }

    public void setForcePasswordReset(boolean forcePasswordReset) {
        this.forcePasswordReset = forcePasswordReset;
    }

    /**
     * Runs after injection and supplies the default generator only when none was injected or set.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (passwordGenerator == null) {
            passwordGenerator = new DefaultPasswordGenerator();
        }
    }

    /**
     * Adds a username uniqueness check to the base bean validation. When the input carries a user
     * id, that row is excluded, so a user may keep its own name. Without an id, any row with that
     * username is a clash. For example, updating user 5 to "ann" fails only if a user other than 5
     * already holds "ann".
     */
    protected Set<ConstraintViolation<UserInput>>validateUserInput(UserInput input) {
        Set<ConstraintViolation<UserInput>> validationErrors = super.validateInput(input);

        Predicate duplicateUserCheck;

        if (input.getUserId() != null) {
            duplicateUserCheck = Predicate.and(
                    Predicate.notEqualTo("id", input.getUserId()), // exclude criteria
                    Predicate.equalTo("username", input.getUsername()) // actual criteria
            );
        } else {
            duplicateUserCheck = Predicate.equalTo("username", input.getUsername());
        }

        // A non-null result means another account already holds the name.
        User duplicateUser = entityManager.findByPredicate(userDelegate.getUserType(), duplicateUserCheck);

        if (duplicateUser != null) {
            ConstraintViolation duplicateUsername = new SimpleConstraintViolation<UserInput>(
                    input,
                    "username",
                    input.getUsername(),
                    getDefaultMessage(
                            "userService.edit.duplicateUsername",
                            "Username %s is already in use",
                            input.getUsername()
                    )
            );
            // The duplicate carries the field name username and the rejected value, and it is
            // reported alongside any bean-validation errors.
            validationErrors.add(duplicateUsername);
        }

        return validationErrors;
    }

    /**
     * Creates a user from the posted input and returns its new id. The steps run in order: role
     * check, conversion to the delegate's input type, validation, entity build, password hash,
     * insert, delegate notification, then email. When validation fails, nothing is stored, and the
     * result carries a null id with the mapped field errors.
     */
    @RequestMapping(value = "",method = RequestMethod.POST)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    @ResponseBody
    public ServiceOperationResult<Long> addUser(@RequestBody UserInput input) throws DuplicateLoginException {

        if (userEditRoles != null) {
            securityProvider.assertHasAnyRole(userEditRoles);
        }

        // When the posted object is not already of the delegate's input type, its values are
        // copied with putAll into a fresh instance of that type, so the delegate and validation
        // see the type they expect.
        if (!userDelegate.getUserInputType().isAssignableFrom(input.getClass())) {
            UserInput customInput =  ClassUtils.newInstanceOfClass(userDelegate.getUserInputType());
            customInput.putAll(input);
            input = customInput;
        }

        Set<ConstraintViolation<UserInput>> validationErrors = validateUserInput(input);

        if (!validationErrors.isEmpty()) {
            return new ServiceOperationResult<Long>(
                    null,
                    false,
                    getDefaultMessage(
                            "userService.add.inputValidationFailed",
                            "Invalid form fields"
                    ),
                    super.mapConstraintViolations(validationErrors)
            );
        }

        User user = (User) entityBuilder.createEntity(input, "admin");
        userDelegate.prepareUserForAdd(input, user);

        // A password that is null, empty or only whitespace counts as not supplied, and a
        // generated one is used instead.
        boolean userSuppliedPassword = StringUtils.isNotBlank(input.getPassword());
        String temporaryPassword = null;
        if (userSuppliedPassword) {
            user.setPassword(passwordGenerator.getPasswordHash(input.getPassword()));

            if (forcePasswordReset) {
                temporaryPassword = input.getPassword();
            } else {
                // Setting the change date stops loadUserByUsername from adding
                // ROLE_CHANGE_PASSWORD, and the expiry period starts at creation.
                user.setLastPasswordChangeDate(user.getCreatedDate());
            }
        } else {
            temporaryPassword = passwordGenerator.generateTemporaryPassword();
            user.setPassword(passwordGenerator.getPasswordHash(temporaryPassword));
        }

        // The insert comes before userAdded, so the delegate is called only once the user is
        // stored.
        entityManager.insert(user);

        userDelegate.userAdded(input, user);

        Map<String,Object> params = new HashMap<String, Object>();
        // A generated password is mailed, whether or not resets are forced
        if (forcePasswordReset || !userSuppliedPassword) {
            // The plain temporary password goes only into the template parameters; the user entity
            // holds just its hash.
            params.put("temporaryPassword", temporaryPassword);
            emailSender.sendUserEmail(
                    tempPasswordEmailTemplate,
                    params,
                    user
            );
        } else {
            // Reached only when the admin supplied a password and resets are not forced; the email
            // gets an empty parameter map.
            emailSender.sendUserEmail(
                    userAddedEmailTemplate,
                    params,
                    user
            );

        }

        return new ServiceOperationResult<Long>(user.getId(), true);
    }

    /**
     * Applies posted changes to an existing user. Unlike addUser, the delegate's
     * prepareUserForUpdate runs before validation and receives the loaded entity. Password changes
     * are detected field by field through the entity builder's callback.
     */
    @RequestMapping(value = "/{userId}",method = RequestMethod.PUT)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    @ResponseBody
    public ServiceOperationResult<Void> updateUser(
            @PathVariable("userId") long userId,
            @RequestBody UserInput input
    ) {

        if (userEditRoles != null) {
            securityProvider.assertHasAnyRole(userEditRoles);
        }

        if (!userDelegate.getUserInputType().isAssignableFrom(input.getClass())) {
            UserInput customInput =  ClassUtils.newInstanceOfClass(userDelegate.getUserInputType());
            customInput.putAll(input);
            input = customInput;
        }

        // Declared final so the anonymous handler below can reference it.
        final User user = entityManager.findById(userDelegate.getUserType(), userId);

        userDelegate.prepareUserForUpdate(input,user);

        Set<ConstraintViolation<UserInput>> validationErrors = validateUserInput(input);

        if (!validationErrors.isEmpty()) {
            return new ServiceOperationResult<Void>(
                    null,
                    false,
                    getDefaultMessage(
                            "userService.update.inputValidationFailed",
                            "Invalid form fields"
                    ),
                    super.mapConstraintViolations(validationErrors)
            );
        }

        // A one-element array lets the anonymous handler record a change, since a plain local
        // boolean cannot be assigned from inside it.
        final boolean[] passwordChanged = new boolean[]{false};

        // For each field the builder applies, it calls entityFieldValueApplied. For the path
        // "password", the handler sets the user's password to the hash of the new value and flags
        // the change.
        entityBuilder.updateEntity(user, input, "admin", new DefaultEntityHandler() {
            @Override
            public void entityFieldValueApplied(Identifiable entity, String path, Object oldValue, Object newValue) {
                if (path.equals("password")) {
                    user.setPassword(passwordGenerator.getPasswordHash((String)newValue));
                    passwordChanged[0] = true;
                }
            }
        });

        entityManager.update(user);

        // The delegate is notified after the update; the arguments are in the order user, input,
        // unlike userAdded.
        userDelegate.userUpdated(user, input);

        // Only a password change sends mail; other edits send none.
        if (passwordChanged[0]) {
            emailSender.sendUserEmail(passwordChangeEmailTemplate, null, user);
        }

        return ServiceOperationResult.simpleSuccessfulResult;

    }


    /**
     * Options for a new-user form, built exactly like the per-user variant with a null id.
     */
    @RequestMapping(value = "/options", method = RequestMethod.GET)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, readOnly = true)
    @ResponseBody
    public UserInputOptions getUserInputOptions() {
        return getUserInputOptions(null);
    }

    @RequestMapping(value = "/{userId}/options", method = RequestMethod.GET)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, readOnly = true)
    @ResponseBody
    public UserInputOptions getUserInputOptions(@PathVariable("userId") Long userId) {
        // Creates the delegate's options type, fills it with every role of the delegate's role
        // type, then lets the delegate add more for this user id, which may be null.
        UserInputOptions uio = ClassUtils.newInstanceOfClass(userDelegate.getUserInputOptionsType());

        uio.setRoles(entityManager.findAll(userDelegate.getRoleType()));

        userDelegate.prepareUserInputOptions(userId, uio);
        return uio;
    }

    @RequestMapping(value = "/options/{optionName}", method = RequestMethod.GET)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, readOnly = true)
    @ResponseBody
    public List<?> getUserInputOptions(@PathVariable("optionName") String optionName, @RequestParam(value="qualifier", required = false) String qualifier) {
        // Named option lists come entirely from the delegate; the qualifier is optional and may be
        // null.
        return userDelegate.getUserInputOptions(optionName, qualifier);
    }

    @RequestMapping(value = "/search/options", method = RequestMethod.GET)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, readOnly = true)
    @ResponseBody
    public UserSearchOptions getUserSearchOptions() {
        UserSearchOptions uso = ClassUtils.newInstanceOfClass(userDelegate.getUserSearchOptionsType());

        // Roles here are loaded as the base Role class, not the delegate's role type used by
        // getUserInputOptions.
        uso.setRoles(entityManager.findAll(Role.class));

        userDelegate.prepareUserSearchOptions(uso);

        return uso;
    }

    @RequestMapping(value = "/search/options/{optionName}", method = RequestMethod.GET)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, readOnly = true)
    @ResponseBody
    public List getUserSearchOptions(@PathVariable("optionName") String optionName, @RequestParam(value="qualifier", required = false) String qualifier) {
        return userDelegate.getUserSearchOptions(optionName, qualifier);
    }

    /**
     * Binds request parameters into the criteria and lets the delegate adjust them before the
     * query. It then runs a paged search over the delegate's result type, and the delegate
     * post-processes only the items of the returned page.
     */
    @RequestMapping(value = "",method = RequestMethod.GET)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, readOnly = true)
    @ResponseBody
    public PagedSearchResult< ? extends UserSearchResult> searchUsers(@ModelAttribute PredicateSearchCriteria criteria) {

        if (userAccessRoles != null) {
            securityProvider.assertHasAnyRole(userAccessRoles);
        }

        userDelegate.prepareUserSearchCriteria(criteria);

        PagedSearchResult< ? extends UserSearchResult> results = entityManager.search(
                userDelegate.getUserSearchResultType(),
                criteria,
                criteria
        );

        userDelegate.prepareUserSearchResults(results.getItems());

        return results;

    }

    @Override
    @RequestMapping("/self")
    @ResponseBody
    public User getSessionUser() {
        // Serves /self; the password hash and history are cleared on the returned user before it
        // is serialized.
        User user = super.getSessionUser();

        user.setPassword(null);
        user.setPasswordHistory(null);
        return user;
    }

    /**
     * Not mapped to a URL. Reading each role's code loads the roles while the read-only
     * transaction is open, so they are usable after it ends.
     */
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, readOnly = true)
    public User getUserByLogin(String login) {
        User user = entityManager.findByPredicate(userDelegate.getUserType(), Predicate.equalTo("username", login));

        for (Role role : user.getRoles()) {
            role.getCode();
        }

        userDelegate.prepareUserForView(user);

        return user;
    }

    @RequestMapping(value = "/{userId}/input", method = RequestMethod.GET)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, readOnly = true)
    @ResponseBody
    public UserInput getUserInput(@PathVariable("userId") long userId) {
        if (userEditRoles != null) {
            securityProvider.assertHasAnyRole(userEditRoles);
        }
        // The stored record is loaded directly as the delegate's input type for an edit form, and
        // the password is blanked so no hash is returned.
        UserInput input = entityManager.findById(userDelegate.getUserInputType(), userId);
        input.setPassword(null);

        userDelegate.prepareUserInputForEdit(input);

        return input;
    }

    @RequestMapping(value = "/{userId}", method = RequestMethod.GET)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, readOnly = true)
    @ResponseBody
    public User getUser(@PathVariable("userId") long userId) {
        if (userEditRoles != null) {
            securityProvider.assertHasAnyRole(userEditRoles);
        }
        User user = entityManager.findById(userDelegate.getUserType(), userId);

        userDelegate.prepareUserForView(user);
        return user;
    }

    /**
     * Starts the reset-by-email flow. It stores a random UUID token and the current time on the
     * user, then mails the reset template; the password-change endpoint later looks the user up by
     * that token. An unknown username is logged and returns failure with no changes.
     */
    @RequestMapping(value = "/password/reset",method = RequestMethod.POST)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    @ResponseBody
    public ServiceOperationResult<Void> resetUserPassword(@RequestParam("username") String username) {

        User user = entityManager.findByPredicate(userDelegate.getUserType(), Predicate.equalTo("username",username));

        if (user == null) {
            logger.warn("Attempt to reset password for non-existent user " + username);

            return new ServiceOperationResult<Void>(
                    false,
                    getDefaultMessage(
                            "userService.passwordReset.invalidUsername",
                            "No account found with username %s",
                            username
                    )
            );
        }

        user.setPasswordResetToken(UUID.randomUUID().toString());
        // This date is what the expiry check in the password-change endpoint counts from.
        user.setPasswordResetDate(new Date());

        entityManager.update(user);

        EmailResult result = emailSender.sendUserEmail(passwordResetEmailTemplate, null, user);
        // Any failure reported by the sender fails the request, even though the token has already
        // been written by the update above.
        if (result.getFailures().size() > 0) {
            return new ServiceOperationResult<Void>(
                    false,
                    getDefaultMessage(
                            "userService.passwordReset.emailError",
                            "Unable to send reset password to %s",
                            user.getEmail()
                    )
            );
        }

        return ServiceOperationResult.simpleSuccessfulResult;
    }

    /**
     * Changes a password in one of two ways. With a reset token, the user is whoever holds that
     * token, and the token must be within the reset limit. Without one, the user is the logged-in
     * user reloaded from storage. Both paths then reject disabled users and reused passwords,
     * store the new hash, clear the token, extend the history, optionally re-authenticate and send
     * mail.
     */
    @RequestMapping(value = "/password/change",method = RequestMethod.POST)
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    @ResponseBody
    public ServiceOperationResult<Void> changeUserPassword(@RequestBody @Valid ChangePasswordInput input) {

        User user;

        if (StringUtils.isNotBlank(input.getPasswordResetToken())) {
            user = entityManager.findByPredicate(
                    userDelegate.getUserType(),
                    Predicate.equalTo("passwordResetToken",input.getPasswordResetToken())
            );

            if (user == null) {
                logger.warn("Attempt to change password for non-existent password reset token " + input.getPasswordResetToken());
                return new ServiceOperationResult<Void>(
                        false,
                        getDefaultMessage(
                                "userService.passwordChange.invalidResetToken",
                                "Invalid password reset token"
                        )
                );
            }

            if (user.getPasswordResetDate() == null) {
                return new ServiceOperationResult<Void>(
                        false,
                        getDefaultMessage(
                                "userService.passwordChange.noResetDate",
                                "Bad user data. User has password reset token but no date when it was generated"
                        )
                );
            }

            // The limit is the reset date plus the configured days, or the default if the field
            // was set to null. At the default of 10, a token issued 11 days ago has a limit one
            // day in the past and is rejected; one issued 9 days ago passes.
            Date passwordResetLimit = DateUtils.addDays(
                    user.getPasswordResetDate(),
                    passwordResetExpirationDays != null ? passwordResetExpirationDays : DEFAULT_PASSWORD_RESET_EXPIRATION_DAYS
            );

            if (passwordResetLimit.before(new Date())) {
                return new ServiceOperationResult<Void>(
                        false,
                        getDefaultMessage(
                                "userService.passwordChange.invalidResetDate",
                                "Password reset token expired"
                        )
                );
            }
        } else {
            // Any exception here, including one from a missing session user, maps to the
            // invalid-session result.
            try {
                user = super.getSessionUser();
                user.getUsername(); // in case getSessionUser returns null
                // the session's copy may be stale, or stripped by getSessionUser(): use the stored user
                user = entityManager.findById(userDelegate.getUserType(), user.getId());
            } catch (Exception e) {
                logger.warn("Attempting to change password for logged-in user, unable to retrieve session user");
                return new ServiceOperationResult<Void>(
                        false,
                        getDefaultMessage(
                                "userService.passwordChange.loginSessionRequred",
                                "Invalid login session for password reset"
                        )
                );
            }
        }

        // Checked on both paths, after the user has been found.
        if (!user.isEnabled()) {
            return new ServiceOperationResult<Void>(
                    false,
                    getDefaultMessage(
                            "userService.passwordChange.userDisabled",
                            "Can't change password for a disabled user"
                    )
            );
        }

        // The reuse check compares this fresh hash with stored ones, so it can only find a match
        // when the generator gives the same hash for the same password.
        String passwordHash = passwordGenerator.getPasswordHash(input.getNewPassword());

        // The history is one comma-joined string, and the check is a substring search on it; a
        // null history is treated as empty.
        if (StringUtils.defaultString(user.getPasswordHistory()).contains(passwordHash)) {
            return new ServiceOperationResult<Void>(
                    false,
                    getDefaultMessage(
                            "userService.passwordChange.repeatedPassword",
                            "You have re-used a recent password."
                    )
            );
        }

        user.setPassword(passwordHash);
        // Clearing the token ends the reset flow, so the same token finds no user afterward.
        user.setPasswordResetToken(null);
        user.setPasswordResetDate(null);
        // A fresh change date restarts the expiry period and removes the condition under which
        // loadUserByUsername adds ROLE_CHANGE_PASSWORD.
        user.setLastPasswordChangeDate(new Date());

        String passwordHashHistory = user.getPasswordHistory();

        // Keeps at most ten hashes by dropping from the oldest end down to nine, then appending
        // the new one. For example, a history of 10 loses its first entry, leaving 9, and the new
        // hash makes 10 again; a history of 3 simply grows to 4.
        if (StringUtils.isBlank(passwordHashHistory)) {
            user.setPasswordHistory(user.getPassword());
        } else {
            String[] passwords = passwordHashHistory.split(",");

            while (passwords.length > 9) {
                passwords = (String[]) ArrayUtils.remove(passwords, 0);
            }

            passwords = (String[]) ArrayUtils.add(passwords, user.getPassword());

            user.setPasswordHistory(StringUtils.join(passwords, ","));

        }

        entityManager.update(user);

        // isTrue treats a null flag as false. The user's role codes are passed as strings,
        // together with the plain new password.
        if (BooleanUtils.isTrue(input.isLoginOnSuccess())) {
            //authenticate the user using the new password
            List<Role> roles = user.getRoles();
            List<String> roleNames = new ArrayList<String>(user.getRoles().size());
            for (Role role : roles) {
                roleNames.add(role.getCode().toString());
            }

            securityProvider.changeAuthentication(
                    user,
                    input.getNewPassword(),
                    roleNames.toArray(new String[roleNames.size()])
            );
        }

        // Sent on both paths, after the update.
        emailSender.sendUserEmail(passwordChangeEmailTemplate, null, user);

        return ServiceOperationResult.simpleSuccessfulResult;
    }

    /**
     * Not mapped to a URL. It sets the named user's password without the token, session, enabled
     * or reuse checks and sends no mail, but keeps the same history rules as the endpoint.
     */
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    public void changeUserPassword(String username, String password) {

        User user = entityManager.findByPredicate(userDelegate.getUserType(), Predicate.equalTo("username",username));

        user.setPassword(passwordGenerator.getPasswordHash(password));
        user.setPasswordResetToken(null);
        user.setPasswordResetDate(null);
        user.setLastPasswordChangeDate(new Date());

        String passwordHashHistory = user.getPasswordHistory();

        if (StringUtils.isBlank(passwordHashHistory)) {
            user.setPasswordHistory(user.getPassword());
        } else {
            String[] passwords = passwordHashHistory.split(",");

            while (passwords.length > 9) {
                passwords = (String[]) ArrayUtils.remove(passwords, 0);
            }

            passwords = (String[]) ArrayUtils.add(passwords, user.getPassword());

            user.setPasswordHistory(StringUtils.join(passwords, ","));

        }

        entityManager.update(user);
    }

    /**
     * Builds the principal for authentication. An unknown username throws
     * UsernameNotFoundException, and the authorities are rebuilt on each call.
     */
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, readOnly = true)
    public UserDetails loadUserByUsername(String username) throws AuthenticationException {
        try{
            User user = entityManager.findByPredicate(userDelegate.getUserType(), Predicate.equalTo("username",username));

            if(user == null) {
                throw new UsernameNotFoundException(username);
            }

            // Clearing first means the list holds only what this call adds.
            user.getAuthorities().clear();

            Date pwdChangeDate = user.getLastPasswordChangeDate();

            // A user with no recorded change date, such as one added with a temporary password,
            // gets ROLE_CHANGE_PASSWORD in addition to the role or permission authorities.
            if (pwdChangeDate == null) {
                logger.info("User lastPasswordChangeDate is null.  Adding ROLE_CHANGE_PASSWORD");
                user.getAuthorities().add(new GrantedAuthorityImpl("ROLE_CHANGE_PASSWORD"));
            } else {
                // The password counts as expired when its change date plus passwordExpirationDays
                // is before now. At the default of 30, a password changed 31 days ago sets the
                // expired flag.
                Date pwdExpireDate = DateUtils.addDays(pwdChangeDate, passwordExpirationDays);
                if (pwdExpireDate.compareTo(new Date()) < 0) {
                    user.setPasswordExpired(true);
                }
            }

            List<Role> roles = user.getRoles();
            if (permissionsEnabled) {
                List<String> roleCodes = new ArrayList<String>(roles.size());
                for (Role role : user.getRoles()) {
                    roleCodes.add(role.getCode().toString());
                }
                // One query fetches every permission whose role is among the user's role codes.
                // Each permission name becomes an authority, and the role codes themselves are not
                // added.
                List<Permission> permissions = entityManager.findAllByPredicate(
                        Permission.class,
                        Predicate.isIn("role", roleCodes)
                );

                for(Permission perm :permissions) {
                    user.getAuthorities().add(new GrantedAuthorityImpl(perm.getName()));
                }
            } else {
                for(Role role :roles) {
                    user.getAuthorities().add(new GrantedAuthorityImpl(role.getCode().toString()));
                }
            }

            return user;
        } catch (DataIntegrityException die) {
            throw new DataIntegrityViolationException(
                    getDefaultMessage("userService.load.duplicateAccounts", "More than one match found for username %s", username)
            );
        }
    }

    /**
     * Package-private. It records the login time on the passed entity, then writes only that
     * column with an update statement keyed by id, using the delegate's user class name as the
     * entity name.
     */
    @Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
    void logUserAuthentication(User user) {

        user.setLastLoginDate(new Date());

        entityManager.executeUpdate(
                "update " + userDelegate.getUserType().getName() + " set lastLoginDate = ? where id = ?",
                user.getLastLoginDate(),
                user.getId()
        );

    }

}
