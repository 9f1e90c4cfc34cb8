package com.melnodor.commons.test.liquibase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the changesets to run before unit testing a spring application
 * context or class.  This annotation may be used to run changesets just before
 * the unit test class starts, just before an individual test method runs, 
 * or both.
 * By specifying the name of the DataSource, changesets will run against any 
 * database you chose.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ChangeSets {
    
    /**
     * One or more files to run as the changeSets, relative to the 
     * classpath
     */
    String[] value();
    
    /**
     * The name of the DataSource bean to use for the changesets.  
     * If this value is not provided, the bean of type
     * javax.sql.DataSource will be used. 
     */
    String dataSource() default "";
    
    /**
     * Comma seperated list of contexts to run changesets for
     */
    String contexts() default "";
    
    /**
     * If true, drop all existing liquibase managed objects 
     * before running changeSets.
     * This is not done on HsqlDB connections.
     */
    boolean dropAll() default false;
    
}
