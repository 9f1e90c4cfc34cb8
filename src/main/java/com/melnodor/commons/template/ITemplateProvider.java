/*
 * Looks up a template by name, optionally choosing a variant per user.
 */
package com.melnodor.commons.template;

import com.melnodor.commons.domain.User;

public interface ITemplateProvider {

	ITemplate getTemplateForUser(String name, User user);
	ITemplate getTemplate(String name);
	
}
