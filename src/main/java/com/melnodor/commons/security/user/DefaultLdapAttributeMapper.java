/*
 * Builds an enabled UserInput from a directory entry's attributes, taking a single value each for
 * username, e-mail, first name and last name; roles are left unset.
 */
package com.melnodor.commons.security.user;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;

public class DefaultLdapAttributeMapper implements AttributesMapper {

    public Object mapFromAttributes(Attributes attributes) throws NamingException {
        UserInput input = new UserInput();

        // uid and sn are required: if either is absent, get returns null and the next call throws
        // NullPointerException, whereas mail and givenName are skipped when absent.
        Attribute uid = attributes.get("uid");
        input.setUsername(uid.get().toString());

        Attribute email = attributes.get("mail");
        if ( email != null ) input.setEmail(email.get().toString());

        Attribute givenName = attributes.get("givenName");
        if ( givenName != null ) input.setFirstName(givenName.get().toString());

        Attribute sn = attributes.get("sn");
        input.setLastName(sn.get().toString());

        input.setEnabled(true);

        //roles are not mapped from the attributes, so leave them empty

        return input;
    }
}
