/*
 * Tags each variable rendered into a template with an opening and a closing marker. Each marker
 * carries a numeric id and a random nonce made once per context, and the variable's code, file,
 * line, position id and template SHA are recorded under that id in vars. markVarStart and
 * markVarEnd must be called in pairs, and a depth counter lets only the outermost pair of nested
 * calls emit markers. renderDone hands the output and all metadata to the agent's
 * template_render_done hook, then strips every marker from the text that comes back.
 */
package io.selnolor;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class RenderingContext
{
	private static final Logger logger = Logger.getLogger(RenderingContext.class.getName());

	private Template mainTemplate;
	private String nonce;
	/**
	 * Variable metadata keyed by the id as a string ("0", "1", ...). The whole map is sent to the
	 * hook in renderDone.
	 */
	private Map<String, Map<String, Object>> vars = new HashMap<>();

	private int nextVarId = 0;
	/**
	 * Depth of open markVarStart calls. A marker is emitted only when the depth moves from 0 to 1
	 * or from 1 back to 0.
	 */
	private int varNestingLevel = 0;

	/**
	 * Matches only opening markers with this context's nonce, so markers made by another context
	 * are not taken as already wrapped.
	 */
	private Pattern validOpenMarkerPattern;

	/**
	 * Matches opening or closing markers with any id and any lowercase hex nonce, such as
	 * "{/immunio-var:3:9ab0}". Removal therefore also drops markers not made by this context.
	 */
	private static Pattern anyMarkerPattern = Pattern.compile("\\{\\/?immunio-var:\\d+:[a-f0-9]+\\}");

	public RenderingContext(Template mainTemplate)
	{
		this.mainTemplate = mainTemplate;
		this.nonce = generateNonce();

		validOpenMarkerPattern = Pattern.compile("\\{immunio-var:\\d+:"+nonce+"\\}");
	}

	private String generateNonce()
	{
		SecureRandom random = new SecureRandom();
		// A random 128-bit value in lowercase hex with no leading zeros, such as "3fa9c0...". It
		// has at most 32 digits, too many for rendered input to guess.
		return new BigInteger(128, random).toString(16);
	}

	public String getNonce()
	{
		return nonce;
	}

	public String markVarStart(String code, Template template, int line, int column)
	{
		// Nested starts return an empty string and allocate no id. The outer variable's id
		// therefore stays the last one issued, and markVarEnd can close it through getLastVarId.
		varNestingLevel ++;
		if (varNestingLevel > 1)
			return "";

		Map<String, Object> var = new HashMap<String, Object>();
		var.put("code", code);
		var.put("file", template.getFile());
		var.put("line", line);
		var.put("template_id", makeTemplateId(line, column));
		var.put("template_sha", template.getSha());
		int id = getNextVarId();
		vars.put(String.valueOf(id), var);

		return String.format("{immunio-var:%d:%s}", id, nonce);
	}

	protected String makeTemplateId(int line, int column)
	{
		return String.format("%d:%d", line, column);
	}

	public String markVarStart(String code, int line, int column)
	{
		return markVarStart(code, mainTemplate, line, column);
	}

	public String markVarEnd()
	{
		// The depth is decremented first, so the closing marker is emitted only when it falls back
		// to 0; inner ends return an empty string.
		varNestingLevel --;
		if (varNestingLevel > 0)
			return "";

		int id = getLastVarId();
		return String.format("{/immunio-var:%d:%s}", id, nonce);
	}

	public String wrapVar(String code, Template template, int line, int col, String rendered)
	{
		if (rendered == null)
			return null;

		// Text that already holds an opening marker with this nonce is returned unchanged, so a
		// value is never marked twice.
		if (containsValidMarker(rendered))
		{
			logger.log(Level.FINE, "WARNING: Not marking var which already contains markers: \"{0}\"", rendered);
			return rendered;
		}

		// Markers with any other nonce are stripped before wrapping, so the only markers around
		// this value are the pair added below.
		rendered = removeMarkers(rendered);

		StringBuilder out = new StringBuilder();
		out.append(markVarStart(code, template, line, col));
		out.append(rendered);
		out.append(markVarEnd());
		return out.toString();
	}

	public String wrapVar(String code, int line, int col, String rendered)
	{
		return wrapVar(code, mainTemplate, line, col, rendered);
	}

	public Object wrapVar(String code, Template template, int line, int col, Object renderedObject)
	{
		// String.valueOf turns a null object into the text "null", so this overload wraps that
		// text instead of returning null.
		return wrapVar(code, template, line, col, String.valueOf(renderedObject));
	}

	public Object wrapVar(String code, int line, int col, Object renderedObject)
	{
		return wrapVar(code, mainTemplate, line, col, renderedObject);
	}

	private int getNextVarId()
	{
		int id = nextVarId;
		nextVarId ++;
		return id;
	}

	private int getLastVarId()
	{
		// The id issued by the most recent getNextVarId call, or -1 if none has been issued yet.
		return nextVarId - 1;
	}

	public String renderDone(String rendered)
	{
		Map<String, Object> meta = new HashMap<String, Object>();
		meta.put("template_sha", mainTemplate.getSha());
		meta.put("name", mainTemplate.getName());
		meta.put("origin", mainTemplate.getFile());
		meta.put("nonce", nonce);
		meta.put("vars", vars);
		meta.put("rendered", rendered);
		// The hook may replace the output. Only a String under "rendered" in its result is used;
		// any other value keeps the original text.
		Map result = Agent.getInstance().runHook(getClass().getSimpleName(), "template_render_done", meta);
		Object resultRendered = result.get("rendered");
		if (resultRendered instanceof String)
			rendered = (String) resultRendered;
		// Markers are removed before returning, whether or not the hook changed the text.
		return removeMarkers(rendered);
	}

	private boolean containsValidMarker(String rendered)
	{
		return validOpenMarkerPattern.matcher(rendered).find();
	}

	private String removeMarkers(String rendered)
	{
		return anyMarkerPattern.matcher(rendered).replaceAll("");
	}

}
