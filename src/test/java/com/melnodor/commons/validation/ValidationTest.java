/*
 * Runs the library's constraint annotations through the default Bean Validation provider on a
 * SignUp bean, and calls ServiceBase's non-public input helpers by reflection. SignUp carries a
 * size rule that lets blank values through, a class-level date-range check and a field-match
 * check. Each step of constraintsFindOneMistakeEach undoes the previous mistake, so only one
 * violation is reported at a time. The empty Service subclass exists only to get a ServiceBase
 * instance.
 */
package com.melnodor.commons.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.commons.service.ServiceBase;
import com.melnodor.commons.service.ServiceOperationResult;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The library's constraints through Hibernate Validator, and ServiceBase's input checks.
 */
public class ValidationTest {

    /**
     * Built once per test instance from the default provider.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * Both checks are class-level; the date range reports an empty property path, while the match
     * check reports confirmPassword.
     */
    @DateRange(start = "from", end = "to")
    @Matches(field = "password", verifyField = "confirmPassword")
    public static class SignUp {
        @SizeEmptyAllowed(min = 2, max = 5)
        private String code;
        private Date from;
        private Date to;
        private String password = "secret";
        private String confirmPassword = "secret";

        public Date getFrom() {
            return from;
        }

        public Date getTo() {
            return to;
        }
    }

    private static class Service extends ServiceBase {
    }

    /**
     * Joins path and message with no separator between violations, so the string comparisons only
     * make sense for a single violation.
     */
    private static String describe(Set<? extends ConstraintViolation<?>> violations) {
        StringBuilder sb = new StringBuilder();
        for (ConstraintViolation<?> violation : violations) {
            sb.append(violation.getPropertyPath()).append(": ").append(violation.getMessage());
        }
        return sb.toString();
    }

    @Test
    public void constraintsFindOneMistakeEach() {
        SignUp input = new SignUp();
        // A whitespace-only code passes even though it is shorter than min 2.
        input.code = " ";
        assertTrue(validator.validate(input).isEmpty());

        input.code = "a";
        assertEquals("code: size must be between 2 and 5", describe(validator.validate(input)));
        input.code = null;

        // from is 2000 ms after the epoch and to is 1000 ms, so the start falls after the end.
        input.from = new Date(2000);
        input.to = new Date(1000);
        assertEquals(": start date must not be after end date", describe(validator.validate(input)));
        input.to = null;

        // A mismatched confirmation, against the "secret" default in password, gives the single
        // match violation.
        input.confirmPassword = "secert";
        assertEquals("confirmPassword: fields do not match", describe(validator.validate(input)));
    }

    @Test
    public void olderSizeValidatorKeepsTheSameRules() throws Exception {
        // Reuses the same annotation instance from the field, so the older validator gets the same
        // 2..5 bounds.
        SizeEmptyAllowed size = SignUp.class.getDeclaredField("code").getAnnotation(SizeEmptyAllowed.class);
        ValidateSizeAllowEmpty older = new ValidateSizeAllowEmpty();
        older.initialize(size);
        // Empty passes, 5 characters is the upper bound, 6 fails, and a non-String value such as
        // 12 is rejected.
        assertTrue(older.isValid("", null));
        assertTrue(older.isValid("abcde", null));
        assertFalse(older.isValid("abcdef", null));
        assertFalse(older.isValid(12, null));
    }

    @Test
    public void serviceBaseInputChecks() {
        Service service = new Service();
        // init runs before any helper is called.
        service.init();
        SignUp input = new SignUp();
        input.code = "toolong";
        try {
            // Invoked reflectively; invalid input must throw CustomValidationException, so
            // reaching fail means nothing was thrown.
            ReflectionTestUtils.invokeMethod(service, "assertInputIsValid", input);
            fail("invalid input");
        } catch (CustomValidationException e) {
            assertEquals("Input validation failed", e.getMessage());
            // The exception carries the raw violations, so the first one still holds the rejected
            // value "toolong".
            assertEquals("toolong", ((ConstraintViolation) e.getViolations()[0]).getInvalidValue());
        }

        ServiceOperationResult<?> result = ReflectionTestUtils.invokeMethod(service, "getValidationErrors", input);
        assertFalse(result.getSuccess());
        // Errors are keyed by property path and hold the violation message.
        assertEquals("size must be between 2 and 5", result.getErrors().get("code"));

        Set<ConstraintViolation<SignUp>> violations = validator.validate(input);
        // The hand-made violation joins the code violation, so mapping must produce two entries
        // keyed by property.
        violations.add(new SimpleConstraintViolation<SignUp>(input, "password", "secret", "Password is taken"));
        Map<String, String> errors = ReflectionTestUtils.invokeMethod(service, "mapConstraintViolations", violations);
        assertEquals(2, errors.size());
        assertEquals("Password is taken", errors.get("password"));

        input.code = "ok";
        // Valid input gives null, not an empty result.
        assertNull(ReflectionTestUtils.invokeMethod(service, "getValidationErrors", input));
        // With no message source set, the default pattern is filled in with %s formatting.
        assertEquals("Username bob is in use", ReflectionTestUtils.invokeMethod(service, "getDefaultMessage",
                "user.duplicate", "Username %s is in use", new Object[] { "bob" }));
        StaticMessageSource messages = new StaticMessageSource();
        messages.addMessage("user.duplicate", java.util.Locale.getDefault(), "{0} already exists");
        // Once a message source holds the code for the default locale, its {0} pattern is used
        // instead of the default text.
        ReflectionTestUtils.setField(service, "messages", messages);
        assertEquals("bob already exists", ReflectionTestUtils.invokeMethod(service, "getDefaultMessage",
                "user.duplicate", "Username %s is in use", new Object[] { "bob" }));
    }
}
