/*
 * Hibernate UserType that stores java.util.Date properties in one TIMESTAMP column. Reads turn the
 * Timestamp into a plain Date. Writes accept any Date, passing Timestamps through and converting
 * other Dates by their millisecond instant. Because Date is mutable, deepCopy, disassemble,
 * assemble and replace each hand out a clone, so the entity, Hibernate's snapshot and the cache
 * never share one object.
 */
package com.melnodor.commons.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

public class DateTimeType implements UserType
{
	/**
	 * One column, which is why nullSafeGet reads only names[0].
	 */
	private static final int[] SQL_TYPES =
	{
		java.sql.Types.TIMESTAMP
	};

	@Override
	public Class returnedClass()
	{
		return java.util.Date.class;
	}

	@Override
	public int[] sqlTypes()
	{
		return SQL_TYPES;
	}

	@Override
	public boolean equals(Object x, Object y) throws HibernateException
	{
		if (x == y)
		{
			return true;
		}
		if (x == null || y == null)
		{
			return false;
		}
		java.util.Date xDate = (java.util.Date) x;
		java.util.Date yDate = (java.util.Date) y;
		// By instant, since Timestamp.equals is false for a plain Date
		return xDate.getTime() == yDate.getTime();
	}

	@Override
	public int hashCode(Object o) throws HibernateException
	{
		// Date.hashCode is computed from getTime, so two values equal by instant in equals also
		// hash alike.
		java.util.Date date = (java.util.Date) o;

		return (date.hashCode());

	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException
	{
		Timestamp timestamp = rs.getTimestamp(names[0]);

		if (timestamp == null)
		{
			return null;
		}
		else
		{
			// Copying only the millisecond instant drops any sub-millisecond nanos and gives the
			// entity a plain Date.
			return new java.util.Date(timestamp.getTime());
		}
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException
	{
		if (value == null)
		{
			// A null property is written as SQL NULL.
			st.setTimestamp(index, null);
		}
		else
		{
			// A non-Date value fails with its actual class named in the message.
			if (!java.util.Date.class.isAssignableFrom(value.getClass()))
			{
				throw new IllegalArgumentException("Received value is not a [java.util.Date] but [" + value.getClass() + "]");
			}

			Timestamp tstamp = null;

			if (value instanceof java.sql.Timestamp)
			{
				// A Timestamp is bound as it is, keeping its nanos.
				tstamp = (java.sql.Timestamp) value;
			}
			else
			{
				// convert the plain java.util.Date to a java.sql.Timestamp
				tstamp = new java.sql.Timestamp(((java.util.Date) value).getTime());
			}

			st.setTimestamp(index, tstamp);
		}
	}

	@Override
	public Object deepCopy(Object value) throws HibernateException
	{
		// Date is mutable, so copy it by cloning

		if (value == null)
		{
			return null;
		}
		else
		{
			return ((java.util.Date) value).clone();
		}

	}

	@Override
	public boolean isMutable()
	{
		// Being mutable, values go through deepCopy for Hibernate's snapshot, and dirty checks
		// compare via equals above.
		return true;
	}

	@Override
	public Serializable disassemble(Object value) throws HibernateException
	{
		if (value == null)
		{
			return null;
		}

		// The cached form is a separate clone, so later edits to the entity's Date don't change
		// the cache.
		return (java.util.Date) ((java.util.Date) value).clone();

	}

	@Override
	public Object assemble(Serializable cached, Object owner) throws HibernateException
	{
		java.util.Date date = (java.util.Date) cached;

		if (date == null)
		{
			return null;
		}
		else
		{
			return (java.util.Date) date.clone();
		}
	}

	@Override
	public Object replace(Object original, Object target, Object owner) throws HibernateException
	{
		java.util.Date date = (java.util.Date) original;

		// Returns a clone of original, ignoring target and owner.
		return date == null ? null : date.clone();
	}
}
