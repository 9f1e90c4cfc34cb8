/*
 * Oracle 9i dialect whose native id generator is TableNameSequenceGenerator, so ids come from
 * sequences named after tables. Identity-column reseeding throws a MappingException, while
 * sequence reseeding alters the sequence derived from a table name.
 */
package com.melnodor.commons.hibernate;

import org.hibernate.MappingException;
import org.hibernate.dialect.Oracle9iDialect;

public class CustomOracle9iDialect extends Oracle9iDialect implements IDialectExtension
{
	@Override
	public Class getNativeIdentifierGeneratorClass()
	{		
		return TableNameSequenceGenerator.class;
	}

	@Override
	public String getReseedIdentityColumnSQL(String tableName, String columnName, int seedValue)
	{	
		throw new MappingException("Dialect does not support identity columns");
	}

	@Override
	public String getReseedSequenceGeneratorSQL(String tableName, int seedValue)
	{
		// The parameter is a table name, turned into the sequence name by
		// TableNameSequenceGenerator. With seed 500 the statement sets that sequence's minvalue to
		// 500.
		String sequenceName = TableNameSequenceGenerator.deriveSequenceName(tableName);
		
		return "alter sequence " + sequenceName + " minvalue " + seedValue;
	}
}
