package com.melnodor.commons.security.user;

import com.melnodor.commons.dao.PagedSearchResult;
import com.melnodor.commons.dao.PredicateSearchCriteria;
import com.melnodor.commons.domain.User;
import com.melnodor.commons.service.ServiceOperationResult;

import java.util.List;

/**
 * Defines the basic service to manage the user entity.
 */
public interface IUserService {

    /**
     * Add a new user based on domain model input.
     *
     * @param input input for the user
     * @return operation result with user ID
     * @throws DuplicateLoginException if the login already exists
     */
    ServiceOperationResult<Long> addUser(UserInput input) throws DuplicateLoginException;

    /**
     * Update the user based on input state.
     *
     * @param id    user ID
     * @param input input for the user
     * @return operation result
     */
    ServiceOperationResult<Void> updateUser(long id, UserInput input);

    /**
     * Get all data elements to use for edit user forms.
     *
     * @return collection of input options
     */
    UserInputOptions getUserInputOptions();

    /**
     * Get all data elements to use for edit user forms for a specific user.
     *
     * @param userId user ID
     * @return collection of input options
     */
    UserInputOptions getUserInputOptions(Long userId);

    /**
     * Get all data elements to use for edit user forms.
     * @param key user input options key value
     * @param qualifier qualifier depending on implementation
     * @return list of options
     */
    List<?> getUserInputOptions(String key, String qualifier);

    /**
     * Get all data elements to use for user search forms.
     *
     * @return collection of search options
     */
    UserSearchOptions getUserSearchOptions();

    /**
     * Get the user search options based on the passed option name.
     *
     * @param key option name
     * @param qualifier value that qualifies the results
     * @return list of search options
     */
    List getUserSearchOptions(String key, String qualifier);

    /**
     * Search for users given the passed criteria and return the paged results.
     *
     * @param criteria search criteria
     * @return paged user search result
     */
    PagedSearchResult<? extends UserSearchResult> searchUsers( PredicateSearchCriteria criteria);

    /**
     * Get the user with the passed username.
     * @param username username of the user
     * @return user
     */
    User getUserByLogin(String username);

    /**
     * Get user as user input.
     * @param id user ID
     * @return user input
     */
    UserInput getUserInput(long id);

    /**
     * Reset the password of the user account.
     *
     * @param username username
     * @return result value
     */
    ServiceOperationResult<Void> resetUserPassword(String username);

    /**
     * Assign a new password to the user account.
     *
     * @param input contains username, old password, and new password
     * @return result value
     */
    ServiceOperationResult<Void> changeUserPassword(ChangePasswordInput input);

    /**
     * Get the user with the passed ID.
     * @param id user ID
     * @return User
     */
    User getUser(long id);

    /**
     * Assigns a new password to the user.
     *
     * @param username username
     * @param newPassword new password
     */
    void changeUserPassword(String username, String newPassword);
}
