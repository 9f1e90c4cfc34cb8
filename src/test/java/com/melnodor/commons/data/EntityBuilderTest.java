/*
 * Integration tests for IEntityBuilder inside a Spring test context. Each test runs in a
 * transaction that the Spring test runner rolls back afterwards by default. logIn inserts three
 * roles and an admin user and puts the admin into the security context, which the builder's audit
 * stamps depend on; logOut clears it so the login does not reach other tests. The tests check
 * identifier loading, role lists by id, groups, ignoreNull, read-only fields, inverse sides,
 * modification tracking and value transformers.
 */
package com.melnodor.commons.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melnodor.commons.dao.IEntityManager;
import com.melnodor.commons.data.handlers.DefaultEntityHandler;
import com.melnodor.commons.data.handlers.EntityModificationTracker;
import com.melnodor.commons.domain.Identifiable;
import com.melnodor.commons.domain.Role;
import com.melnodor.commons.domain.User;
import com.melnodor.commons.security.user.DefaultPasswordGenerator;
import com.melnodor.commons.security.user.UserInput;
import com.melnodor.commons.testdomain.Author;
import com.melnodor.commons.testdomain.Book;
import com.melnodor.commons.testdomain.BookInput;
import com.melnodor.commons.testdomain.PasswordInput;
import com.melnodor.commons.testdomain.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * EntityBuilder as UserServiceImpl joins it: beans mapped onto entities through
 * HibernateEntityManager on HSQLDB, with its built-in handlers.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
@Transactional
public class EntityBuilderTest {

    @Autowired
    private IEntityBuilder entityBuilder;

    @Autowired
    private IEntityManager entityManager;

    private User admin;

    private List<Role> roles = new ArrayList<Role>();

    @Before
    public void logIn() {
        // Inserted first so each role has an id that userInput can copy into an input.
        for (String code : new String[] { "ROLE_A", "ROLE_B", "ROLE_C" }) {
            Role role = new Role();
            role.setCode(code);
            entityManager.insert(role);
            roles.add(role);
        }
        admin = new User();
        admin.setUsername("admin");
        entityManager.insert(admin);
        // The later checks of creatingUserId, getCreatingUser and getLastModifyingUser expect this
        // principal.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(admin, "secret", Collections.<GrantedAuthority>emptyList()));
    }

    @After
    public void logOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Builds an input with enabled set and a fresh, mutable role-id list. With no roles given the
     * list is empty, and an update with it clears the user's roles.
     */
    private UserInput userInput(Long id, String username, Role... userRoles) {
        UserInput input = new UserInput();
        input.setUserId(id);
        input.setUsername(username);
        input.setEnabled(true);
        input.setRoles(new ArrayList<Long>());
        for (Role role : userRoles) {
            input.getRoles().add(role.getId());
        }
        return input;
    }

    @Test
    public void createsAndUpdatesUserWithRolesById() {
        // The input's password is null, so the hash is set on the entity directly before insert.
        User user = (User) entityBuilder.createEntity(userInput(null, "carol", roles.get(0), roles.get(1)), "admin");
        user.setPassword("hash");
        Long id = (Long) entityManager.insert(user);
        assertEquals(Arrays.asList(roles.get(0), roles.get(1)), user.getRoles());
        assertTrue(user.isEnabled());
        assertEquals(admin.getId(), user.getCreatingUserId());
        assertNotNull(user.getCreatedDate());

        // an input carrying the id loads that user and applies the changes to it
        User updated = (User) entityBuilder.createEntity(userInput(id, "caroline", roles.get(2)), "admin");
        // The id in the input makes the builder load the user that was inserted in this same
        // transaction, not create a new one.
        assertSame(user, updated);
        assertEquals("caroline", user.getUsername());
        assertEquals(Arrays.asList(roles.get(2)), user.getRoles());
        // The null password in the input is skipped, so the stored hash stays.
        assertEquals("hash", user.getPassword());

        final List<String> paths = new ArrayList<String>();
        // The handler records the path of each assign and unassign call. Replacing the third role
        // with the first gives one of each, both on roles.
        entityBuilder.updateEntity(user, userInput(id, "caroline", roles.get(0)), "admin", new DefaultEntityHandler() {
            @Override
            public void entitiesAssignedToParent(Identifiable parent, String path, List<Identifiable> entities) {
                paths.add(path);
            }

            @Override
            public void entitiesUnassignedFromParent(Identifiable parent, String path, List<Identifiable> entities) {
                paths.add(path);
            }
        });
        assertEquals(Arrays.asList("roles", "roles"), paths);
        // Three-argument overload with no handler; the empty role-id list empties the roles.
        entityBuilder.updateEntity(user, userInput(id, "caroline"), "admin");
        assertTrue(user.getRoles().isEmpty());
    }

