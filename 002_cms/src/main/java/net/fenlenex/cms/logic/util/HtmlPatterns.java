/*
 * Holds shared compiled jregex patterns for scanning HTML and XSL: body, head and title tags,
 * editable-region markers, module and resource id references, meta tags and placeholder tags.
 * Flags follow jregex: "i" ignores case, "s" lets a dot cross line breaks, and "u" makes \w
 * Unicode-aware.
 */
package net.fenlenex.cms.logic.util;

import jregex.Pattern;

public class HtmlPatterns {
    
    public static final Pattern BODY_OPEN = new Pattern("<body[^>]*?>", "i");
    public static final Pattern BODY_CLOSE = new Pattern("</body[^>]*?", "i");
	/**
	 * Group 1 is the opening quote, and \1 requires the same quote to close it, so group 2 is the
	 * region name. For example, <!-- #BeginEditable "main" --> gives main.
	 */
	public static final Pattern BEGIN_EDITABLE = new Pattern("<!--\\s*#BeginEditable\\s*(['\"])(.*?)\\1\\s*-->", "is");
	public static final Pattern END_EDITABLE = new Pattern("<!--\\s*#EndEditable\\s*-->", "i");

	public static final Pattern TEMPLATE_BEGIN_EDITABLE = new Pattern("<!--\\s*TemplateBeginEditable\\s*name\\s*=\\s*(['\"])(.*?)\\1\\s*-->", "is");
    /**
     * Matches a whole named region from its start marker to the nearest end marker, because .*? is
     * lazy.
     */
    public static final Pattern TEMPLATE_EDITABLE_BLOCK = new Pattern("<!--\\s*TemplateBeginEditable\\s*name\\s*=\\s*(['\"]).*?\\1\\s*-->.*?<!--\\s*TemplateEndEditable\\s*-->", "is");
	public static final Pattern TEMPLATE_END_EDITABLE = new Pattern("<!--\\s*TemplateEndEditable\\s*-->", "i");
    
    public static final Pattern ENTITY_ANGLE = new Pattern("&[lg]t;", "i");

    public static final Pattern WORD_CASE_INSENSITIVE = new Pattern("\\w+", "i");

	public static final Pattern ENTITY_GT = new Pattern("&gt;");
    /**
     * Spans from a <_lt_tag_/> placeholder to the nearest <_gt_tag_/>.
     */
    public static final Pattern PROTECTED_TAG = new Pattern("<_lt_tag_/>.*?<_gt_tag_/>", "s");
	public static final Pattern TAG = new Pattern("<.*?>", "s");
    public static final Pattern WORD_UNICODE = new Pattern("\\w+", "u");
    public static final Pattern WORD_UNICODE_CASE_INSENSITIVE = new Pattern("\\w+", "ui");
	
	public static final Pattern XSL_TEMPLATE_OPEN = 
        new Pattern("<xsl:template\\s\\s*match\\s*=\\s*(['\"])template\\1\\s*>", "i");
    public static final Pattern XSL_TEMPLATE_CLOSE = new Pattern("</xsl:template\\s*>", "i");

    public static final Pattern XSL_APPLY_TEMPLATES = 
        new Pattern("<xsl:apply-templates\\s\\s*select\\s*=\\s*(['\"])(.*?)\\1\\s*/\\s*>", "is");

	/**
	 * Group 1 is the id. The optional prefix must end in a character other than "s", so
	 * "resource/id9" gives 9 and "sid" references are left to RESOURCE_SID.
	 */
	public static final Pattern RESOURCE_ID = 
        new Pattern("resource/(?:.*?[^s])?id(\\d+)");
	public static final Pattern RESOURCE_SID = 
        new Pattern("resource/.*?sid(\\d+)");

	public static final Pattern PID_ATTR = new Pattern("pid\\s*=\\s*(\\d+)", "i");
    public static final Pattern LANGUAGE_ATTR = new Pattern("language\\s*=\\s*(\\w+)");
    public static final Pattern SID_ATTR = new Pattern("sid\\s*=\\s*(\\d+)", "i");

	public static final Pattern MODULE_ID = new Pattern("<!--\\s*module\\s*id\\s*=\\s*\"(\\d+)\".*?-->", "s");
	/**
	 * Escaped form of MODULE_ID, for markup stored with &lt; and &gt; entities; group 1 is the
	 * module id.
	 */
	public static final Pattern ESCAPED_MODULE_ID = new Pattern("&lt;!--\\s*module\\s*id\\s*=\\s*\"(\\d+)\".*?--&gt;", "is");
	public static final Pattern ESCAPED_TAG_ENTITY = new Pattern("&lt;.*?&gt;", "s");
	public static final Pattern PROTECTED_AMP = new Pattern("<_amp_tag_/>\\w*;");
	public static final Pattern AMP_ENTITY = new Pattern("&amp;\\w*;");

	public static final Pattern TITLE = new Pattern("<title.*?>(.*?)</title", "is");
	/**
	 * \1 makes the closing tag repeat the opening level, and group 2 is the heading text.
	 */
	public static final Pattern HEADING = new Pattern("<h([1-6]).*?>(.*?)</h\\1", "is");
    public static final Pattern HEAD_CLOSE = new Pattern("</head[^>]*?>", "i");

	/**
	 * Uses jregex conditionals: if the http-equiv value was quoted, the same quote must close it;
	 * otherwise whitespace must follow. Group 4 is the charset, so content="text/html;
	 * charset=utf-8" gives utf-8.
	 */
	public static final Pattern META_CHARSET = new Pattern(
		"<\\s*meta\\s+http-equiv\\s*=\\s*(['\"])?content-type(?(1)\\1\\s*|\\s+)content\\s*=\\s*(['\"])?.*?charset\\s*=\\s*(['\"])?(.*?)(?(3)\\3\\s*|(\\2|\\s))",
		"iu");
    /**
     * Here and in META_GENERATOR, group 3 is the content value. It ends at the quote that opened
     * it or, when unquoted, at whitespace.
     */
    public static final Pattern META_CONTENT_BASE = new Pattern(
        "<\\s*meta\\s+http-equiv\\s*=\\s*(['\"])?content-base(?(1)\\1\\s*|\\s+)content\\s*=\\s*(['\"])?(.*?)(\\2|\\s)",
        "iu");
    public static final Pattern META_GENERATOR = new Pattern(
        "<\\s*meta\\s+name\\s*=\\s*(['\"])?generator(?(1)\\1\\s*|\\s+)content\\s*=\\s*(['\"])?(.*?)(\\2|\\s)",
        "iu");

	/**
	 * Group 2 is a resource id found inside a single- or double-quoted string that is closed by
	 * the same quote.
	 */
	public static final Pattern QUOTED_RESOURCE_ID = 
        new Pattern("([\"']).*?resource/.*?[^s]id(\\d+).*?\\1");
	public static final Pattern COMMENT = 
        new Pattern("<!--.*?-->");
	/**
	 * Group 2 is the digits of a quoted SITE ID attribute.
	 */
	public static final Pattern SITE_ID = 
        new Pattern("<\\s*SITE\\s+ID\\s*=\\s*([\"'])(\\d+)\\1");
}
