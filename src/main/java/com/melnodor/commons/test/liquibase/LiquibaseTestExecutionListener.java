/*
 * Runs Liquibase changelog files named by @ChangeSets around Spring tests and rolls back the
 * method-level ones afterwards. beforeTestClass applies the class's files, optionally dropping
 * existing objects first, and then tags the database. beforeTestMethod applies the method's files
 * and records how many change sets each file had pending. afterTestMethod rolls the method's files
 * back to the class tag, or by those counts when no tag was stored. The hooks share state only
 * through the test context attributes "rollbackTag" and "rollbackCounts", and each hook opens its
 * own connection through buildDatabaseConnection and closes it in a finally block.
 */
package com.melnodor.commons.test.liquibase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import liquibase.Liquibase;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.HsqlConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.RollbackFailedException;
import liquibase.exception.RollbackImpossibleException;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.TestContext;
import org.springframework.test.context.TestExecutionListener;

/**
 * A spring test execution listener to run changeset files when a particular 
 * application context is bootstrapped, before each method, and then roll 
 * back any changes in each test method.
 */
public class LiquibaseTestExecutionListener implements TestExecutionListener
{
  private Logger logger = LoggerFactory.getLogger( LiquibaseTestExecutionListener.class );

  @Override
  public void beforeTestClass( TestContext testContext ) throws Exception
  {
    // Only an annotation on the class itself is read here. Without one nothing runs and no
    // rollback tag is stored, so afterTestMethod falls back to counts.
    ChangeSets changeSets = testContext.getTestClass().getAnnotation( ChangeSets.class );
    if ( changeSets != null )
    {
      DatabaseConnection connection = null;
      try
      {
        connection = buildDatabaseConnection( changeSets, testContext.getApplicationContext() );
        // Files run in array order against one shared connection, each with its own Liquibase
        // instance and classpath resource accessor.
        for ( int i = 0; i < changeSets.value().length; i++ )
        {
          String changeSetFile = changeSets.value()[i];
          
          ResourceAccessor ra = new ClassLoaderResourceAccessor();
          Liquibase liquibase = new Liquibase( changeSetFile, ra, connection );
          
          //drop everything (not on hsql) before we create our database
          //but only once, before running all changesets!
          if ( i == 0 && !(connection instanceof HsqlConnection) && changeSets.dropAll() )
          {
            // Skipped for an HsqlConnection, which buildDatabaseConnection chooses when its probe
            // query succeeds. With files {a, b}, only a's Liquibase drops, so nothing is dropped
            // between a's update and b's update.
            liquibase.dropAll();
          }
  
          liquibase.update( changeSets.contexts() );
          
          //tag after the last changeSet for rolling back later
          if ( i == changeSets.value().length - 1 )
          {
            // The tag names the class, e.g. "rollback.com.example.FooTest". It is placed only
            // after the last file, so rolling back to it keeps every class-level change and undoes
            // only what was applied later.
            String rollbackTag = "rollback." + testContext.getTestClass().getName();
            // afterTestMethod reads this attribute to choose a rollback to the tag over a rollback
            // by counts.
            testContext.setAttribute( "rollbackTag", rollbackTag );
            liquibase.tag( rollbackTag );
          }
        }
      }
      finally
      {
        // connection stays null when buildDatabaseConnection throws, so only an opened connection
        // is closed.
        if ( connection != null )
        {
          connection.close();
        }
      }
    }
  }

  @Override
  public void prepareTestInstance( TestContext testContext ) throws Exception
  {
    //nothing    
  }

  /**
   * Applies method-level changesets with no drop and no tag. afterTestMethod then rolls these back
   * to the class-level tag, or, when the class has none, by the number of change sets each file
   * ran here.
   */
  @Override
  public void beforeTestMethod( TestContext testContext ) throws Exception
  {
    ChangeSets changeSets = testContext.getTestMethod().getAnnotation( ChangeSets.class );
    if ( changeSets != null )
    {
      DatabaseConnection connection = null;
      try
      {
        connection = buildDatabaseConnection( changeSets, testContext.getApplicationContext() );
        // One slot per file, filled in the order the files are applied, so afterTestMethod can
        // pair index i with file i.
        int[] rollbackCounts = new int[changeSets.value().length];
        for ( int i = 0; i < changeSets.value().length; i++ )
        {
          String changeSetFile = changeSets.value()[i];

          ResourceAccessor ra = new ClassLoaderResourceAccessor();
          Liquibase liquibase = new Liquibase( changeSetFile, ra, connection );
  
          // Counted before the update so it covers exactly what this update applies: a file with 3
          // pending change sets records 3.
          rollbackCounts[i] = liquibase.listUnrunChangeSets( changeSets.contexts() ).size();
          liquibase.update( changeSets.contexts() );
        }
        testContext.setAttribute( "rollbackCounts", rollbackCounts );
      }
      finally 
      {
        if ( connection != null )
        {
          connection.close();
        }
      }
    }
  }

