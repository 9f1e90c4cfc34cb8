/*
 * Bean Validation check for SizeEmptyAllowed. Null and blank strings pass, other strings pass when
 * their length is between min and max inclusive, and any non-string value fails.
 */
package com.melnodor.commons.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;

public class ValidateSizeAllowEmpty implements ConstraintValidator<SizeEmptyAllowed, Object> {
	int min;
	int max;
	
	@Override
	public void initialize(SizeEmptyAllowed sizeEmptyAllowed) {
		min = sizeEmptyAllowed.min();
		max = sizeEmptyAllowed.max();
	}

	@Override
	public boolean isValid(Object target, ConstraintValidatorContext context) {
		if (target == null) { return true; }
		else if (target instanceof String) {
			// Whitespace such as "   " counts as blank and passes even when min is 5.
			if (StringUtils.isBlank((String) target)) { return true; }
			else {
				int strlen = ((String) target).length();
				return strlen >= min && strlen <= max;
			}
		}
		else {
			return false;
		}
	}
}
