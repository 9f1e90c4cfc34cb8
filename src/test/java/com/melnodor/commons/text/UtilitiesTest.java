/*
 * Checks Dictionary's random words, phrases and email addresses, the property metadata paged grid
 * results derive from their items, and HtmlUtils' HTML detection and title extraction.
 */
package com.melnodor.commons.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.commons.dao.MetaDataPagedSearchResult;
import com.melnodor.commons.dao.PagedSearchResult;
import com.melnodor.commons.domain.Role;
import com.melnodor.commons.extjs.ExtJsGridDisplayResults;
import com.melnodor.commons.html.HtmlUtils;

import java.util.Arrays;
import java.util.Collections;

import javax.mail.internet.InternetAddress;

import org.junit.Test;

/**
 * Dictionary, the grid result metadata and HtmlUtils.
 */
public class UtilitiesTest {

    @Test
    public void dictionaryGivesWordsOfAskedLength() {
        assertFalse(Dictionary.getRandomWord().isEmpty());
        // Each requested length, 3 and then 5, must be matched exactly.
        for (int length : new int[] { 3, 5 }) {
            String word = Dictionary.getRandomWord(length);
            assertEquals(word, length, word.length());
        }
        String phrase = Dictionary.getRandomPhrase(20);
        // A phrase capped at 20 characters must be non-empty and no longer than the cap.
        assertTrue(phrase, phrase.length() <= 20 && phrase.length() > 0);
    }

    @Test
    public void randomEmailAddressIsWellFormed() throws Exception {
        String address = Dictionary.getRandomEmailAddress();
        assertTrue(address, address.matches("[a-z0-9]+\\.[a-z0-9]+@[a-z0-9]+\\.com"));
        new InternetAddress(address, true).validate();
    }

    @Test
    public void gridResultsDescribeTheirItems() {
        Role role = new Role();
        role.setCode("ROLE_A");
        PagedSearchResult<Role> page = new PagedSearchResult<Role>();
        page.setItems(Arrays.asList(role));
        page.setTotalItemCount(7);

        MetaDataPagedSearchResult<Role> withMetaData = new MetaDataPagedSearchResult<Role>(page);
        assertEquals(7, withMetaData.getTotalItemCount());
        // Metadata lists the Role item's properties, including id and code, and both result
        // wrappers must agree on it.
        assertTrue(withMetaData.getMetaData().containsAll(Arrays.asList("id", "code")));
        assertEquals(withMetaData.getMetaData(), new ExtJsGridDisplayResults<Role>(page).getMetaData());
        // With no items there is nothing to describe, so the metadata comes back empty.
        page.setItems(Collections.<Role>emptyList());
        assertTrue(new ExtJsGridDisplayResults<Role>(page).getMetaData().isEmpty());
    }

    @Test
    public void htmlDetectionAndTitle() {
        // An uppercase HTML tag after a doctype still counts as HTML, and the title is taken from
        // the title element.
        String page = "<!DOCTYPE html>\n<HTML><head><title>Monthly report</title></head><body/></HTML>\n";
        assertTrue(HtmlUtils.isContentHtml(page));
        assertEquals("Monthly report", HtmlUtils.extractTitleFromHtml(page));
        // Text whose first line is plain is not HTML, even though a tag appears further on.
        assertFalse(HtmlUtils.isContentHtml("Subject line\n<b>bold</b> body"));
        assertNull(HtmlUtils.extractTitleFromHtml("<html><body>untitled</body></html>"));
    }
}
