package com.melnodor.commons.security.user;

import com.melnodor.commons.data.LabelValuePair;

import java.util.List;

public interface ILdapEnabledUserService extends IUserService {

    List<LabelValuePair<String>> searchDirectoryUsers(String searchTerm, boolean ignoreCase);

    UserInput getUserInputFromDirectory(String login);


}
