/*
 * Replaces a field value with the lowercase hex MD5 digest of its toString text, encoded as UTF-8,
 * and passes null through unchanged. Any non-null input yields a 32-character hex string, because
 * the digest is 16 bytes.
 */
package com.melnodor.commons.data;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class MD5HashTransformer implements IFieldValueTransformer {

  @Override
  public Object transformFieldValue(Object value) {
    if (value == null) {
      return value;
    }
    
    String textValue = value.toString();
    
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(textValue.getBytes(Charset.forName("UTF-8")));
      return String.valueOf(Hex.encodeHex(md.digest()));
    }
    catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

}
