/*
 * Runs the entity manager, the typed DAOs and a few dialect helpers against a fixed set of three
 * books, two authors and two tags, which are created fresh before each test. Setup inserts the
 * rows and then flushes and clears the Hibernate session, so each test reads from the database and
 * not from cached instances; tests clear the session again after writes for the same reason. Most
 * assertions compare titles or ISBNs in a set order, so they depend on the fixture values and on
 * each entity's default ordering. Two helpers turn result lists into comparable title lists or
 * comma-joined strings.
 */
package com.melnodor.commons.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.commons.dao.DataIntegrityException;
import com.melnodor.commons.dao.DataNotFoundException;
import com.melnodor.commons.dao.DuplicateDataException;
import com.melnodor.commons.dao.GenericSearchCriteria;
import com.melnodor.commons.dao.IDaoBase;
import com.melnodor.commons.dao.IEntityManager;
import com.melnodor.commons.dao.IGenericDaoBase;
import com.melnodor.commons.dao.ILookupValueDaoBase;
import com.melnodor.commons.dao.Operator;
import com.melnodor.commons.dao.PagedSearchResult;
import com.melnodor.commons.dao.Predicate;
import com.melnodor.commons.dao.PredicateSearchCriteria;
import com.melnodor.commons.dao.SimplePagedSearchOptions;
import com.melnodor.commons.dao.SortDirection;
import com.melnodor.commons.dao.SortSpecification;
import com.melnodor.commons.domain.Role;
import com.melnodor.commons.domain.User;
import com.melnodor.commons.testdomain.Author;
import com.melnodor.commons.testdomain.Book;
import com.melnodor.commons.testdomain.BookCriteria;
import com.melnodor.commons.testdomain.BookStatus;
import com.melnodor.commons.testdomain.BookSummary;
import com.melnodor.commons.testdomain.Genre;
import com.melnodor.commons.testdomain.SequencedNote;
import com.melnodor.commons.testdomain.Tag;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every IEntityManager operation through HibernateEntityManager on HSQLDB, each test in a transaction
 * that is rolled back.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
@Transactional
public class HibernateEntityManagerTest {

    /**
     * The object under test; its persistence context is cast to a Hibernate Session wherever a
     * flush, a clear or a raw criteria query is needed.
     */
    @Autowired
    private IEntityManager entityManager;

    /**
     * Lookup-value DAO; only typedDaos uses it, to filter and order Genre rows.
     */
    @Autowired
    private ILookupValueDaoBase lookupValueDao;

    @Autowired
    private IGenericDaoBase<Book> bookDao;

    /**
     * The qualifier selects the bean named daoBase from the context's IDaoBase beans.
     */
    @Autowired
    @Qualifier("daoBase")
    private IDaoBase daoBase;

    /**
     * Fixture entities, replaced before every test; tests read their generated ids, which are
     * assigned when createBooks inserts them.
     */
    private Author tolkien;
    private Author austen;
    private Book hobbit;
    private Book rings;
    private Book emma;
    /**
     * Kept as a field because a filter test needs this tag's generated id.
     */
    private Tag classic;

    /**
     * Inserts authors and tags before the books that refer to them. Hobbit (310 pages) has two
     * tags, Rings (1200 pages) has one, and Emma has no page count and no tags; the operator and
     * count tests depend on exactly these values.
     */
    @Before
    public void createBooks() {
        tolkien = new Author("Tolkien");
        austen = new Author("Austen");
        entityManager.insert(tolkien);
        entityManager.insert(austen);
        Tag fantasy = new Tag("fantasy");
        classic = new Tag("classic");
        entityManager.insert(fantasy);
        entityManager.insert(classic);
        // The arguments are ISBN, title, page count and author, as the ISBN and page predicates
        // later show.
        hobbit = new Book("111", "The Hobbit", 310, tolkien);
        rings = new Book("222", "The Lord of the Rings", 1200, tolkien);
        emma = new Book("333", "Emma", null, austen);
        hobbit.getTags().addAll(Arrays.asList(fantasy, classic));
        rings.getTags().add(fantasy);
        // Marks every book except Emma as in print, comparing references; the in-print filters
        // expect only the two Tolkien books.
        for (Book book : Arrays.asList(hobbit, rings, emma)) {
            book.setInPrint(book != emma);
            entityManager.insert(book);
        }
        // Clearing detaches the fixture objects, so each test loads new instances and lazy
        // associations start uninitialised.
        clearSession();
    }

