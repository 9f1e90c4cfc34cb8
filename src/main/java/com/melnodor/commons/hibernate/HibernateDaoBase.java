package com.melnodor.commons.hibernate;

import com.melnodor.commons.dao.IDaoBase;

/**
 * Spring/Hibernate DAO base kept for older code; all of its operations are inherited from HibernateEntityManager.
 */
@Deprecated
public class HibernateDaoBase extends HibernateEntityManager implements IDaoBase {
    
}
