/*
 * Adds reseed SQL to Hibernate's MySQL dialect. A table named orders with seed 100 gives alter
 * table orders auto_increment = 100, while any sequence reseed throws MappingException.
 */
package com.melnodor.commons.mysql;

import com.melnodor.commons.hibernate.IDialectExtension;

import org.hibernate.MappingException;
import org.hibernate.dialect.MySQLDialect;

public class CustomMySQLDialect extends MySQLDialect implements IDialectExtension
{
	@Override
	public String getReseedIdentityColumnSQL(String tableName, String columnName, int seedValue)
	{
		return "alter table " + tableName + " auto_increment = " + seedValue;
	}

	/**
	 * MySQL does not support sequences necessarily.
	 */
	@Override
	public String getReseedSequenceGeneratorSQL(String sequenceName, int seedValue)
	{
		throw new MappingException("Dialect does not support sequences");
	}
}
