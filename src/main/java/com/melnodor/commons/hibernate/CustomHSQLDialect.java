/*
 * Makes the HSQL dialect map both JDBC BOOLEAN and BIT to boolean, for column definitions and for
 * reading results back.
 */
package com.melnodor.commons.hibernate;

import org.hibernate.dialect.HSQLDialect;

public class CustomHSQLDialect extends HSQLDialect
{
	public CustomHSQLDialect()
	{
		registerColumnType(java.sql.Types.BOOLEAN, "boolean");
		
		registerHibernateType(java.sql.Types.BOOLEAN, "boolean");
		
		registerColumnType(java.sql.Types.BIT, "boolean");
		
		registerHibernateType(java.sql.Types.BIT, "boolean");
	}
}