    /**
     * Flushes before clearing, because clear drops pending changes that were never written; the
     * flush turns inserts and updates into SQL first, so nothing made in the session is lost.
     */
    private void clearSession() {
        Session session = (Session) entityManager.getPersistenceContext();
        session.flush();
        session.clear();
    }

    /**
     * Accepts a list of Book or BookSummary, reading a getter from one and a public field from the
     * other; any other element type fails with a ClassCastException.
     */
    private static List<String> titles(List<?> books) {
        List<String> titles = new ArrayList<String>();
        for (Object book : books) {
            titles.add(book instanceof Book ? ((Book) book).getTitle() : ((BookSummary) book).title);
        }
        return titles;
    }

    /**
     * The role is inserted before the user that references it; insert returns the generated
     * identifier, which is cast to Long here.
     */
    @Test
    public void insertedUserWithRoleIsReadBackById() {
        Role role = new Role();
        role.setCode("ROLE_READER");
        entityManager.insert(role);
        User user = new User();
        user.setUsername("reader");
        user.getRoles().add(role);
        Long userId = (Long) entityManager.insert(user);
        // Clearing forces findById to query the database, so the role list is read back from the
        // stored join rather than from the object built above.
        clearSession();

        User read = entityManager.findById(User.class, userId);
        assertEquals("reader", read.getUsername());
        assertEquals(1, read.getRoles().size());
        assertEquals("ROLE_READER", read.getRoles().get(0).getCode());
    }

    @Test
    public void writesAndReads() {
        Book book = entityManager.findById(Book.class, hobbit.getId());
        book.setTitle("The Hobbit, or There and Back Again");
        // Uses update for the loaded book and saveOrUpdate for a new one with no author; after the
        // session is flushed and cleared, a new read must see the changed title and the fourth
        // book.
        entityManager.update(book);
        Book added = new Book("444", "Persuasion", 250, null);
        entityManager.saveOrUpdate(added);
        entityManager.saveChanges();
        entityManager.removeFromContext(book);
        clearSession();

        assertEquals("The Hobbit, or There and Back Again", entityManager.findById(Book.class, hobbit.getId()).getTitle());
        // Titles come back alphabetically because findAll applies the entity's default order.
        assertEquals(Arrays.asList("Emma", "Persuasion", "The Hobbit, or There and Back Again", "The Lord of the Rings"),
                titles(entityManager.findAll(Book.class)));
        assertEquals(2, entityManager.findAllByIds(Book.class, new Long[] { hobbit.getId(), emma.getId() }).size());
        // mapAll keys each book by its isbn property, so "333" finds Emma.
        Map<String, Book> byIsbn = entityManager.mapAll(Book.class, "isbn");
        assertEquals("Emma", byIsbn.get("333").getTitle());

        // Deleting the added book brings the count back to the fixture's three.
        entityManager.delete(entityManager.findById(Book.class, added.getId()));
        assertEquals(3, entityManager.findAll(Book.class).size());
    }

