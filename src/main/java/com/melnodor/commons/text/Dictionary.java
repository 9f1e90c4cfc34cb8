/*
 * Loads a word list from the system dictionary file into static fields on first use and draws
 * random words, phrases and email addresses from it. getRandomWord() loads the full list, and
 * getRandomWord(int) also groups that list by word length. getRandomPhrase builds on the length
 * lookup, while getRandomEmailAddress builds on the full-list lookup. When neither dictionary path
 * exists, a three-word list is used instead.
 */
package com.melnodor.commons.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * A class to load words form the System dictionary file.
 */
public class Dictionary
{
  /**
   * Assigned only after the list is fully built, so readers see either null or a finished list.
   */
  private static volatile List<String> dictionary;
  /**
   * Maps a word length to every dictionary word of that length, e.g. 3 to "cat" and "dog".
   */
  private static volatile HashMap<Integer, List<String>> wordsByLength;
  private static Logger logger = Logger.getLogger( Dictionary.class );
  /**
   * Set to the list size after a load and used as the modulus in getRandomWord().
   */
  private static int wordCount;

  private static void loadDictionary()
  {
    File words = null;
    BufferedReader reader = null;
    // Filled before it is published, so that other threads never see a part of it
    List<String> dictionary = new ArrayList<String>( 250000 );
    try
    {
      long startTime = System.currentTimeMillis();
      // Tries /usr/dict/words first, then /usr/share/dict/words.
      words = new File( "/usr/dict/words" );
      if ( !words.exists() )
      {
        words = new File( "/usr/share/dict/words" );
      }
      if ( words.exists() )
      {
        reader = new BufferedReader( new FileReader( words ) );
        String line = null;
        while ( null != (line = reader.readLine()) )
        {
          // Blank lines are skipped, so no zero-length word is stored.
          if ( line.length() == 0 )
          {
            continue;
          }
          dictionary.add( line );
        }
        wordCount = dictionary.size();
        long duration = System.currentTimeMillis() - startTime;
        logger.debug( MessageFormat.format( "Finished loading dictionary file {0} in {1} millis", words.getAbsolutePath(), duration ) );
      }
      else
      {
        logger.warn( "Could not locate a readable dictionary file" );
        
        //just simulate it
        dictionary.add( "One" );
        dictionary.add( "Two" );
        dictionary.add( "Three" );
        wordCount = dictionary.size();
      }
    }
    catch ( IOException e )
    {
      logger.error( MessageFormat.format( "Unhandled exception loading dictionary file {0}", words.getAbsolutePath() ), e );
    }
    finally
    {
      IOUtils.closeQuietly( reader );
      // Assigned in finally, so the list is published even after a read error, holding whatever
      // lines were read.
      Dictionary.dictionary = dictionary;
    }
  }

  private static void loadWordsByLength()
  {
    if ( dictionary == null )
    {
      loadDictionary();
    }
    //build list of words by length, published once filled
    HashMap<Integer, List<String>> wordsByLength = new HashMap<Integer, List<String>>();
    for ( String word : dictionary )
    {
      List<String> wordList = wordsByLength.get( word.length() );
      if ( wordList == null )
      {
        wordList = new ArrayList<String>();
        wordsByLength.put( word.length(), wordList );
      }
      wordList.add( word );
    }
    Dictionary.wordsByLength = wordsByLength;
  }

  public static String getRandomWord( int length )
  {
    if ( wordsByLength == null )
    {
      loadWordsByLength();
    }
    List<String> wordList = wordsByLength.get( length );
    if ( wordList == null )
    {
      // A length with no words, e.g. 40, yields the empty string rather than an exception.
      return "";
    }
    // A number in 0..999999 reduced modulo the bucket size, e.g. 500000 % 3 = 2.
    int randomIndex = (int)(Math.random() * 1000000) % wordList.size();
    return wordList.get( randomIndex );
  }

  public static String getRandomPhrase( int maxLength )
  {
    StringBuilder phrase = new StringBuilder();
    while ( true )
    {
      // The word length is 1 to 6: a value in 0..99 modulo 6, plus one.
      int wordLen = (int)(Math.random() * 100) % 6 + 1;
      // One character is reserved for a separating space even before the first word. With
      // maxLength 10 and phrase "cat dog" (7), a 3-letter pick gives 7+3+1 = 11 > 10 and ends the
      // phrase, even if a shorter word would fit.
      if ( phrase.length() + wordLen + 1 > maxLength )
      {
        break;
      }
      if ( phrase.length() > 0 )
      {
        phrase.append( ' ' );
      }
      phrase.append( getRandomWord( wordLen ) );
    }
    return phrase.toString();
  }

  public static String getRandomWord()
  {
    if ( dictionary == null )
    {
      //lazily load the dictionary only once, on first use
      synchronized ( Dictionary.class )
      {
        if ( dictionary == null )
        {
          loadDictionary();
        }
      }
    }
    int randomIndex = (int)(Math.random() * 1000000) % wordCount;
    return dictionary.get( randomIndex );
  }

  /**
   * A random address of dictionary words, such as "apple.tree@river.com".
   */
  public static String getRandomEmailAddress()
  {
    return getRandomAddressWord() + "." + getRandomAddressWord() + "@" + getRandomAddressWord() + ".com";
  }

  /**
   * A random word with only its letters and digits, lower case: dictionary words may hold
   * apostrophes or accents, which an address can't.
   */
  private static String getRandomAddressWord()
  {
    String word = "";
    while ( word.length() == 0 )
    {
      word = getRandomWord().toLowerCase().replaceAll( "[^a-z0-9]", "" );
    }
    return word;
  }

}//end class Dictionary
