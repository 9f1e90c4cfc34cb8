package com.melnodor.commons.hibernate;

import java.util.List;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.transform.ResultTransformer;

/**
 * Internal class for adapting a DetachedCriteria object to work with application logic that relies on the Criteria interface, like filters and
 * search criteria for domain classes.
 */
public class DetachedCriteriaAdapter implements Criteria {

	/**
	 * Every builder call below changes this shared DetachedCriteria. The adapter keeps no state of
	 * its own, so anyone else holding the same object sees those changes.
	 */
	private DetachedCriteria detached;
	
	/**
	 * The caller keeps the DetachedCriteria. Restrictions added through the adapter build up on it
	 * and are still there when it is later made executable.
	 */
	public DetachedCriteriaAdapter(DetachedCriteria detached) {
		this.detached = detached;
	}
		
	@Override
	public String getAlias() {
		return this.detached.getAlias();
	}

	@Override
	public Criteria setProjection(Projection projection) {
		this.detached.setProjection(projection);
		// This returns the adapter, not the detached object's return value, so chained Criteria
		// calls keep going through the adapter.
		return this;
	}

	@Override
	public Criteria add(Criterion criterion) {
		this.detached.add(criterion);
		return this;
	}

	@Override
	public Criteria addOrder(Order order) {
		this.detached.addOrder(order);
		return this;
	}

	@Override
	public Criteria setFetchMode(String associationPath, FetchMode mode) throws HibernateException {
		this.detached.setFetchMode(associationPath, mode);
		return this;
	}

	@Override
	public Criteria setLockMode(LockMode lockMode) {
		this.detached.setLockMode(lockMode);
		return this;
	}

	@Override
	public Criteria setLockMode(String alias, LockMode lockMode) {
		this.detached.setLockMode(alias, lockMode);
		return this;
	}

	@Override
	public Criteria createAlias(String associationPath, String alias) throws HibernateException {
		this.detached.createAlias(associationPath, alias);
		return this;
	}

	@Override
	public Criteria createAlias(String associationPath, String alias, int joinType) throws HibernateException {
		this.detached.createAlias(associationPath, alias, joinType);
		return this;
	}

	@Override
	public Criteria createAlias(String associationPath, String alias, int joinType, Criterion withClause) throws HibernateException {
		// Join-with-clause aliases throw here. Use the two- or three-argument forms instead.
		throw new RuntimeException("Detached query doesn't support this operation");
	}

	@Override
	public Criteria createCriteria(String associationPath) throws HibernateException {
		// Criteria added later through the returned adapter apply to the association path.
		return new DetachedCriteriaAdapter(this.detached.createCriteria(associationPath));
	}

	@Override
	public Criteria createCriteria(String associationPath, int joinType) throws HibernateException {
		return new DetachedCriteriaAdapter(this.detached.createCriteria(associationPath, joinType));
	}

	@Override
	public Criteria createCriteria(String associationPath, String alias) throws HibernateException {
		return new DetachedCriteriaAdapter(this.detached.createCriteria(associationPath, alias));
	}

	@Override
	public Criteria createCriteria(String associationPath, String alias, int joinType) throws HibernateException {
		return new DetachedCriteriaAdapter(this.detached.createCriteria(associationPath, alias, joinType));
	}

	@Override
	public Criteria createCriteria(String associationPath, String alias, int joinType, Criterion withClause) throws HibernateException {
		return null;
	}

	public Criteria getExecutableCriteria(Session session) {
		// This returns a new session-bound Criteria, not this adapter. Execution settings such as
		// row limits, caching and timeout belong on that returned object.
		return this.detached.getExecutableCriteria(session);
	}

	@Override
	public Criteria setResultTransformer(ResultTransformer resultTransformer) {
		this.detached.setResultTransformer(resultTransformer);
		return this;
	}

	@Override
	public Criteria setComment(String comment) {
		this.detached.setComment(comment);
		return this;
	}

	@Override
	public Criteria setMaxResults(int maxResults) {
		/*
		 * Detached queries don't have row limits, typically they will be combined with other critteria
         * to create a query with a row limit.  Row limits should be supported at that level, not on the 
         * detached query itself
		 */
		throw new RuntimeException("Detached queries don't support this operation");
	}

	@Override
	public Criteria setFirstResult(int firstResult) {
        /*
         * Detached queries don't have row limits, typically they will be combined with other critteria
         * to create a query with a row limit.  Row limits should be supported at that level, not on the 
         * detached query itself
         */
		throw new RuntimeException("Detached queries don't support this operation");
	}

	/**
	 * Read-only state, fetch size, timeout, caching, flush and cache modes have no detached
	 * equivalent here. They throw rather than being silently dropped.
	 */
	@Override
	public boolean isReadOnlyInitialized() {
		throw new RuntimeException("Detached query doesn't support this operation");
	}

	@Override
	public boolean isReadOnly() {
		throw new RuntimeException("Detached query doesn't support this operation");
	}

	@Override
	public Criteria setReadOnly(boolean readOnly) {
		throw new RuntimeException("Detached query doesn't support this operation");
	}

	@Override
	public Criteria setFetchSize(int fetchSize) {
        /*
         * Detached queries don't have row limits, typically they will be combined with other critteria
         * to create a query with a row limit.  Row limits should be supported at that level, not by setting
         * the fetch size on the detached query itself
         */
		throw new RuntimeException("Detached queries don't support this operation");
	}

	@Override
	public Criteria setTimeout(int timeout) {
		throw new RuntimeException("Detached queries don't support this operation");
	}

	@Override
	public Criteria setCacheable(boolean cacheable) {
		throw new RuntimeException("Detached queries don't support this operation");
	}

	@Override
	public Criteria setCacheRegion(String cacheRegion) {
		throw new RuntimeException("Detached queries don't support this operation");
	}

	@Override
	public Criteria setFlushMode(FlushMode flushMode) {
		throw new RuntimeException("Detached queries don't support this operation");
	}

	@Override
	public Criteria setCacheMode(CacheMode cacheMode) {
		throw new RuntimeException("Detached queries don't support this operation");
	}

	@Override
	@SuppressWarnings("rawtypes")
	public List list() throws HibernateException {
		// The query methods always throw. Results can only be had by passing a session to
		// getExecutableCriteria.
		throw new RuntimeException("Detached queries don't support this operation");
	}

	@Override
	public ScrollableResults scroll() throws HibernateException {
		throw new RuntimeException("Detached queries don't support this operation");
	}

	@Override
	public ScrollableResults scroll(ScrollMode scrollMode) throws HibernateException {
		throw new RuntimeException("Detached queries don't support this operation");
	}

	@Override
	public Object uniqueResult() throws HibernateException {
		throw new RuntimeException("Detached queries don't support this operation");
	}

}
