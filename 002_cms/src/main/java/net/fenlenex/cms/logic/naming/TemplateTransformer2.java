/*
 * Turns a stylesheet back into a page with editable markers. Inside the first template body, each
 * apply-templates call is wrapped in xsl:text that writes
 * TemplateBeginEditable/TemplateEndEditable comments, and one ErrorDetail per call is recorded in
 * editables. The patched stylesheet is then run with Xalan over the given XML, and the decoded
 * output replaces html. All of the work happens in the constructor; the getters only return its
 * results.
 */
package net.fenlenex.cms.logic.naming;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import jregex.MatchIterator;
import jregex.MatchResult;
import jregex.Matcher;

import net.fenlenex.cms.kernel.ErrorDetail;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.HtmlPatterns;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;

import org.apache.xalan.processor.TransformerFactoryImpl;

public class TemplateTransformer2
{
	String html;
	
	Vector editables = new Vector();
	Vector names = new Vector();

	public TemplateTransformer2(String html, String xml)
	{
		// Only the text after the first template opening and before the first closing match after
		// it is patched; head and tail are kept unchanged.
		Matcher m = HtmlPatterns.XSL_TEMPLATE_OPEN.matcher(html);
		if (m.find())
		{
			String html_head = html.substring(0, m.end());
			html = html.substring(m.end());
			
			m = HtmlPatterns.XSL_TEMPLATE_CLOSE.matcher(html);
			MatchIterator iter = m.findAll();
			MatchResult r = iter.nextMatch();
			String html_tail = html.substring(r.start());			
			html = html.substring(0, r.start());

			MatchResult mr;
			MatchIterator me;
			
			m = HtmlPatterns.XSL_APPLY_TEMPLATES.matcher(html);
			
			me = m.findAll();
			int shift	 = 0;
			int old_len,new_len;
			
			while( me.hasMore() )
			{
				mr = me.nextMatch();
				// ErrorDetail holds the marker pair: code is the begin comment for this name,
				// source is the end comment.
				ErrorDetail detail = new ErrorDetail();
				detail.setCode("<!--TemplateBeginEditable name=\"" + mr.group(2) + "\"-->");
				detail.setSource("<!--TemplateEndEditable-->");
				detail.setMessage("no content");
				editables.add(detail);
				
				old_len = html.length();

				// wrap the apply-templates call in editable region markers
				html =
					html.substring(0, mr.start() + shift) +
					"<xsl:text disable-output-escaping=\"yes\">" +
					"&lt;!--TemplateBeginEditable name=\"" + mr.group(2) + "\"--&gt;" +
					"</xsl:text>" +
					html.substring(mr.start() + shift, mr.end() + shift) +
					"<xsl:text disable-output-escaping=\"yes\">" +
					"&lt;!--TemplateEndEditable--&gt;" +
					"</xsl:text>" +					
					html.substring(mr.end() + shift)
				;
				
				new_len = html.length();
				// The insert always lengthens html, by 176 characters plus the name length, e.g.
				// 180 for "main"; shift keeps later match positions aligned with the grown string.
				shift += (new_len > old_len ? new_len - old_len : old_len - new_len);
			}
				
			this.html = html_head + html + html_tail;
		}
		else
			this.html = html; 

		
		// This sets a JVM-wide system property, so every later TransformerFactory.newInstance in
		// the process picks Xalan.
		System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");

		StringWriter strWriter = new StringWriter();

		// Transformations run one at a time under the Engine lock, each building its documents
		// whole, not incrementally.
		synchronized(Engine.getInstance())
		{

			// create a xslt transformation factory
			TransformerFactory transFact = TransformerFactory.newInstance();
			transFact.setAttribute(TransformerFactoryImpl.FEATURE_INCREMENTAL, Boolean.FALSE);

			try 
			{
				// read the stylesheet
				StreamSource streamSource1 = new StreamSource(new StringReader(this.html));

				// read the source document
				StreamSource streamSource2 = new StreamSource(new StringReader(xml));


				// output
				StreamResult streamResult = new StreamResult( strWriter );

				try
				{
					// create a transformer
					Transformer trans = transFact.newTransformer( streamSource1 );
			    	trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
					try
					{
						// write the result into the string writer
						trans.transform( streamSource2, streamResult );
					}
					catch (TransformerException e)
					{				
						Log2.logError(this.getClass(),e);
					}
				}
				catch( TransformerConfigurationException e )
				{
					Log2.logError(this.getClass(),e);
				}

				// If creating the transformer or transforming fails, the error is only logged, and
				// html becomes the decoded writer contents, holding whatever was written before
				// the failure.
				this.html = TextUtils.decodeEntities(strWriter.toString());
			}
			catch( Exception e )
			{
				Log2.logError(this.getClass(),e);
			}
			
		}
		
	}
	
	public String getHtml()
	{
		return this.html;
	}
	
	public Vector getEditables()
	{
		return this.editables;
	}
	
	public String getHtmlAt(long position, boolean useEditablesAsPlaceholders)
	{
		return html;
	}

	
	public static Vector findEditables(String content)
	{
		Matcher m;
		MatchIterator mi;
		MatchResult mr;

		Vector ret = new Vector();
		
		m = HtmlPatterns.TEMPLATE_EDITABLE_BLOCK.matcher(content);
		mi = m.findAll();
		
		int cnt = 0;
		
		while(mi.hasMore())
		{
			mr = mi.nextMatch();
		}

		return ret;
	}
	
	
}