    @Test
    public void nestedBeansGroupsIgnoreNullAndReadOnly() {
        Tag tag = new Tag("poetry");
        entityManager.insert(tag);
        BookInput input = new BookInput();
        input.isbn = "999";
        input.title = "Odes";
        input.pages = 80;
        input.inPrint = true;
        input.author = new BookInput.AuthorInput();
        input.author.name = "Keats";
        input.tagIds = Arrays.asList(tag.getId());

        Book book = (Book) entityBuilder.createEntity(input, "editor");
        assertEquals("999", book.getIsbn()); // read-only, set on create
        assertNull(book.getInPrint()); // group "admin" only
        assertEquals(Arrays.asList(tag), book.getTags());
        Author keats = book.getAuthor();
        assertEquals("Keats", keats.getName()); // auto-created
        assertEquals(Collections.singleton(book), keats.getBooks()); // inverse side set
        assertSame(admin, book.getCreatingUser());
        entityManager.insert(keats);
        entityManager.insert(book);

        // Second pass under group admin, with ids set. The read-only isbn keeps its first value, a
        // null pages leaves 80, and inPrint now applies. The author id makes the builder update
        // the same Author, and null tagIds clears the tags.
        input.id = book.getId();
        input.isbn = "000";
        input.pages = null;
        input.inPrint = false;
        input.author.id = keats.getId();
        input.author.name = "John Keats";
        input.tagIds = null;
        entityBuilder.updateEntity(book, input, "admin");
        assertEquals("999", book.getIsbn());
        assertEquals(Integer.valueOf(80), book.getPages());
        assertEquals(Boolean.FALSE, book.getInPrint());
        assertEquals("John Keats", keats.getName());
        assertTrue(book.getTags().isEmpty());
    }

    @Test
    public void assigningChildrenSetsTheirParent() {
        // The book starts with no author. The author input lists the book's id, so the builder
        // must set both sides: the author's set of books and the book's author.
        Book book = new Book("555", "Sonnets", 90, null);
        entityManager.insert(book);
        BookInput.AuthorInput input = new BookInput.AuthorInput();
        input.name = "Shakespeare";
        input.bookIds = Arrays.asList(book.getId());
        Author author = (Author) entityBuilder.createEntity(input);
        assertEquals(Collections.singleton(book), author.getBooks()); // ids applied to a Set
        assertSame(author, book.getAuthor());
    }

    @Test
    public void modificationTrackerStampsOnlyRealChanges() {
        BookInput input = new BookInput();
        input.title = "Unchanged";
        Book book = (Book) entityBuilder.createEntity(input);
        // An old fixed stamp and a null modifier, so that any new stamp or user shows up as a
        // change.
        Date stamp = new Date(0);
        book.setLastModifiedDate(stamp);
        book.setLastModifyingUser(null);

        // Passed as the handler, the tracker reports whether anything changed. With the same title
        // nothing does, so the stamp must stay the very same object.
        EntityModificationTracker tracker = new EntityModificationTracker();
        entityBuilder.updateEntity(book, input, tracker);
        assertFalse(tracker.isModificationDetected());
        assertSame(stamp, book.getLastModifiedDate());

        input.title = "Changed";
        // Without a handler the update still stamps: the changed title gives a newer date and the
        // logged-in admin as the modifier.
        entityBuilder.updateEntity(book, input);
        assertTrue(book.getLastModifiedDate().after(stamp));
        assertSame(admin, book.getLastModifyingUser());
    }

    @Test
    public void transformersByKeyAndByClassName() {
        PasswordInput input = new PasswordInput();
        input.username = "dora";
        input.password = "pässword";
        input.history = "pässword";
        User user = (User) entityBuilder.createEntity(input);
        String expected = new DefaultPasswordGenerator().getPasswordHash("pässword");
        // Pins the generator's output, so a change in the hash function fails here before the
        // comparisons below.
        assertEquals("8e1843033a0f6ee52e2f618aa8ebbef4", expected);
        assertEquals(expected, user.getPassword());
        assertEquals(expected, user.getPasswordHistory());
    }
}
