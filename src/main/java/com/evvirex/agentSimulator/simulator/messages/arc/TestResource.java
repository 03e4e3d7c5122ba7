/*
 * Finds a resource by its path through the class loader and returns it as UTF-8 text, as an
 * absolute file path, or as Freemarker output rendered with a model. Every method looks the
 * resource up again, and a path that does not resolve raises FileNotFoundException.
 */
package com.evvirex.agentSimulator.simulator.messages.arc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import freemarker.template.TemplateException;

/**
 * A resource on the class path, such as the ARC templates.
 */
public class TestResource {
	private final String relativePath;

	public TestResource(String relativePath) {
		this.relativePath = relativePath;
	}

	private URL getUrl() throws FileNotFoundException {
		// The path is resolved from the class path root, as ClassLoader.getResource expects.
		URL url = TestResource.class.getClassLoader().getResource(relativePath);
		if (url == null) {
			throw new FileNotFoundException("class path resource " + relativePath);
		}
		return url;
	}

	public String getAsString() throws IOException {
		InputStream in = getUrl().openStream();
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public String getAbsolutePath() throws IOException, URISyntaxException {
		// Works only for a resource that is a plain file. A resource inside a jar has a URI that
		// the File constructor rejects.
		return new File(getUrl().toURI()).getAbsolutePath();
	}

	/**
	 * @return the resource rendered by Freemarker with the given model
	 */
	public String getAbsolutePath(Map<String, ?> model) throws IOException, TemplateException {
		// Reads the resource as text and renders it, so the result is the template output, not a
		// file path.
		return FreemarkerUtil.transformStringToString(getAsString(), model);
	}
}
