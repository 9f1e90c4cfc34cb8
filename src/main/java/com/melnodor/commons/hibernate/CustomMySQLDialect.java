/*
 * Adds reseed statements to the MySQL dialect. Identity reseeding sets the table's auto_increment
 * counter; sequence reseeding always throws a MappingException.
 */
package com.melnodor.commons.hibernate;

import org.hibernate.MappingException;
import org.hibernate.dialect.MySQLDialect;

public class CustomMySQLDialect extends MySQLDialect implements IDialectExtension
{
	public CustomMySQLDialect()
	{
		
	}
	
	@Override
	public String getReseedIdentityColumnSQL(String tableName, String columnName, int seedValue)
	{
		// MySQL keeps one counter per table, so columnName is not needed. Example: orders, id, 100
		// give alter table orders auto_increment = 100.
		return "alter table " + tableName + " auto_increment = " + seedValue;
	}

	@Override
	public String getReseedSequenceGeneratorSQL(String sequenceName, int seedValue)
	{
		throw new MappingException("Dialect does not support sequences");
	}
}
