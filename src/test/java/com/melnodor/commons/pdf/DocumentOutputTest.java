/*
 * Exercises document output: PdfBuilder rendering Velocity and bean-held templates, PdfFilter
 * turning HTML from matching URLs into PDF downloads, PatternMatchingFilter init parameters, a
 * classpath user agent that supplies a stylesheet to ITextRenderer, and ApachePoiExcel writing a
 * workbook. PDF results are read back with PdfReader through pageContent, and the workbook is
 * reopened with HSSFWorkbook, so each check inspects the real output bytes.
 */
package com.melnodor.commons.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.melnodor.commons.excel.ApachePoiExcel;
import com.melnodor.commons.excel.Column;
import com.melnodor.commons.excel.Table;
import com.melnodor.commons.excel.Workbook;
import com.melnodor.commons.excel.Worksheet;
import com.melnodor.commons.servlet.PatternMatchingFilter;
import com.melnodor.commons.servlet.PdfFilter;
import com.melnodor.commons.template.SimpleBeanBasedTemplateProvider;
import com.melnodor.commons.template.SimpleTemplate;
import com.melnodor.commons.template.VelocityTemplateProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * PDF from a template, PDF from a filtered HTML page, and .xls output.
 */
public class DocumentOutputTest {

    /**
     * A row bean with private fields and no getters; the test still expects its name and age to
     * appear as cells in the People sheet.
     */
    public static class Person {
        private final String name;
        private final Integer age;

        public Person(String name, Integer age) {
            this.name = name;
            this.age = age;
        }
    }

    /**
     * Requires exactly one page; ISO-8859-1 maps each byte to one char, so operators and text in
     * the raw content stream can be searched with contains.
     */
    private static String pageContent(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        assertEquals(1, reader.getNumberOfPages());
        return new String(reader.getPageContent(1), "ISO-8859-1");
    }

    @Test
    public void buildsPdfFromTemplateWithClasspathImage() throws Exception {
        VelocityTemplateProvider templates = new VelocityTemplateProvider();
        templates.setTemplateDirectory("/templates");
        // With no container, initialize and afterPropertiesSet must be called by hand before the
        // builder renders anything.
        templates.initialize();
        PdfBuilder builder = new PdfBuilder();
        builder.setTemplateProvider(templates);
        builder.afterPropertiesSet();

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("number", "A-17");
        data.put("total", "$12.50");
        // Renders the invoice template from the /templates directory, with number and total as its
        // data.
        byte[] pdf = builder.buildPdf("invoice", data);

        String content = pageContent(pdf);
        assertTrue(content, content.contains("Invoice A-17"));
        // Do is the PDF operator that paints an XObject, so it shows the image is drawn; the
        // /Subtype/Image search over the whole file shows the image object is embedded.
        assertTrue(content.contains("Do")); // the image is drawn
        assertTrue(new String(pdf, "ISO-8859-1").contains("/Subtype/Image"));

        // The image path names a resource that does not exist; the build is still expected to
        // succeed and render the text.
        SimpleTemplate page = new SimpleTemplate("<html><body><p>No picture</p><img src=\"images/missing.png\"/></body></html>");
        page.setBeanName("noPicture");
        SimpleBeanBasedTemplateProvider pages = new SimpleBeanBasedTemplateProvider();
        pages.setTemplates(Arrays.asList(page));
        // Swapping the provider on the built builder takes effect without calling
        // afterPropertiesSet again.
        builder.setTemplateProvider(pages);
        assertTrue(pageContent(builder.buildPdf("noPicture", data)).contains("No picture"));
    }

