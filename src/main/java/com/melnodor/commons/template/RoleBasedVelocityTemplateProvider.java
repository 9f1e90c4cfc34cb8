/*
 * Picks a role-specific Velocity template. The user's roles are sorted by code, ascending or, with
 * reverseRoleOrder, descending, and the first existing templateDirectory/name_CODE.vm wins.
 * Otherwise name.vm is used, and a missing name.vm throws. Classpath existence checks are cached
 * per path, misses included.
 */
package com.melnodor.commons.template;

import com.melnodor.commons.domain.Role;
import com.melnodor.commons.domain.User;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class RoleBasedVelocityTemplateProvider extends VelocityTemplateProvider {
	
	private HashMap<String, Boolean> resourceLookups = new HashMap<String, Boolean>();
	protected boolean reverseRoleOrder;
	
	
	/**
	 * @param reverseRoleOrder the reverseRoleOrder to set
	 */
	public void setReverseRoleOrder(boolean reverseRoleOrder) {
		this.reverseRoleOrder = reverseRoleOrder;
	}


	/* (non-Javadoc)
	 * @see com.melnodor.commons.template.VelocityTemplateProvider#resolveTemplatePath(java.lang.String, com.melnodor.commons.domain.User)
	 */
	@Override
	protected String resolveTemplatePath(String templatePath, User user) {

		// Copied into a final local so the anonymous comparator can read it.
		final boolean reverse = reverseRoleOrder;
		
		if ( user != null ) {
			
			List<Role> userRoles = user.getRoles();
			if ( userRoles.size() > 1 ) {
				// Sorts the list that getRoles returned, in place.
				Collections.sort( userRoles, new Comparator<Role>() {
					@Override
					public int compare(Role o1, Role o2) {
						if ( reverse ) {
							// For codes ADMIN and USER, ascending order tries name_ADMIN.vm first;
							// reversed order tries name_USER.vm first.
							return o2.getCode().compareTo( o1.getCode() );
						}
						return o1.getCode().compareTo( o2.getCode() );
					}
				});
			}
			
			for ( Role role : userRoles ) {
				String resourcePath = templateDirectory + "/" + templatePath + "_" + role.getCode() + ".vm";
				// The first role whose file exists decides; later roles are not checked.
				if ( findResourceUsingClassLoader( resourcePath ) ) {
					return resourcePath;
				}
			}
			
		}
		
		/* since no role template was found for the user, or there was no user, try the template directly */
		String resourcePath = templateDirectory + "/" + templatePath + ".vm";
		if ( ! findResourceUsingClassLoader( resourcePath ) ) {
			throw new RuntimeException("Could not find template " + templatePath + " for any role");
		}
		
		return resourcePath;
	}

	
	protected boolean findResourceUsingClassLoader(String resourcePath) {
		
		Boolean found = resourceLookups.get( resourcePath );
		if ( found == null ) {
			found = (null != getClass().getResource( resourcePath ));
			resourceLookups.put( resourcePath, found );
		}
		
		return found;
		
	}

}
