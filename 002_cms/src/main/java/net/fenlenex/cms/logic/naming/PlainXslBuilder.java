/*
 * Builds, in one constructor pass, an XML template document and a matching XSLT stylesheet from an
 * HTML page with editable regions. Region bodies become named elements holding encoded text, and
 * everything else becomes unescaped fixed text in the stylesheet, with an apply-templates call
 * where each region was. The page is used as given, and markers are rewritten to the
 * #BeginEditable/#EndEditable form before matching. toTagName derives the element names, while
 * encodeContent, wrapRawText and escapeXml prepare region text and fixed text.
 */
package net.fenlenex.cms.logic.naming;

import jregex.MatchIterator;
import jregex.MatchResult;
import jregex.Matcher;

import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.HtmlPatterns;
import net.fenlenex.cms.logic.util.TextUtils;

public class PlainXslBuilder
{
	String content;
	String template;
	String stylesheet;
	
	@SuppressWarnings("deprecation")
	public PlainXslBuilder(String content, String templateName) throws ResourceStoreException
	{
		// Only control characters are escaped here; no HTML structure is added, so positions below
		// refer to the page as passed in.
		content = TextUtils.escapeControlChars(content);
		
		Matcher m;

		m = HtmlPatterns.BODY_OPEN.matcher(content);
		m.find();
		long bodyOpenPos = m.start();

		m = HtmlPatterns.BODY_CLOSE.matcher(content);
		m.find();
		long bodyClosePos = m.start();
		
		// Template-style markers are rewritten to the # form so that BEGIN_EDITABLE and
		// END_EDITABLE alone find every region.
		content = HtmlPatterns.TEMPLATE_BEGIN_EDITABLE.replacer("<!--#BeginEditable ").replace(content);
		
		content = HtmlPatterns.TEMPLATE_END_EDITABLE.replacer("<!--#EndEditable-->").replace(content);
		
		Matcher begin = HtmlPatterns.BEGIN_EDITABLE.matcher(content);
		Matcher end = HtmlPatterns.END_EDITABLE.matcher(content);
		
		// The two iterators advance together, pairing the n-th begin with the n-th end, so regions
		// may not nest.
		MatchIterator mi_begin = begin.findAll();
		MatchIterator mi_end = end.findAll();
		
		MatchResult mi_begin_next;
		MatchResult mi_end_next;

		StringBuffer template = new StringBuffer();
		StringBuffer stylesheet = new StringBuffer();
		
		template.append("<?xml version=\"1.0\"?>");
		stylesheet.append("<?xml version=\"1.0\"?>");
		
		template.append("<template name=\"");
		template.append(templateName);
		template.append("\">");

		
		stylesheet.append("<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">");
		stylesheet.append("<xsl:output encoding=\"UTF-8\" method=\"html\" indent=\"yes\"/>");
		stylesheet.append("<xsl:template match=\"/\">");
		stylesheet.append("<xsl:apply-templates/>");
		stylesheet.append("</xsl:template>");		
		stylesheet.append("<xsl:template match=\"template\">");
		
		
		
		
		

		int offset = 0;
		StringBuffer templates = new StringBuffer();
		
		// A page without regions is written whole as a single fixed text block.
		if (!mi_begin.hasMore())
		{
			stylesheet.append("<xsl:text disable-output-escaping=\"yes\">");
			stylesheet.append(escapeXml(wrapRawText(content.substring(offset))));
			stylesheet.append("</xsl:text>");
		}
		
		while(mi_begin.hasMore())
		{
			mi_begin_next = mi_begin.nextMatch();
			mi_end_next = mi_end.nextMatch();

			// Editable before body: kept as static text
			if ((mi_begin_next.start() < bodyOpenPos))
			{
				// A region before the first body-open match stays literal in the stylesheet,
				// markers included, and adds no element to the template.
				stylesheet.append("<xsl:text disable-output-escaping=\"yes\">");
				stylesheet.append(escapeXml(wrapRawText(content.substring(offset, mi_end_next.end()))));
				stylesheet.append("</xsl:text>");					
				offset = mi_end_next.end();
				if (!mi_begin.hasMore())
				{
					stylesheet.append("<xsl:text disable-output-escaping=\"yes\">");
					stylesheet.append(escapeXml(wrapRawText(content.substring(offset))));
					stylesheet.append("</xsl:text>");
				}
				continue;
			}
			
			// An end marker that starts before the begin marker's end aborts the build.
			if (
				(mi_end_next.start() < mi_begin_next.end()) |
				(mi_end_next.end() < 0))
			{
				throw new ResourceStoreException("Can't parse page: editable areas is incorrect!");
			}			
			
			// transform content
			template.append("<");
			// The same toTagName result names the element, the select and the template match, so
			// they always agree.
			template.append(toTagName(mi_begin_next.group(2)));
			template.append(">");
			
			// Editable in valid area
			template.append("");
			// Text strictly between the two markers becomes the element body, with &, < and >
			// turned into marker elements.
			template.append(encodeContent(content.substring(mi_begin_next.end(), mi_end_next.start())));
			
			template.append("</");
			template.append(toTagName(mi_begin_next.group(2)));
			template.append(">");

			// transform stylesheet
			stylesheet.append("<xsl:text disable-output-escaping=\"yes\">");
			// Fixed text from the previous region's end up to this begin marker.
			stylesheet.append(escapeXml(wrapRawText(content.substring(offset, mi_begin_next.start()))));
			stylesheet.append("</xsl:text>");

			stylesheet.append("<xsl:apply-templates select=\"");
			stylesheet.append(toTagName(mi_begin_next.group(2)));	
			stylesheet.append("\"/>");
			
			// Region templates are kept in a separate buffer and added after the main template
			// closes.
			templates.append("<xsl:template match=\"");
			templates.append(toTagName(mi_begin_next.group(2)));
			templates.append("\">");
			templates.append("<xsl:apply-templates/>");
			templates.append("</xsl:template>");
			
			offset = mi_end_next.end();
			
			// The tail after the final region is written only once, on the last pass.
			if (!mi_begin.hasMore())
			{
				stylesheet.append("<xsl:text disable-output-escaping=\"yes\">");
				stylesheet.append(escapeXml(wrapRawText(content.substring(offset))));
				stylesheet.append("</xsl:text>");
			}
		}


		
		
		template.append("</template>");
		
		stylesheet.append("</xsl:template>");
		stylesheet.append(templates.toString());

		
		// prepare templates
		
		stylesheet.append("<xsl:template match=\"_amp_tag_\">");
		// Each helper template writes back the single character that encodeContent replaced.
		stylesheet.append("<xsl:text disable-output-escaping=\"yes\">");
		stylesheet.append("&amp;");
		stylesheet.append("</xsl:text>");
		stylesheet.append("</xsl:template>");

		stylesheet.append("<xsl:template match=\"_lt_tag_\">");
		stylesheet.append("<xsl:text disable-output-escaping=\"yes\">");
		stylesheet.append("&lt;");
		stylesheet.append("</xsl:text>");
		stylesheet.append("</xsl:template>");		

		stylesheet.append("<xsl:template match=\"_gt_tag_\">");
		stylesheet.append("<xsl:text disable-output-escaping=\"yes\">");
		stylesheet.append("&gt;");
		stylesheet.append("</xsl:text>");
		stylesheet.append("</xsl:template>");
		
		
		stylesheet.append("</xsl:stylesheet>");
		

		
		this.template = template.toString();
		this.stylesheet = stylesheet.toString();
		

	}
	
	/**
	 * & is escaped first so later entities are not escaped twice; the //&lt;// and //&gt;//
	 * sentinels then become real markup.
	 */
	private String escapeXml(String text)
	{
		String st;
		st = TextUtils.replaceAll(text, "&", "&amp;");
		st = TextUtils.replaceAll(st, "<", "&lt;");
		st = TextUtils.replaceAll(st, ">", "&gt;");
		st = TextUtils.replaceAll(st, "//&lt;//", "<");
		st = TextUtils.replaceAll(st, "//&gt;//", ">");
		
		return st;
	}

	
	/**
	 * Replaces &, < and > with <_amp_tag_/>, <_lt_tag_/> and <_gt_tag_/>; brackets of the inserted
	 * tags are held in ## placeholders until the last two steps, so they are not replaced again.
	 */
	private String encodeContent(String text)
	{
		String st;
		st = TextUtils.replaceAll(text, "&", "##tmplttag##_amp_tag_/##tmpgttag##");
		st = TextUtils.replaceAll(st, "<", "<_lt_tag_/##tmpgttag##");
		st = TextUtils.replaceAll(st, ">", "<_gt_tag_/>");
		st = TextUtils.replaceAll(st, "##tmpgttag##", ">");
		st = TextUtils.replaceAll(st, "##tmplttag##", "<");
	
		return st;		
	}
	
	
	/**
	 * Wraps each ENTITY_ANGLE match in an xsl:text with escaping enabled, between closing and
	 * reopening the unescaped text; the //<// and //>// sentinels survive escapeXml as real tags.
	 */
	private String wrapRawText(String content)
	{
		Matcher m = HtmlPatterns.ENTITY_ANGLE.matcher(content);
		MatchIterator mi = m.findAll();
		int offset = 0;
		int cnt = 0;
		while( mi.hasMore() )
		{
			MatchResult mr = mi.nextMatch();
			int old_len = content.length();
			content =
				content.substring(0,mr.start()+offset) +
				"//<///xsl:text//>//" +
				"//<//xsl:text disable-output-escaping=\"no\"//>//" +
				mr.group(0) +
				"//<///xsl:text//>//" +
				"//<//xsl:text disable-output-escaping=\"yes\"//>//" +				
				content.substring(mr.end()+offset);
			// The wrapper adds 133 characters per match, and offset carries that growth so that
			// later positions from the original string still land correctly.
			offset += content.length() - old_len;
		}
				
		
		return content;
	}

	
	
	public String getTemplate()
	{
		return template;
	}

	public String getStylesheet()
	{
		return stylesheet;
	}
	
	/**
	 * Joins every WORD_CASE_INSENSITIVE match in s and prefixes E_ unless the joined text starts
	 * with e_ in any case: "Top" gives "E_Top", "e_Top" is kept, and no match gives "E_".
	 */
	public String toTagName(String s)
	{
		Matcher m = HtmlPatterns.WORD_CASE_INSENSITIVE.matcher(s);
		String ret = "";
		while ( m.find() )
		{
			ret = ret + m.group(0);
		}
		return (ret.toLowerCase().startsWith("e_")?"":"E_") + ret;
	}
	
}
