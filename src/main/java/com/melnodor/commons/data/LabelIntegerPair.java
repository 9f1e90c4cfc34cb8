package com.melnodor.commons.data;

/**
 * Label value pair object containing a string label and
 * and integer for the value.  This model object is useful for
 * select lists, below, checkboxes, etc.
 */
public class LabelIntegerPair extends LabelValuePair<Integer> {
  
}
