package com.melnodor.commons.hibernate;

/**
 * Interface for injecting database specific functionality into the Hibernate dialect classes.  Hibernate's API has a pretty 
 * restrictive feature set for some areas (like sequence generator classes), making it difficult to provide a more sophisticated
 * level of functionality.  There are also certain types of common SQL that are database-specific so there for for the dialect 
 * classes to support this.  This can be used to augment specific database specific functionality to the dialect class.
 */
public interface IDialectExtension {
	
	/**
	 * Get a sequence generator's reseed SQL for this database.
	 */
	public String getReseedSequenceGeneratorSQL(String sequenceName, int newSeedValue);
	
	/**
	 * Get a table's identity column reseed SQL for this database.
	 */
	public String getReseedIdentityColumnSQL(String tableName, String columnName, int newSeedValue);
	
}
