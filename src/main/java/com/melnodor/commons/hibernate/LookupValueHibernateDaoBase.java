/*
 * Reads enabled lookup values of a caller-given LookupValue subclass with Hibernate Criteria on
 * the inherited session, each query built and run in a single call. The methods differ in how
 * custom entries and the parent are filtered and in the shape of the result: three return lists
 * sorted by displayOrder, and one returns a map keyed by id.
 */
package com.melnodor.commons.hibernate;

import com.melnodor.commons.dao.ILookupValueDaoBase;
import com.melnodor.commons.domain.LookupValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class LookupValueHibernateDaoBase extends HibernateDaoBase implements ILookupValueDaoBase {

	@SuppressWarnings("unchecked")
	@Override
	public <T extends LookupValue> List<T> findAllEnabled(Class<T> lookupClass) {
		Criteria query = this.getSession().createCriteria(lookupClass);
		query.add(Restrictions.eq("enabled", true));
		// Custom entries are left out here; findAllEnabledIncluding is the way to get chosen ones
		// back.
		query.add(Restrictions.eq("customEntry", false));
		query.addOrder(Order.asc("displayOrder"));
		
		return query.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends LookupValue> Map<Integer, T> mapAllEnabled(Class<T> lookupClass) {
		Criteria query = this.getSession().createCriteria(lookupClass);
		query.add(Restrictions.eq("enabled", true));
		query.add(Restrictions.eq("customEntry", false));		
		List<T> results = query.list();
		
		// Keyed by getId(); a HashMap keeps no order, so this query adds no displayOrder sort.
		Map<Integer, T> map = new HashMap<Integer, T>();
		for(T result : results) {
			map.put(result.getId(), result);
		}
		return map;
	}

	public <T extends LookupValue> List<T> findAllEnabledIncluding(Class<T> lookupClass, Integer[] customValueIds) {
		Criteria query = this.getSession().createCriteria(lookupClass);
		query.add(Restrictions.eq("enabled", true));
		// Custom entries still have to be enabled. For example, with ids {7} a disabled custom
		// entry 7 is excluded.
		// With no ids asked for, only the non-custom entries: SQL has no empty "in ()".
		query.add(ArrayUtils.isEmpty(customValueIds) ? Restrictions.eq("customEntry", false)
				: Restrictions.or(Restrictions.eq("customEntry", false), Restrictions.in("id", customValueIds)));
		query.addOrder(Order.asc("displayOrder"));

		return query.list();
	}

	public <T extends LookupValue> List<T> findAllEnabledAssignedToParent(Class<T> lookupClass, int parentId) {
		   Criteria query = this.getSession().createCriteria(lookupClass);
	        query.add(Restrictions.eq("enabled", true));
	        // The customEntry flag is not checked here, so enabled custom entries under the parent
	        // come back too; a row with no parent never matches.
	        query.add(Restrictions.eq("parent.id", parentId));
	        query.addOrder(Order.asc("displayOrder"));
	        
	        return query.list();		
	}
	
}
