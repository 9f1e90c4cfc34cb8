/*
 * Supplies the base domain classes for every type query and does nothing in every hook, so user
 * management runs with the stock Role, User, UserInput and related types. Prepare and notify
 * methods leave their arguments unchanged, and both option lookups give an empty list whatever the
 * name or qualifier.
 */
package com.melnodor.commons.security.user;

import com.melnodor.commons.dao.PredicateSearchCriteria;
import com.melnodor.commons.domain.Role;
import com.melnodor.commons.domain.User;

import java.util.Collections;
import java.util.List;

/**
 * Null implementation of the IUserDelegate.
 */
public class DefaultUserDelegate implements IUserDelegate {

    public Class<? extends Role> getRoleType() {
        return Role.class;
    }

    public Class<? extends User> getUserType() {
        return User.class;
    }

    /**
     * UserFetchOptions must be an enum for this to match the declared Class<? extends Enum>.
     */
    public Class<? extends Enum> getFetchOptionsType() {
        return UserFetchOptions.class;
    }

    public Class<? extends UserInput> getUserInputType() {
        return UserInput.class;
    }

    public Class<? extends UserInputOptions> getUserInputOptionsType() {
        return UserInputOptions.class;
    }

    public Class<? extends UserSearchOptions> getUserSearchOptionsType() {
        return UserSearchOptions.class;
    }

    public Class<? extends UserSearchResult> getUserSearchResultType() {
        return UserSearchResult.class;
    }

    public void prepareUserInputForEdit(UserInput input) {
    }

    public void prepareUserForAdd(UserInput input, User user) {
    }

    public void prepareUserForUpdate(UserInput input, User user) {
    }

    public void prepareUserInputOptions(Long userId, UserInputOptions uio) {
    }

    public void prepareUserSearchOptions(UserSearchOptions uso) {
    }

    public void userAdded(UserInput input, User user) {
    }

    public void userUpdated(User user, UserInput input) {
    }

    public void prepareUserForView(User user) {
    }

    public void prepareUserSearchResults(List<? extends UserSearchResult> items) {
    }

    /**
     * Collections.EMPTY_LIST is a shared immutable list, so adding to the result throws
     * UnsupportedOperationException.
     */
    public List getUserInputOptions(String optionName, String qualifier) {
        return Collections.EMPTY_LIST;
    }

    public void prepareUserSearchCriteria(PredicateSearchCriteria criteria) {
    }

    public List getUserSearchOptions(String optionName, String qualifier) {
        return Collections.EMPTY_LIST;
    }
}
