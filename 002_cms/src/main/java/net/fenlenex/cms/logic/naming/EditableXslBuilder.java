/*
 * Converts an HTML page with editable-region markers into two XML strings in one constructor pass:
 * a template document that holds each region's content as a named element, and an XSLT stylesheet
 * that rebuilds the page. The stylesheet writes the fixed text around the regions as unescaped
 * xsl:text and calls apply-templates where each region stood. Region text is stored as the empty
 * elements _amp_tag_, _lt_tag_ and _gt_tag_, which the stylesheet's closing templates turn back
 * into raw characters. Fixed text passes through wrapRawText and then escapeXml before it is
 * written.
 */
package net.fenlenex.cms.logic.naming;

import jregex.MatchIterator;
import jregex.MatchResult;
import jregex.Matcher;

import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.HtmlPatterns;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.view.support.PageHtmlUtil;

public class EditableXslBuilder
{
	String content;
	String template;
	String stylesheet;
	
	@SuppressWarnings("deprecation")
	public EditableXslBuilder(String content, String templateName) throws ResourceStoreException
	{
		
		// The HTML structure is completed and control characters are escaped before any matching,
		// so every position found below refers to this final text.
		content = PageHtmlUtil.ensureHtmlStructure(content);
		content = TextUtils.escapeControlChars(content);
		
		Matcher m;

		// Only the first body-open match counts; any region that begins before it is copied into
		// the stylesheet as fixed text, markers included, and gets no element.
		m = HtmlPatterns.BODY_OPEN.matcher(content);
		m.find();
		long bodyOpenPos = m.start();

		m = HtmlPatterns.BODY_CLOSE.matcher(content);
		m.find();
		long bodyClosePos = m.start();
		
		// Both marker spellings are rewritten to the Template form, so one pair of patterns below
		// finds every region.
		content = HtmlPatterns.BEGIN_EDITABLE.replacer("<!--TemplateBeginEditable name=").replace(content);
		
		content = HtmlPatterns.END_EDITABLE.replacer("<!--TemplateEndEditable-->").replace(content);
		
		Matcher begin = HtmlPatterns.TEMPLATE_BEGIN_EDITABLE.matcher(content);
		Matcher end = HtmlPatterns.TEMPLATE_END_EDITABLE.matcher(content);
		
		// Begin and end matches are consumed in step, so the n-th begin pairs with the n-th end;
		// regions must not nest, and each begin needs its own end.
		MatchIterator mi_begin = begin.findAll();
		MatchIterator mi_end = end.findAll();
		
		MatchResult mi_begin_next;
		MatchResult mi_end_next;

		StringBuffer template = new StringBuffer();
		StringBuffer stylesheet = new StringBuffer();
		
		template.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		stylesheet.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		
		template.append("<template name=\"");
		template.append(templateName);
		template.append("\">");

		
		stylesheet.append("<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">");
		stylesheet.append("<xsl:output  encoding=\"UTF-8\" method=\"html\" indent=\"yes\"/>");
		stylesheet.append("<xsl:template match=\"/\">");
		stylesheet.append("<xsl:apply-templates/>");
		stylesheet.append("</xsl:template>");		
		stylesheet.append("<xsl:template match=\"template\">");
		
		
		
		
		

		// offset is where the not-yet-written fixed text starts; after each region it moves past
		// that region's end marker.
		int offset = 0;
		StringBuffer templates = new StringBuffer();
		
		// With no regions the whole page becomes one fixed text block, and the template holds only
		// its root element.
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
				stylesheet.append("<xsl:text disable-output-escaping=\"yes\">");
				// The copy runs through the end marker's end, so the region and both markers stay
				// in the fixed output.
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
			
			// A pair whose end marker starts before its begin marker finishes is rejected; for
			// example, a begin ending at 120 paired with an end starting at 80 throws.
			if (
				(mi_end_next.start() < mi_begin_next.end()) |
				(mi_end_next.end() < 0))
			{
				throw new ResourceStoreException("Can't parse page: editable areas is incorrect!");
			}			
			
			// transform content
			template.append("<");
			
			// The E_ test looks at the raw group 2 text, while the name comes from extractWords;
			// the same expression is used for the closing tag, the select and the matching
			// template, and all four must stay identical for the stylesheet to find the element.
			template.append((mi_begin_next.group(2).toLowerCase().startsWith("e_")?"":"E_")
					+TextUtils.extractWords(mi_begin_next.group(2),"",false, false));
			
			template.append(">");
			
			// Editable in valid area
			template.append("");
			// The region body without its markers is stored in encoded form, so its markup cannot
			// break the template document.
			template.append(encodeContent(content.substring(mi_begin_next.end(), mi_end_next.start())));
			
			template.append("</");
			
			template.append((mi_begin_next.group(2).toLowerCase().startsWith("e_")?"":"E_")
					+TextUtils.extractWords(mi_begin_next.group(2),"", false, false));
			template.append(">");

			// transform stylesheet
			stylesheet.append("<xsl:text disable-output-escaping=\"yes\">");
			// Fixed text between the previous region's end and this region's begin.
			stylesheet.append(escapeXml(wrapRawText(content.substring(offset, mi_begin_next.start()))));
			stylesheet.append("</xsl:text>");

			stylesheet.append("<xsl:apply-templates select=\"");
			stylesheet.append((mi_begin_next.group(2).toLowerCase().startsWith("e_")?"":"E_")+TextUtils.extractWords(mi_begin_next.group(2),"", false, false));	
			stylesheet.append("\"/>");
			
			// Per-region templates are gathered apart and appended after the main template closes,
			// since xsl:template elements cannot nest.
			templates.append("<xsl:template match=\"");
			templates.append((mi_begin_next.group(2).toLowerCase().startsWith("e_")?"":"E_")+TextUtils.extractWords(mi_begin_next.group(2),"", false, false));
			templates.append("\">");
			templates.append("<xsl:apply-templates/>");
			templates.append("</xsl:template>");
			
			offset = mi_end_next.end();
			
			// After the last region, the rest of the page is written as trailing fixed text.
			if (!mi_begin.hasMore())
			{
				stylesheet.append("<xsl:text disable-output-escaping=\"yes\">");
				stylesheet.append(escapeXml(wrapRawText(content.substring(offset))));
				stylesheet.append("</xsl:text>");
			}
		}

		
		template.append("</template>");
		
		stylesheet.append("</xsl:template>");
		stylesheet.append(templates);

		
		// prepare templates
		
		stylesheet.append("<xsl:template match=\"_amp_tag_\">");
		// These three templates reverse encodeContent: each marker element writes its character
		// with output escaping disabled.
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
		
		
		this.stylesheet = stylesheet.toString();
		this.template = template.toString();

	}
	
	
	/**
	 * Escapes text for xsl:text, & first so later entities are not escaped twice, then turns the
	 * //&lt;// and //&gt;// sentinels from wrapRawText back into real markup, e.g. "//<//" ->
	 * "//&lt;//" -> "<".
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
	 * Turns every &, < and > in region text into an empty marker element; the ## placeholders stop
	 * the brackets of the inserted tags from being replaced again, e.g. "a<b" becomes
	 * "a<_lt_tag_/##tmpgttag##b" and then "a<_lt_tag_/>b".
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
	 * Around each ENTITY_ANGLE match it closes the surrounding unescaped xsl:text, puts the match
	 * in its own xsl:text with escaping on, and then resumes unescaped output; the tags use //<//
	 * and //>// sentinels that escapeXml later turns into real markup.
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
			// Match positions refer to the unmodified string, so offset adds the growth so far;
			// each wrap adds 133 characters, so the third match sits 266 characters past its
			// original start.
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
	
}
