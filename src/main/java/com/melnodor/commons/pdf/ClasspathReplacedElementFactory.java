/*
 * Turns img elements into PDF images for the iText output, loading each src as a classpath
 * resource. getImageResource reads the bytes through resolveAndOpenStream and builds an iText
 * Image. It scales that image by the shared context's dots per pixel and caches it by URI.
 * createReplacedElement then applies any CSS size. Other elements, and images that fail to load,
 * get null and are left to the renderer.
 */
package com.melnodor.commons.pdf;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.w3c.dom.Element;
import org.xhtmlrenderer.extend.FSImage;
import org.xhtmlrenderer.extend.ReplacedElement;
import org.xhtmlrenderer.extend.ReplacedElementFactory;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.pdf.ITextImageElement;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.simple.extend.FormSubmissionListener;

public class ClasspathReplacedElementFactory implements ReplacedElementFactory
{
	private static final Logger logger = LogManager.getLogger(ClasspathReplacedElementFactory.class);

	private UserAgentCallback agentCallback;

	private String baseURL = "";

	/**
	 * Only successful loads are cached, so a missing URI is looked up again on each request.
	 * PdfBuilder builds one factory per PDF, so the cache lasts for one document.
	 */
	private LinkedHashMap<String, ImageResource> imageCache = new LinkedHashMap<String, ImageResource>();

	private SharedContext sharedContext;

	public ClasspathReplacedElementFactory(SharedContext sharedContext)
	{
		this.sharedContext = sharedContext;
	}

	@Override
	public ReplacedElement createReplacedElement(LayoutContext c, BlockBox box, UserAgentCallback uac,
			int cssWidth, int cssHeight)
	{
		Element e = box.getElement();
		if (e == null) {
			return null;
		}
		String nodeName = e.getNodeName();
		String path = e.getAttribute("src");
		// The src attribute is used as written, with no base URL applied.
		if (nodeName.equals("img")) { // replace an image
			logger.debug("Fetching image " + path);
			ImageResource imageResource = getImageResource(path);
			// getImageResource never returns null, but after a failed load the image inside it is
			// null, and the element is then not replaced.
			FSImage fsImage = imageResource.getImage();
			if (fsImage != null) {
				// The check treats -1 as an unset CSS dimension and scales when either width or
				// height is set.
				if ((cssWidth != -1) || (cssHeight != -1)) {
					fsImage.scale(cssWidth, cssHeight);
				}
				return new ITextImageElement(fsImage);
			}
		}
		return null;
	}

	public ImageResource getImageResource(String uri)
	{
		ImageResource ir = this.imageCache.get(uri);
		if (ir == null) {
			// A missing resource gives a null stream. That, or a read failure, ends in an empty
			// ImageResource below.
			InputStream is = resolveAndOpenStream(uri);
			if (is != null) {
				try {
					logger.debug("Found image " + uri);
					Image image = Image.getInstance(IOUtils.toByteArray(is));
					// The image is scaled to output resolution once, before caching. For example,
					// a 100-pixel-wide image with 20 dots per pixel becomes 2000 units wide.
					scaleToOutputResolution(image);
					ir = new ImageResource(new ITextFSImage(image));
					this.imageCache.put(uri, ir);
				} catch (IOException e) {
					logger.error("Can't read image file; unexpected problem for URI '" + uri + "'", e);
				} catch (BadElementException e) {
					logger.error("Can't read image file; unexpected problem for URI '" + uri + "'", e);
				} finally {
					try {
						// The stream is closed whether reading succeeded or not, and a failure to
						// close is ignored.
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// Reached on a missing resource or a read failure, and a new empty resource is returned
		// each time.
		if (ir == null) {
			logger.warn("Couldn't find image " + uri);
			ir = new ImageResource(null);
		}
		return ir;
	}

	/**
	 * Opens a stream which represents the target of the given URI, resolved as a classpath
	 * resource.
	 * 
	 * @param uri A URI pointing to the resource
	 * @return An InputStream which can be used to retrieve the contents of the resource.
	 */
	protected InputStream resolveAndOpenStream(String uri)
	{
		ClassPathResource resource = new ClassPathResource(uri);
		try {
			return resource.getInputStream();
		} catch (FileNotFoundException e) {
			// A missing resource gives no stream, and getImageResource then an empty image
			return null;
		} catch (IOException e) {
			// Other I/O errors are rethrown unchecked rather than treated as a missing image.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private void scaleToOutputResolution(Image image)
	{
		float factor = sharedContext.getDotsPerPixel();
		// Width and height use the same factor, so the aspect ratio is kept.
		image.scaleAbsolute(image.getPlainWidth() * factor, image.getPlainHeight() * factor);
	}

	/**
	 * Nothing is cleared, so cached images survive a reset.
	 */
	@Override
	public void reset()
	{}

	@Override
	public void remove(Element e)
	{}

	@Override
	public void setFormSubmissionListener(FormSubmissionListener listener)
	{}

}