  @Override
  public void afterTestMethod( TestContext testContext ) throws Exception
  {
    // Either attribute may be null: the tag exists only after a class-level @ChangeSets, and the
    // counts only after a method-level one ran in beforeTestMethod.
    String rollbackTag = (String)testContext.getAttribute( "rollbackTag" );
    int[] rollbackCounts = (int[])testContext.getAttribute( "rollbackCounts" );
    
    // A method without its own annotation rolls nothing back, so class-level changes stay in place
    // between methods.
    ChangeSets changeSets = testContext.getTestMethod().getAnnotation( ChangeSets.class );
    if ( changeSets != null )
    {
      DatabaseConnection connection = null;
      try
      {
        connection = buildDatabaseConnection( changeSets, testContext.getApplicationContext() );
        for ( int i = 0; i < changeSets.value().length; i++ )
        {
          String changeSetFile = changeSets.value()[i];
          
          ResourceAccessor ra = new ClassLoaderResourceAccessor();
          Liquibase liquibase = new Liquibase( changeSetFile, ra, connection );
  
          if ( rollbackTag != null )
          {
            // Each method file is rolled back to the class tag, undoing that file's change sets
            // applied after the tag.
            liquibase.rollback( rollbackTag, changeSets.contexts() );
          }
          else
          {
            // Without a tag, file i is rolled back by the count recorded for it, e.g. 3 change
            // sets for a file that had 3 pending.
            liquibase.rollback( rollbackCounts[i], changeSets.contexts() );
          }
        }
      }
      catch ( RollbackFailedException ex )
      {
        // Liquibase wraps the RollbackImpossibleException of a change set without a rollback
        if ( !( ex.getCause() instanceof RollbackImpossibleException ) )
        {
          throw ex;
        }
        //explain that the changelog file is missing a rollback element
        throw new UnsupportedOperationException( "Your liquibase changeset must have a rollback element " +
                                                 "for unit testing.  If you have no rollback steps to perform, " +
                                                 "simply add an empty <rollback></rollback> element" );
      }
      finally 
      {
        if ( connection != null )
        {
          connection.close();
        }
      }
    }
  }

  @Override
  public void afterTestClass( TestContext testContext ) throws Exception
  {
    //nothing for now
  }

  /**
   * Picks the DataSource bean by the annotation's name, or by type when the name is empty. It then
   * wraps a new JDBC connection in the Liquibase connection type that suits the database.
   */
  private DatabaseConnection buildDatabaseConnection( ChangeSets changeSets, ApplicationContext context )
  {
    DataSource ds;
    if ( changeSets.dataSource().equals( "" ) )
    {
      ds = context.getBean( DataSource.class );
    }
    else
    {
      ds = context.getBean( changeSets.dataSource(), DataSource.class );
    }
    DatabaseConnection connection = null;
    
    try
    {
      Connection conn = ds.getConnection();
      Statement stmt = conn.createStatement();
      try
      {
        // The probe reads an HSQLDB system table. If it succeeds the connection is treated as
        // HSQLDB; any SQLException here selects the generic JdbcConnection instead.
        stmt.execute( "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS" );
        connection = new HsqlConnection( conn );
      }
      catch(SQLException e)
      {
        //not usign HSQL, but a more standards-compliant connection
        connection = new JdbcConnection( conn );
      }
      finally
      {
        // Only the probe statement is closed here; the caller closes the returned connection.
        stmt.close();
      }
    }
    catch ( SQLException ex )
    {
      // Failing to get a connection or create the statement is rethrown unchecked, with the data
      // source's toString in the message.
      throw new RuntimeException( "Could not establish database connection using data source " + ds );
    }
    
    return connection;
  }
}
