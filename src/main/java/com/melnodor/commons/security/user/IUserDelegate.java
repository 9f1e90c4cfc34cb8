package com.melnodor.commons.security.user;

import com.melnodor.commons.dao.PredicateSearchCriteria;
import com.melnodor.commons.domain.Role;
import com.melnodor.commons.domain.User;

import java.util.List;

/**
 * Methods implemented by a 'delegate' that controls the domain-specific logic for user management.
 */
public interface IUserDelegate {

    /**
     * Get the domain specific role type.
     *
     * @return domain specific role type
     */
    Class<? extends Role> getRoleType();

    /**
     * Get the domain specific user type.
     *
     * @return domain specific user type
     */
    Class<? extends User> getUserType();

    /**
     * Get the domain specific user fetch options type.
     *
     * @return domain specific user fetch options type
     */
    Class<? extends Enum> getFetchOptionsType();

    /**
     * Get the domain specific user input type.
     *
     * @return domain specific user input type
     */
    Class<? extends UserInput> getUserInputType();

    /**
     * Get the domain specific user input options type.
     *
     * @return domain specific user input options type
     */
    Class<? extends UserInputOptions> getUserInputOptionsType();

    /**
     * Get the domain-specific user search options type.
     * @return domain-specific user search options type
     */
    Class<? extends UserSearchOptions> getUserSearchOptionsType();

    /**
     * Get the domain specific user search result type.
     * @return domain specific user search result type
     */
    Class<? extends UserSearchResult> getUserSearchResultType();

    /**
     * Prepare the passed user input for edit.
     *
     * @param input input representation of a user
     */
    void prepareUserInputForEdit(UserInput input);

    /**
     * Update the passed user with the user input prior to adding a new user.
     *
     * @param input input representation of a user
     * @param user  persistent user to add
     */
    void prepareUserForAdd(UserInput input, User user);

    /**
     * Update the passed user with the user input prior to updating the user.
     *
     * @param input input representation of a user
     * @param user persistent user to update
     */
    void prepareUserForUpdate(UserInput input, User user);

    /**
     * Verify that important input options are correct.
     *
     * @param userId user ID to update with new options
     * @param uio    input options from the form
     */
    void prepareUserInputOptions(Long userId, UserInputOptions uio);

    /**
     * Prepare the passed search options prior to display in a form.
     * @param uso input options for user search
     */
    void prepareUserSearchOptions(UserSearchOptions uso);

    /**
     * Notify the delegate that the passed input was used to create the passed user.
     *
     * @param input input used to create user
     * @param user  user created based on input
     */
    void userAdded(UserInput input, User user);

    /**
     * Notify the delegate that the passed input was used to update the passed user.
     *
     * @param user  user updated based on input
     * @param input input used to update user
     */
    void userUpdated(User user, UserInput input);

    /**
     * Prepare the user for the form.
     * @param user user before prepare stage
     */
    void prepareUserForView(User user);

    /**
     * Do anything necessary to prepare for display of the user search results.
     * @param items domain-specific search items
     */
    void prepareUserSearchResults(List<? extends UserSearchResult> items);

    /**
     * Return the list of user input options for the passed option name.
     * @param optionName option name
     * @param qualifier qualify as necessary, or null
     * @return list of value, label pairs or data entities
     */
    List getUserInputOptions(String optionName, String qualifier);

    /**
     * Prepare the passed criteria for a user search. If there are any pre-conditions to impose on
     * the search, they should be set here.
     *
     * @param criteria partially built criteria with unspecified search conditions and sort rules
     */
    void prepareUserSearchCriteria(PredicateSearchCriteria criteria);

    /**
     * Return the list of search options for the passed option name.
     * @param optionName option name
     * @param qualifier qualifier depending on implementation
     * @return list of options
     */
    List getUserSearchOptions(String optionName, String qualifier);
}