    @Test
    public void pdfFilterTurnsMatchingPagesIntoAttachments() throws Exception {
        PdfFilter filter = new PdfFilter();
        MockFilterConfig config = new MockFilterConfig();
        // Requests whose path contains /print/ are converted: /reports/print/summary matches,
        // while /reports/summary below passes through.
        config.addInitParameter("urlPattern", "/print/");
        filter.init(config);
        HttpServlet page = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().print("<html><head><title>Summary</title></head><body><p>Quarterly summary</p></body></html>");
            }
        };

        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(new MockHttpServletRequest("GET", "/reports/print/summary"), response, new MockFilterChain(page));
        assertEquals("application/pdf", response.getContentType());
        // The attachment name Summary.pdf comes from the page's title element, Summary.
        assertEquals("attachment;filename=\"Summary.pdf\"", response.getHeader("content-disposition"));
        assertTrue(pageContent(response.getContentAsByteArray()).contains("Quarterly summary"));

        MockHttpServletResponse plain = new MockHttpServletResponse();
        filter.doFilter(new MockHttpServletRequest("GET", "/reports/summary"), plain, new MockFilterChain(page));
        // An unmatched request gets the servlet's HTML untouched.
        assertTrue(plain.getContentAsString().startsWith("<html>"));

        PdfFilter failing = new PdfFilter() {
            @Override
            public void init(FilterConfig filterConfig) throws ServletException {
                super.init(filterConfig);
                // super.init runs first so its own renderer setup cannot overwrite this one, whose
                // layout always throws.
                renderer = new ITextRenderer() {
                    @Override
                    public void layout() {
                        throw new IllegalStateException("layout failed");
                    }
                };
            }
        };
        failing.init(config);
        MockHttpServletResponse failed = new MockHttpServletResponse();
        failing.doFilter(new MockHttpServletRequest("GET", "/reports/print/summary"), failed, new MockFilterChain(page));
        // A failed render is expected to end as status 500 rather than an exception escaping
        // doFilter.
        assertEquals(500, failed.getStatus());
    }

    @Test
    public void filterInitParametersReachInheritedFields() throws Exception {
        final List<String> included = new ArrayList<String>();
        // Records the URI of each request passed to urlIncluded, so the assertion shows which
        // patterns matched.
        PatternMatchingFilter filter = new PatternMatchingFilter() {
            @Override
            public void urlIncluded(HttpServletRequest request, HttpServletResponse response) {
                included.add(request.getRequestURI());
            }

            @Override
            public void urlExcluded(HttpServletRequest request, HttpServletResponse response) {
            }

            @Override
            public void destroy() {
            }
        };
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("includeUrlPatterns", "/admin/**,/reports/*");
        filter.init(config);
        filter.doFilter(new MockHttpServletRequest("GET", "/admin/users/list"), new MockHttpServletResponse(), new MockFilterChain());
        filter.doFilter(new MockHttpServletRequest("GET", "/reports/sales"), new MockHttpServletResponse(), new MockFilterChain());
        assertEquals(Arrays.asList("/admin/users/list", "/reports/sales"), included);
    }

    @Test
    public void classPathUserAgentAppliesLinkedStylesheet() throws Exception {
        ITextRenderer renderer = new ITextRenderer();
        // The classpath user agent lets the relative href css/memo.css load; the text MEMO:
        // appears nowhere in the HTML, so finding it in the page shows the stylesheet was applied.
        renderer.getSharedContext().setUserAgentCallback(new ClassPathResourceUserAgent());
        renderer.setDocumentFromString("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"css/memo.css\"/></head>"
                + "<body><p class=\"memo\">Lunch at noon</p></body></html>");
        renderer.layout();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        renderer.createPDF(pdf);
        String content = pageContent(pdf.toByteArray());
        assertTrue(content, content.contains("MEMO:"));
    }

    @Test
    public void rendersWorkbookWithOneSheetPerWorksheet() throws Exception {
        Table people = new Table("people", new Column("Name", "name"), new Column("Age", "age"));
        // Column padding 1 shifts every column right by one, so Name lands in cell 1 and Age in
        // cell 2.
        people.setColumnPadding(1);
        Table empty = new Table("nobody", new Column("Name", "name"));
        // Row padding 2 pushes this table's header down to row 2, which the last assertion checks
        // at cell 0.
        empty.setRowPadding(2);
        Workbook workbook = new Workbook(new Worksheet("People", people), new Worksheet("Empty", empty));
        Map<String, List<?>> data = new HashMap<String, List<?>>();
        data.put("people", Arrays.asList(new Person("Ann", 34), new Person("Bob", 41), new Person("Cy", null)));
        data.put("nobody", Collections.emptyList());

        HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(new ApachePoiExcel().render(workbook, data)));
        assertEquals(2, xls.getNumberOfSheets());
        HSSFSheet sheet = xls.getSheet("People");
        assertEquals("Name", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals("Age", sheet.getRow(0).getCell(2).getStringCellValue());
        // Row 0 holds the header, so Bob, the second person, sits on row 2, and his age is read
        // back as the string 41.
        assertEquals("Bob", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals("41", sheet.getRow(2).getCell(2).getStringCellValue());
        // Cy's null age is written as an empty string on row 3.
        assertEquals("", sheet.getRow(3).getCell(2).getStringCellValue());
        assertEquals("Name", xls.getSheet("Empty").getRow(2).getCell(0).getStringCellValue());
    }
}