    @Test
    public void writeAndReadErrorsAreTranslated() {
        try {
            entityManager.findById(Book.class, -1L);
            fail("unknown id");
        } catch (DataNotFoundException expected) {
            assertEquals(-1L, expected.getId());
        }
        try {
            entityManager.findAllByIds(Book.class, new Long[] { hobbit.getId(), -2L });
            fail("unknown id among others");
        } catch (DataNotFoundException expected) {
            assertEquals(-2L, expected.getId());
        }
        try {
            entityManager.deleteAllById(Book.class, -3L, -4L);
            fail("delete of unknown ids");
        } catch (DataNotFoundException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith("{-3,-4}"));
        }
        try {
            // Austen cannot be deleted while Emma still references her, so the foreign key
            // violation must arrive as DataIntegrityException.
            entityManager.delete(entityManager.findById(Author.class, austen.getId()));
            fail("delete breaking a foreign key");
        } catch (DataIntegrityException expected) {
        }
    }

    /**
     * ISBN "111" already belongs to the Hobbit, so this insert breaks the unique key.
     */
    @Test(expected = DuplicateDataException.class)
    public void duplicateUniqueKeyIsDuplicateData() {
        entityManager.insert(new Book("111", "Another Hobbit", 1, null));
    }

    @Test
    public void predicateQueries() {
        // Unlike findById, findByPredicate returns null when nothing matches instead of throwing.
        assertEquals("Emma", entityManager.findByPredicate(Book.class, Predicate.equalTo("isbn", "333")).getTitle());
        assertNull(entityManager.findByPredicate(Book.class, Predicate.equalTo("isbn", "999")));
        // default order: @DefaultOrderBy on title
        assertEquals(Arrays.asList("The Hobbit", "The Lord of the Rings"),
                titles(entityManager.findAllByPredicate(Book.class, Predicate.equalTo("author.name", "Tolkien"))));
        // Sorting by ISBN descending gives 333, 222, 111, which is Emma, Rings, Hobbit.
        assertEquals(Arrays.asList("Emma", "The Lord of the Rings", "The Hobbit"),
                titles(entityManager.findAllByPredicate(Book.class, new SortSpecification("isbn", SortDirection.DESC))));
        // "length" is the sort name of pages
        assertEquals(Arrays.asList("The Lord of the Rings", "The Hobbit"), titles(entityManager.findAllByPredicate(Book.class,
                new SortSpecification("length", SortDirection.DESC), Predicate.isNotNull("pages"))));
        // Emma matches through the null page count and Rings through 1200 pages with an ISBN; the
        // Hobbit fails both branches. The result is in default title order.
        assertEquals(Arrays.asList("Emma", "The Lord of the Rings"), titles(entityManager.findAllByPredicate(Book.class,
                Predicate.or(Predicate.isNull("pages"), Predicate.and(Predicate.greaterThan("pages", 1000), Predicate.isNotNull("isbn"))))));
    }

    @Test
    public void eachOperatorFilters() {
        Object[][] cases = {
                { Predicate.equalTo("pages", 310), "111" },
                { Predicate.notEqualTo("pages", 310), "222" },
                { Predicate.matches("title", "hobb"), "111" },
                { Predicate.contains("title", "LORD"), "222" },
                { Predicate.startsWith("title", "em"), "333" },
                { Predicate.endsWith("title", "rings"), "222" },
                { Predicate.greaterThan("pages", 310), "222" },
                { Predicate.lessThan("pages", 1200), "111" },
                { Predicate.greaterThanOrEqual("pages", 1200), "222" },
                { Predicate.lessThanOrEqual("pages", 310), "111" },
                { Predicate.isNull("pages"), "333" },
                { Predicate.isNotNull("pages"), "111,222" },
                { Predicate.isIn("isbn", "111", "333"), "111,333" },
                { Predicate.isIn("isbn", Arrays.asList("222")), "222" },
                { new Predicate("isbn", Operator.IsIn, "333"), "333" },
                { new Predicate("pages", Operator.IsIn, new int[] { 310, 1200 }), "111,222" },
                { Predicate.isIn("isbn", Collections.emptyList()), "" },
                { Predicate.isIn("isbn"), "" },
                { new Predicate("title", Operator.IsLike, "the*of*"), "222" },
                { Predicate.countEqualTo("tags", 2), "111" },
                { Predicate.countNotEqualTo("tags", 0), "111,222" },
                { Predicate.countGreaterThan("tags", 1), "111" },
                { Predicate.countGreaterThanOrEqual("tags", 1), "111,222" },
                { Predicate.countLessThan("tags", 1), "333" },
                { Predicate.CountLessThanOrEqual("tags", 1), "222,333" },
        };
        for (Object[] c : cases) {
            // Projecting only the ISBN with a fixed ascending sort makes each result comparable as
            // a joined string.
            List<String> isbns = entityManager.projectAllByPredicate(Book.class, "isbn", new SortSpecification("isbn", SortDirection.ASC),
                    (Predicate) c[0]);
            // The predicate's toString is the failure message, so a failing row names its own
            // case.
            assertEquals(c[0].toString(), c[1], join(isbns));
        }
    }

    /**
     * Puts a comma before every value except the first; an empty list gives "", which the empty
     * IsIn rows expect.
     */
    private static String join(List<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            sb.append(sb.length() > 0 ? "," : "").append(value);
        }
        return sb.toString();
    }

    @Test
    public void projections() {
        // A single property name returns the bare value, or a list of values for the plural form.
        assertEquals("Emma", entityManager.projectByPredicate(Book.class, "title", Predicate.equalTo("isbn", "333")));
        assertEquals(Arrays.asList("The Hobbit", "The Lord of the Rings"),
                entityManager.projectAllByPredicate(Book.class, "title", Predicate.equalTo("author.name", "Tolkien")));

        // A property array returns a Map keyed by each requested path, dotted paths such as
        // author.name included.
        Map emma = entityManager.projectByPredicate(Book.class, new String[] { "title", "author.name" }, Predicate.equalTo("isbn", "333"));
        assertEquals("Emma", emma.get("title"));
        assertEquals("Austen", emma.get("author.name"));
        List<Map> all = entityManager.projectAllByPredicate(Book.class, new String[] { "isbn", "pages" });
        assertEquals("333", all.get(0).get("isbn")); // default order by title
        // Pages descending with nulls filtered out leaves 1200 then 310.
        List<Map> sorted = entityManager.projectAllByPredicate(Book.class, new String[] { "isbn", "pages" },
                new SortSpecification("pages", SortDirection.DESC), Predicate.isNotNull("pages"));
        assertEquals(Arrays.asList(1200, 310), Arrays.asList(sorted.get(0).get("pages"), sorted.get(1).get("pages")));
    }

    @Test
    public void pagedSearchWithPredicateCriteria() {
        // The same object serves as filter and as paging options. "the" appears in two titles, the
        // JSON sort orders them Rings (1200) then Hobbit (310), and start 1 with limit 1 keeps
        // only the Hobbit, while the total still counts both matches.
        PredicateSearchCriteria criteria = new PredicateSearchCriteria();
        criteria.getFilter().add(new Predicate("title", Operator.MatchesAnywhere, "the"));
        criteria.setSortText("[{\"property\":\"pages\",\"direction\":\"DESC\"}]");
        criteria.setStart(1);
        criteria.setLimit(1);
        PagedSearchResult<Book> page = entityManager.search(Book.class, criteria, criteria);
        assertEquals(2, page.getTotalItemCount());
        assertEquals(Arrays.asList("The Hobbit"), titles(page.getItems()));
        assertEquals(2, entityManager.getCount(Book.class, criteria));
    }

    /**
     * Start is an offset into the title-ordered matches: skipping one of the three leaves Hobbit
     * and Rings. The total stays 3 even though the page holds two items.
     */
    @Test
    public void pageAfterTheFirstWhenAllMatchesFitTheLimit() {
        PagedSearchResult<Book> page = entityManager.search(Book.class, new PredicateSearchCriteria(),
                new SimplePagedSearchOptions(1, 10, "title", SortDirection.ASC));
        assertEquals(3, page.getTotalItemCount());
        assertEquals(Arrays.asList("The Hobbit", "The Lord of the Rings"), titles(page.getItems()));
    }

    /**
     * A join of tags gives the Hobbit two rows, yet offset 1 with limit 1 must return one whole
     * book carrying both of its tags. Offset and limit count books, not joined rows.
     */
    @Test
    public void pageWithCollectionsHoldsWholeRoots() {
        PagedSearchResult<Book> books = entityManager.search(Book.class, new PredicateSearchCriteria(),
                new SimplePagedSearchOptions(1, 1, "title", SortDirection.ASC), Book.Fetch.tags);
        assertEquals(Arrays.asList("The Hobbit"), titles(books.getItems()));
        assertEquals(2, books.getItems().get(0).getTags().size());
        // The mapped summary bean must page the same way, with its two collections still complete
        // for the Hobbit.
        PagedSearchResult<BookSummary> summaries = entityManager.search(BookSummary.class, new PredicateSearchCriteria(),
                new SimplePagedSearchOptions(0, 2, "title", SortDirection.ASC));
        assertEquals(Arrays.asList("Emma", "The Hobbit"), titles(summaries.getItems()));
        assertEquals(2, summaries.getItems().get(1).tagLabels.size());
        assertEquals(2, summaries.getItems().get(1).tagIds.size());
    }

    @Test
    public void stringFilterValuesTakeThePropertyType() {
        // The string "400" must be compared as a number of pages, so only the 1200-page book
        // passes.
        assertEquals(Arrays.asList("The Lord of the Rings"), titles(entityManager.findAllByPredicate(Book.class, new Predicate("pages", Operator.GreaterThan, "400"))));
        // The string "false" is converted to the boolean type of inPrint, which selects Emma.
        assertEquals(Arrays.asList("Emma"), titles(entityManager.findAllByPredicate(Book.class, Predicate.equalTo("inPrint", "false"))));
        // String ids are converted to the tag id type; only the Hobbit carries the classic tag.
        assertEquals(Arrays.asList("The Hobbit"), titles(entityManager.findAllByPredicate(Book.class,
                new Predicate("tags.id", Operator.IsIn, new String[] { classic.getId().toString() }))));
    }

    @Test
    public void genericCriteriaAreEqualities() {
        // Both criteria must hold at once: Tolkien has two books, and only one of them has 310
        // pages.
        GenericSearchCriteria criteria = new GenericSearchCriteria();
        criteria.setCriterion("author.name", "Tolkien");
        criteria.setCriterion("pages", 310);
        assertEquals(Arrays.asList("The Hobbit"), titles(entityManager.findAllByCriteria(Book.class, criteria)));
    }

    @Test
    public void defaultOrderOnFieldWithSortName() {
        // The expected order, fantasy then classic, is the order of insertion and the reverse of
        // ascending label order.
        List<Tag> tags = entityManager.findAll(Tag.class);
        assertEquals(Arrays.asList("fantasy", "classic"), Arrays.asList(tags.get(0).getLabel(), tags.get(1).getLabel()));
    }

    @Test
    public void annotatedCriteriaBeans() {
        BookCriteria criteria = new BookCriteria();
        // A bean with no fields set adds no restriction, so all three books match.
        assertEquals(3, entityManager.findAllByCriteria(Book.class, criteria).size());
        // only books in print, through the criterion's fixed value
        criteria.onlyInPrint = Boolean.TRUE;
        assertEquals(Arrays.asList("The Hobbit", "The Lord of the Rings"), titles(entityManager.findAllByCriteria(Book.class, criteria)));
        criteria.authorName = "Tolkien";
        criteria.minPages = 500;
        assertEquals(Arrays.asList("The Lord of the Rings"), titles(entityManager.findAllByCriteria(Book.class, criteria)));
        // "11" starts the Hobbit's ISBN "111"; a title of a single space still leaves the Hobbit
        // as the only match, and the paged total agrees.
        criteria = new BookCriteria();
        criteria.titleOrIsbnStart = "11";
        criteria.title = " ";
        PagedSearchResult<Book> page = entityManager.search(Book.class, criteria, new SimplePagedSearchOptions(0, 10, "title", SortDirection.ASC));
        assertEquals(1, page.getTotalItemCount());
        assertEquals("The Hobbit", page.getItems().get(0).getTitle());
    }

    @Test
    public void readsIntoMappedBeans() {
        // The summary is loaded by the book's id and fills authorName from the author association.
        BookSummary summary = entityManager.findById(BookSummary.class, hobbit.getId());
        assertEquals("The Hobbit", summary.title);
        assertEquals("Tolkien", summary.authorName);
        // Sorted before comparing because the test does not rely on the order of the tag
        // collection.
        Collections.sort(summary.tagLabels);
        assertEquals(Arrays.asList("classic", "fantasy"), summary.tagLabels);

        List<String> allTitles = titles(entityManager.findAll(BookSummary.class));
        Collections.sort(allTitles);
        assertEquals(Arrays.asList("Emma", "The Hobbit", "The Lord of the Rings"), allTitles);
        List<BookSummary> byIds = entityManager.findAllByIds(BookSummary.class, new Long[] { rings.getId() });
        assertEquals("Tolkien", byIds.get(0).authorName);
        assertEquals(Arrays.asList("fantasy"), byIds.get(0).tagLabels);
        // a second collection, read through the identifier's field name
        assertEquals(Arrays.asList(rings.getTags().get(0).getId()), byIds.get(0).tagIds);
        // Predicates on the book's own properties work for the summary type as well.
        assertEquals(Arrays.asList("Emma"), titles(entityManager.findAllByPredicate(BookSummary.class, Predicate.equalTo("isbn", "333"))));
    }

    @Test
    public void fetchOptionsLoadAssociations() {
        // A plain find leaves the author as an uninitialised proxy.
        Book lazy = entityManager.findById(Book.class, hobbit.getId());
        assertFalse(Hibernate.isInitialized(lazy.getAuthor()));
        // Cleared so the next find cannot return the lazy instance already held by the session.
        clearSession();
        // Fetch options can be given as a constant or as a property name string; both associations
        // must come back initialised.
        Book eager = entityManager.findById(Book.class, hobbit.getId(), Book.Fetch.AUTHOR, "tags");
        assertTrue(Hibernate.isInitialized(eager.getAuthor()));
        assertTrue(Hibernate.isInitialized(eager.getTags()));
        clearSession();
        List<Book> books = entityManager.findAll(Book.class, Book.Fetch.tags);
        assertEquals(3, books.size());
        // Index 1 under title order is the Hobbit, which has tags to load.
        assertTrue(Hibernate.isInitialized(books.get(1).getTags()));
    }

    /**
     * Target bean for SQL results: columns are matched to these public fields by their aliases id
     * and title.
     */
    public static class IdAndTitle {
        public Long id;
        public String title;
    }

    /**
     * Checks that an integer column and a decimal column are converted to int and BigDecimal
     * fields.
     */
    public static class PagesAndPrice {
        public int pages;
        public BigDecimal price;
    }

    @Test
    public void hqlAndSqlQueries() {
        // Shows three ways to bind parameters: positional values, a map of named values, and a
        // single entry whose array value fills an in-list.
        assertEquals(Arrays.asList("Emma"), titles(entityManager.executeQuery(Book.class, "from Book where isbn = ?", "333")));
        Map<String, Object> named = new HashMap<String, Object>();
        named.put("name", "Tolkien");
        assertEquals(2, entityManager.executeQuery(Book.class, "from Book where author.name = :name", named).size());
        assertEquals(2, entityManager.executeQuery(Book.class, "from Book where isbn in (:isbns)",
                new AbstractMap.SimpleEntry<String, Object>("isbns", new String[] { "111", "222" })).size());
        // Both update forms return the number of affected rows, one for the single Emma row.
        assertEquals(1, entityManager.executeUpdate("update Book set pages = ? where isbn = ?", 99, "333"));
        assertEquals(1, entityManager.executeSQLUpdate("update Book set title = ? where isbn = ?", "EMMA", "333"));
        // The SQL update bypasses the session, so the Emma instance loaded above would keep its
        // old title until the session is cleared.
        clearSession();

        // Rows come back as maps keyed by column alias, holding the column values as the requested
        // types, so they are read through a raw Map.
        List<Map<String, Class<?>>> rows = entityManager.executeSQLQuery(Collections.<String, Class<?>>singletonMap("pages", Integer.class),
                "select pages as pages from Book where isbn = ?", "333");
        assertEquals(99, ((Map) rows.get(0)).get("pages"));
        assertEquals(3L, ((Map) entityManager.executeSQLQuery(Collections.<String, Class<?>>singletonMap("n", Long.class),
                "select count(*) as n from Book").get(0)).get("n"));
        // Mixes an entity alias, filled through {b.*}, with a scalar column; each row maps the
        // alias b to a Book and name to a String.
        Map<String, Class<?>> bookAndName = new HashMap<String, Class<?>>();
        bookAndName.put("name", String.class);
        bookAndName.put("b", Book.class);
        Map row = (Map) entityManager.executeSQLQuery(bookAndName,
                "select {b.*}, a.name as name from Book b join Author a on b.author_id = a.id where b.isbn = ?", "333").get(0);
        assertEquals("Austen", row.get("name"));
        assertEquals("EMMA", ((Book) row.get("b")).getTitle());
        List<IdAndTitle> beans = entityManager.executeSQLQuery(IdAndTitle.class, "select b.id as id, b.title as title from Book b where b.isbn = ?", "333");
        assertEquals("EMMA", beans.get(0).title);
        // BigDecimal.equals compares scale as well, so the decimal(5, 2) cast must come back as
        // 12.50 and not 12.5.
        PagesAndPrice priced = entityManager.executeSQLQuery(PagesAndPrice.class,
                "select pages as pages, cast(12.5 as decimal(5, 2)) as price from Book where isbn = ?", "111").get(0);
        assertEquals(310, priced.pages);
        assertEquals(new BigDecimal("12.50"), priced.price);
        // The named queries select by ISBN "333" and return the title changed by the SQL update
        // above.
        assertEquals(Arrays.asList("EMMA"), titles(entityManager.executeNamedQuery("bookByIsbn", "333")));
        assertEquals(1, entityManager.executeNamedSQLQuery(IdAndTitle.class, "bookTitles", "333").size());
        assertEquals(Arrays.asList("EMMA"), titles(entityManager.executeNamedEntitySQL("booksByIsbnSql", "333")));
    }

    @Test
    public void deletesById() {
        // Emma goes first, because deleting Austen while Emma references her would break the
        // foreign key.
        entityManager.deleteById(Book.class, emma.getId());
        entityManager.deleteAllById(Author.class, austen.getId());
        // deleteAllById accepts varargs as well as a collection of ids.
        entityManager.deleteAllById(Book.class, Arrays.asList(hobbit.getId()));
        assertEquals(Arrays.asList("The Lord of the Rings"), titles(entityManager.findAll(Book.class)));
        entityManager.deleteAllById(Book.class, rings.getId());
        // Only Tolkien remains by now, so deleting all authors empties both tables.
        entityManager.deleteAll(entityManager.findAll(Author.class));
        assertEquals(0, entityManager.findAll(Book.class).size() + entityManager.findAll(Author.class).size());
        try {
            // A second delete of the same id reports missing data.
            entityManager.deleteById(Book.class, emma.getId());
            fail("already deleted");
        } catch (DataNotFoundException expected) {
        }
    }

    @Test
    public void typedDaos() {
        // The typed DAO and the generic base DAO must see the same three books.
        assertEquals("Emma", bookDao.findById(emma.getId()).getTitle());
        assertEquals(3, bookDao.findAll().size());
        assertEquals(3, daoBase.findAll(Book.class).size());
        bookDao.deleteById(emma.getId());
        assertEquals(2, bookDao.findAll().size());

        Genre custom = new Genre("custom", 0, true, true);
        for (Genre genre : Arrays.asList(new Genre("poetry", 2, true, false), new Genre("drama", 1, true, false),
                new Genre("retired", 3, false, false), custom)) {
            entityManager.insert(genre);
        }
        // findAllEnabled leaves out both retired and custom and returns drama before poetry.
        List<Genre> enabled = lookupValueDao.findAllEnabled(Genre.class);
        assertEquals(Arrays.asList("drama", "poetry"), Arrays.asList(enabled.get(0).getName(), enabled.get(1).getName()));
        assertEquals(2, lookupValueDao.mapAllEnabled(Genre.class).size());
        // Passing custom's id adds it to the enabled set, and it comes first; an empty id array
        // gives just the two enabled genres.
        List<Genre> including = lookupValueDao.findAllEnabledIncluding(Genre.class, new Integer[] { custom.getId() });
        assertEquals("custom", including.get(0).getName());
        assertEquals(2, lookupValueDao.findAllEnabledIncluding(Genre.class, new Integer[0]).size());
        Genre sonnet = new Genre("sonnet", 4, true, false);
        // enabled.get(1) is poetry, so sonnet is the only genre assigned to that parent.
        sonnet.setParent(enabled.get(1));
        entityManager.insert(sonnet);
        List<Genre> poetryKinds = lookupValueDao.findAllEnabledAssignedToParent(Genre.class, enabled.get(1).getId());
        assertEquals(Arrays.asList(sonnet), poetryKinds);
    }

    @Test
    public void subCriteriaOfAnAdapterFilterTheAssociation() {
        DetachedCriteria books = DetachedCriteria.forClass(Book.class);
        // The sub-criteria created through the adapter must restrict the wrapped book criteria
        // through the author association; running it on the session returns only Austen's book.
        new DetachedCriteriaAdapter(books).createCriteria("author").add(Restrictions.eq("name", "Austen"));
        Session session = (Session) entityManager.getPersistenceContext();
        assertEquals(Arrays.asList("Emma"), titles(books.getExecutableCriteria(session).list()));
    }

    @Test
    public void mappingAddOns() {
        Book book = entityManager.findById(Book.class, hobbit.getId());
        // A fixed timestamp is stored, and the modified date is set to null; after reloading,
        // neither may have been replaced.
        Date created = new Date(1234567890000L);
        book.setCreatedDate(created);
        book.setLastModifiedDate(null);
        entityManager.update(book);
        clearSession();
        book = entityManager.findById(Book.class, hobbit.getId());
        assertEquals(created.getTime(), book.getCreatedDate().getTime());
        assertNull(book.getLastModifiedDate());
        assertEquals(Boolean.TRUE, book.getInPrint());

        SequencedNote note = new SequencedNote();
        // Insert must assign an id from a database sequence, and the sequence must exist under its
        // shortened name.
        entityManager.insert(note);
        assertNotNull(note.getId());
        assertEquals(1, ((Map) entityManager.executeSQLQuery(Collections.<String, Class<?>>singletonMap("n", Integer.class),
                "select count(*) as n from information_schema.sequences where sequence_name = ?",
                "SEQ_SEQUENCED_NOTE_WITH_A_RATH").get(0)).get("n"));

        BookStatus status = new BookStatus();
        // The id is set by hand, and the enum code must read back as the same constant.
        status.setId(1);
        status.setCode(BookStatus.Code.PUBLISHED);
        entityManager.insert(status);
        clearSession();
        assertEquals(BookStatus.Code.PUBLISHED, entityManager.findById(BookStatus.class, 1).getCode());
    }

    @Test
    public void dialectReseedSql() {
        // Both MySQL dialect classes must emit the same identity reseed statement and reject
        // sequence reseeding with MappingException.
        for (IDialectExtension mysql : new IDialectExtension[] { new CustomMySQLDialect(), new com.melnodor.commons.mysql.CustomMySQLDialect() }) {
            assertEquals("alter table book auto_increment = 50", mysql.getReseedIdentityColumnSQL("book", "id", 50));
            try {
                mysql.getReseedSequenceGeneratorSQL("SEQ_BOOK", 50);
                fail("MySQL has no sequences");
            } catch (MappingException expected) {
            }
        }
        // Both Oracle dialects build the sequence name by prefixing SEQ_ to the given table name.
        assertEquals("alter sequence SEQ_BOOK minvalue 50", new CustomOracle10gDialect().getReseedSequenceGeneratorSQL("BOOK", 50));
        assertEquals("alter sequence SEQ_BOOK minvalue 50", new CustomOracle9iDialect().getReseedSequenceGeneratorSQL("BOOK", 50));
        // the 30 characters of the sequence that the generator made for SequencedNote
        assertEquals("alter sequence SEQ_SEQUENCED_NOTE_WITH_A_RATH minvalue 1",
                new CustomOracle10gDialect().getReseedSequenceGeneratorSQL("SEQUENCED_NOTE_WITH_A_RATHER_LONG_TABLE_NAME", 1));
    }
}
