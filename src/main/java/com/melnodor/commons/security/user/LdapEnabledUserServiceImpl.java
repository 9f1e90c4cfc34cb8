/*
 * Extends the local user service with directory lookups over LDAP, while the local store stays the
 * source of authenticated users. When an LdapTemplate is injected, searchDirectoryUsers reads the
 * member list of a configured group entry, pulls a user ID out of each member value with a regex
 * and returns the matching IDs sorted. getUserInputFromDirectory maps one directory entry, found
 * by uid, into a UserInput through a pluggable attribute mapper. As the Spring Security context
 * mapper, the class resolves a directory-authenticated name to the local user record. With no
 * template, both lookups throw at call time.
 */
package com.melnodor.commons.security.user;

import com.melnodor.commons.data.LabelValuePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.LdapEncoder;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link ILdapEnabledUserService}.
 *
 */
public class LdapEnabledUserServiceImpl extends UserServiceImpl implements ILdapEnabledUserService, ApplicationContextAware, InitializingBean, UserDetailsContextMapper {
    private static Logger logger = LoggerFactory.getLogger(LdapEnabledUserServiceImpl.class);
    
    /**
     * LDAP template
     */
    @Autowired(required = false)
    private LdapTemplate ldapTemplate;
    
    /**
     * The base DN to search for external users
     */
    private String ldapUserSearchBaseDn;
    
    /**
     * <p>The base DN to search for external user groups</p>
     * 
     * <p>This is where {@link #searchDirectoryUsers(String, boolean)}
     * searches for external user login names.</p>
     */
    private String ldapGroupSearchBaseDn;
    
    /**
     * The LDAP filter query that identifies the group of external users
     */
    private String ldapGroupSearchFilter;
    
    /**
     * The LDAP entry attribute from which to parse user names
     * (from the group identified by {@link #ldapGroupSearchFilter})
     */
    private String ldapGroupMembersAttribute;
    
    /**
     * Regex pattern that identifies where the user ID is in the above attribute.
     */
    private String ldapGroupMemberIdPattern;
    
    /**
     * Mapper for looking up/updating user attributes for a given username
     */
    protected AttributesMapper ldapAttributeMapper = new DefaultLdapAttributeMapper();
    
    /**
     * Application context
     */
    private ApplicationContext applicationContext;
    
    /**
     * {@inheritDoc}
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * @return the ldapUserSearchBaseDn
     */
    public String getLdapUserSearchBaseDn() {
        return ldapUserSearchBaseDn;
    }

    /**
     * @param ldapUserSearchBaseDn the ldapUserSearchBaseDn to set
     */
    public void setLdapUserSearchBaseDn(String ldapUserSearchBaseDn) {
        this.ldapUserSearchBaseDn = ldapUserSearchBaseDn;
    }

    /**
     * @param ldapGroupSearchBaseDn the ldapGroupSearchBaseDn to set
     */
    @Required
    public void setLdapGroupSearchBaseDn(String ldapGroupSearchBaseDn) {
        this.ldapGroupSearchBaseDn = ldapGroupSearchBaseDn;
    }

    /**
     * @param ldapGroupSearchFilter the filter to set
     */
    @Required
    public void setLdapGroupSearchFilter(String ldapGroupSearchFilter) {
        this.ldapGroupSearchFilter = ldapGroupSearchFilter;
    }

    /**
     * @param ldapGroupEntryAttribute
     */
    @Required
    public void setLdapGroupMembersAttribute(String ldapGroupEntryAttribute) {
        this.ldapGroupMembersAttribute = ldapGroupEntryAttribute;
    }
    
    /**
     * @param ldapGroupMemberIdPattern the ldapGroupMemberIdPattern to set
     */
    @Required
    public void setLdapGroupMemberIdPattern(String ldapGroupMemberIdPattern) {
        this.ldapGroupMemberIdPattern = ldapGroupMemberIdPattern;
    }

