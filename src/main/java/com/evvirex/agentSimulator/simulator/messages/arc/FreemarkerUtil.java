/*
 * Renders a template source held in a string against a data model and returns the output as a
 * string, using one Freemarker configuration shared by all calls.
 */
package com.evvirex.agentSimulator.simulator.messages.arc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

/**
 * Renders Freemarker templates given as strings.
 */
public class FreemarkerUtil {
	private static final Configuration configuration = new Configuration(Configuration.VERSION_2_3_32);

	public static String transformStringToString(String templateSource, Map<String, ?> model) throws IOException, TemplateException {
		// The source is parsed again on every call, under the name "template", which is the name
		// parse and render errors report.
		Template template = new Template("template", templateSource, configuration);
		StringWriter out = new StringWriter();
		template.process(model, out);
		return out.toString();
	}
}
