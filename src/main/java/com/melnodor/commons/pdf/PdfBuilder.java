/*
 * Renders a named template to PDF bytes. The provider's template takes the data and returns XHTML.
 * One shared parser turns that into a DOM, which ITextRenderer lays out, using classpath image
 * loading, and writes to memory. afterPropertiesSet must run before buildPdf, since it checks that
 * a provider is set and creates the parser.
 */
package com.melnodor.commons.pdf;

import com.melnodor.commons.template.ITemplate;
import com.melnodor.commons.template.ITemplateProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PdfBuilder implements InitializingBean
{
	/**
	 * Optional for autowiring, but afterPropertiesSet fails without it, so it must come from
	 * autowiring or setTemplateProvider.
	 */
	@Autowired(required = false)
	private ITemplateProvider templateProvider;

	protected DocumentBuilder documentBuilder;

	public void setTemplateProvider(ITemplateProvider templateProvider)
	{
		this.templateProvider = templateProvider;
	}

	public byte[] buildPdf(String templateName, Map<String, Object> data)
	{
		// create a single doc with all our dynamic data.
		ITemplate template = templateProvider.getTemplate(templateName);
		template.setParamValues(data);
		String xhtml = template.getBody();

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			InputStream stream = new ByteArrayInputStream(xhtml.getBytes("UTF-8"));
			Document doc;
			// The one parser is not thread-safe
			synchronized (documentBuilder) {
				doc = documentBuilder.parse(stream);
			}
			ITextRenderer renderer = new ITextRenderer();
			SharedContext context = renderer.getSharedContext();
			ClasspathReplacedElementFactory customReplacementFactory = new ClasspathReplacedElementFactory(
					context);
			context.setReplacedElementFactory(customReplacementFactory);

			// No base URL is given, and images resolve through the custom factory from the raw src
			// attribute.
			renderer.setDocument(doc, null);
			// Layout must finish before createPDF writes the pages.
			renderer.layout();

			renderer.createPDF(outputStream);

			return outputStream.toByteArray();
		} catch (Exception e) {
			// Parse, layout and encoding failures all surface as one unchecked exception that
			// wraps the cause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		if (this.templateProvider == null) {
			throw new RuntimeException("template provider is required");
		}

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setValidating(false);
		// Only general entities are turned off, so DTDs are still requested, through the resolver
		// set below.
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);
		documentBuilder = documentBuilderFactory.newDocumentBuilder();
		// Resolve DTDs from the classpath, using an empty source for anything not found there.
		documentBuilder.setEntityResolver(new EntityResolver() {

			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
			{
				// Only the last segment of the system ID is used. A system ID ending in
				// /xhtml1-strict.dtd loads /dtd/xhtml1-strict.dtd from the classpath. An unknown
				// DTD resolves to empty input, so parsing goes on without it.
				String simpleName = StringUtils.substringAfterLast(systemId, "/");
				InputStream inputStream = PdfBuilder.class.getResourceAsStream("/dtd/" + simpleName);
				if (inputStream == null) {
					return new InputSource(new StringReader(""));
				} else {
					return new InputSource(inputStream);
				}
			}
		});
	}

}