    /**
     * Allows overriding the default user attribute mapping with a XXXXLdapAttributeMapper of choice
     * 
     * @param ldapAttributeMapperClass The canonical class name
     */
    @Required
    public void setLdapAttributeMapperClass(String ldapAttributeMapperClass) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Loads the named class and builds it through its no-argument constructor, replacing
        // DefaultLdapAttributeMapper. The class must implement AttributesMapper and, for
        // getUserInputFromDirectory, return a UserInput for each entry. A bad name, or a class
        // without an accessible no-argument constructor, fails bean configuration with one of the
        // declared exceptions.
        ldapAttributeMapper = (AttributesMapper) Class.forName(ldapAttributeMapperClass).newInstance();
    }
    
    
    /**
     * {@inheritDoc}
     */
    public void afterPropertiesSet() throws Exception {
        // UserServiceImpl's own set-up, such as the default password generator
        super.afterPropertiesSet();
        // The pattern, members attribute and user search base DN are checked only when a template
        // was injected, so an application without LDAP starts with them unset; the group base DN
        // and filter are marked @Required instead.
        if (ldapTemplate != null) {
            if (StringUtils.isBlank(ldapGroupMemberIdPattern)) throw new Exception("");
            if (StringUtils.isBlank(ldapGroupMembersAttribute)) throw new Exception("");
            if (StringUtils.isBlank(ldapUserSearchBaseDn)) throw new Exception("");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Transactional(propagation=Propagation.REQUIRED,isolation=Isolation.READ_COMMITTED,readOnly=true)
    public List<LabelValuePair<String>> searchDirectoryUsers(String searchTerm, boolean excludeLocalUsers) {
        // An absent template means LDAP was not configured; getUserInputFromDirectory uses the
        // same guard.
        if (ldapTemplate == null) throw new RuntimeException("Cannot query for external users--no LDAP configuration specified.");
        // The mapper collects every value of the members attribute from each entry the group
        // filter matches, so results holds one list of member values per matching group entry.
        List results = ldapTemplate.search(ldapGroupSearchBaseDn, ldapGroupSearchFilter, new AttributesMapper() {
            
            @SuppressWarnings("unchecked")
            public Object mapFromAttributes(Attributes attributes) throws NamingException {
                List<String> dns = new ArrayList<String>();
                Attribute attr = attributes.get(ldapGroupMembersAttribute);
                NamingEnumeration<?> enumer = attr.getAll();
                while (enumer.hasMoreElements()) {
                    String userDn = (String)enumer.nextElement();
                    dns.add(userDn);
                }
                return dns;
            }
        });
        // Only the first matching group entry is used below; finding none is treated as a
        // configuration error rather than as an empty result.
        if (results.size() == 0) {
            throw new RuntimeException(String.format("No LDAP entry found: base=%s, filter=(%s)", ldapGroupSearchBaseDn, ldapGroupSearchFilter));
        }
        @SuppressWarnings("unchecked")
        List<String> dns = (List<String>)results.get(0);
        Set<String> usedLogins = new HashSet<String>();
        // Local usernames are loaded only when they are to be excluded, and into a set so each
        // check below is a constant-time lookup.
        if (excludeLocalUsers) {
            List<String> allUserNames = entityManager.executeQuery(String.class, "select u.username from User u");
            usedLogins.addAll(allUserNames);
        }

        List<LabelValuePair<String>> usernames = new ArrayList<LabelValuePair<String>>(dns.size());
        Pattern regex = Pattern.compile(ldapGroupMemberIdPattern);
        for (String dn : dns) {
            Matcher matcher = regex.matcher(dn);
            if (matcher.find()) {
                // find() with group(0) takes the first part of the value that the whole pattern
                // matches, not a capture group. For example, with the pattern (?<=uid=)[^,]+ the
                // value uid=jdoe,ou=people,dc=example,dc=org yields jdoe, while a value with no
                // match goes to the warning below and is skipped.
                String userId = matcher.group(0);
                logger.debug("Parsed user ID {} from ldap attribute {}", userId, dn);
                // A blank search term matches every user ID
                if (StringUtils.isNotBlank(searchTerm) && !userId.contains(searchTerm)) {
                    // The term test is a case-sensitive substring check, so jd keeps jdoe while JD
                    // drops it.
                    continue;
                }
                if (excludeLocalUsers && usedLogins.contains(userId)) {
                    logger.debug("Skipping external user ID {}, already in local database", userId);
                    continue;
                }
                // Label and value are both the user ID; members that yield the same ID are each
                // added, so duplicates stay in the list.
                usernames.add(new LabelValuePair<String>(userId, userId));
            } else {
                logger.warn("Failed to parse user ID from ldap attribute {}", dn);
            }
            
        }
        // String.compareTo orders by UTF-16 code unit, so uppercase IDs sort before lowercase ones
        // (Zoe before adam).
        Collections.sort(usernames, new Comparator<LabelValuePair<String>>(){

            @Override
            public int compare(LabelValuePair<String> o1, LabelValuePair<String> o2) {
                // Ignoring label, which is currently always equal to the value
                return o1.getValue().compareTo(o2.getValue());
            }
            
        });
        return usernames;
    }
    
    /**
     * {@inheritDoc}
     */
    public UserInput getUserInputFromDirectory(String username) {
        if (ldapTemplate == null) throw new RuntimeException("Cannot query for external users--no LDAP configuration specified.");
        // LdapEncoder.filterEncode escapes filter special characters such as *, ( and ), so a name
        // like a*b searches for that literal name instead of acting as a wildcard. Only the first
        // matching entry is returned, cast to UserInput; no match gives null.
        List result = ldapTemplate.search(ldapUserSearchBaseDn, "uid="+LdapEncoder.filterEncode(username) , ldapAttributeMapper);
        if (result.size() > 0) {
            return (UserInput) result.get(0);
        } else {
            return null;
        }
    }
    
    /**
     * Allows integration with IUserService
     */
    @Transactional(propagation=Propagation.MANDATORY,isolation=Isolation.READ_COMMITTED,readOnly=true)
    public UserDetails mapUserFromContext(DirContextOperations dirContextOperations, String username, Collection<GrantedAuthority> grantedAuthorities) {
        // Ignores the directory entry and the authorities it supplied and returns the local user
        // for the name, so the local store decides the user's details. MANDATORY propagation makes
        // the call fail unless a transaction is already open.
        return loadUserByUsername(username);
    }
    
    /**
     * {@inheritDoc}
     */
    public void mapUserToContext(UserDetails userDetails, DirContextAdapter dirContextAdapter) {
        throw new UnsupportedOperationException("Not implemented");
    }
}
