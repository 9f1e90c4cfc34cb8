package com.melnodor.commons.security.user;

import com.melnodor.commons.data.LabelValuePair;

import java.util.List;

public interface ILdapEnabledUserService extends IUserService {

    /**
     * The IDs of the directory group's members that contain the search term, less those of local
     * users when excludeLocalUsers is set.
     */
    List<LabelValuePair<String>> searchDirectoryUsers(String searchTerm, boolean excludeLocalUsers);

    UserInput getUserInputFromDirectory(String login);


}
