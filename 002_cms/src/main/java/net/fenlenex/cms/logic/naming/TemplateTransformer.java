/*
 * Turns an XSL stylesheet and an XML document into finished template text. When the stylesheet has
 * an opening template tag, each apply-templates call inside the first template body is wrapped in
 * xsl:text nodes that emit literal BeginEditable and EndEditable comments, and one ErrorDetail is
 * recorded per call. The stylesheet is then run over the XML with Xalan under the Engine
 * singleton's lock, and the entity-decoded output replaces the stylesheet as the text that
 * getTemplate and render return.
 */
package net.fenlenex.cms.logic.naming;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Vector;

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
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;

import org.apache.xalan.processor.TransformerFactoryImpl;

public class TemplateTransformer
{
  private String template;
  /**
   * ErrorDetail records in match order; each stores a region's begin marker as its code and the
   * end marker as its source.
   */
  private ArrayList editableRegions = new ArrayList();

  public TemplateTransformer(String xsl, String xml) throws TransformerException
  {
    // This code must be run if this was a DWT file, and the template was decomposed
    // Editable regions must be substituted with corresponding elements' content
    // in templates
    long headPosition = 0;
    long tailPosition = 0;
    String head;
    String tail;
    String middle;
    Object encoding = null;
    Matcher matcher = HtmlPatterns.XSL_TEMPLATE_OPEN.matcher(xsl);

    if(matcher.find())
    {
      // head keeps everything through the end of the opening template tag; middle is the rest of
      // the stylesheet.
      middle = xsl.substring(matcher.end());
      head = xsl.substring(0, matcher.end());

      // middle is cut at its first closing-template match, so tail keeps that closing tag and all
      // text after it, and only the first template body is marked.
      MatchResult m = HtmlPatterns.XSL_TEMPLATE_CLOSE.matcher(middle).findAll().nextMatch();
      tail = middle.substring(m.start());
      middle = middle.substring(0, m.start());

      // The iterator works on this snapshot of middle, so its match positions ignore the text
      // inserted below.
      MatchIterator mi = HtmlPatterns.XSL_APPLY_TEMPLATES.matcher(middle).findAll();

      // Running total of inserted characters; e.g. if the first wrap adds 150 characters, a second
      // match starting at 300 is cut at 450 in the grown string.
      int offset = 0;
      while(mi.hasMore())
      {
        m = mi.nextMatch();
        ErrorDetail ed = new ErrorDetail();
        // Group 2 of the match is placed in quotes as the region name in the begin marker.
        ed.setCode("<!--#BeginEditable \""+m.group(2)+"\"-->");
        ed.setSource("<!--#EndEditable-->");
        ed.setMessage("no content");
        this.editableRegions.add(ed);
        int oldLength = middle.length();
        // The markers are written escaped inside xsl:text with output escaping disabled, so the
        // transform emits them as literal comments around the apply-templates output.
        middle = middle.substring(0, m.start()+offset) +
                           "<xsl:text disable-output-escaping=\"yes\">" +
                           "&lt;!--#BeginEditable \""+m.group(2)+"\"--&gt;"+
                           "</xsl:text>" +
                           middle.substring(m.start()+offset, m.end()+offset) +
                           "<xsl:text disable-output-escaping=\"yes\">" +
                           "&lt;!--#EndEditable--&gt;"+
                           "</xsl:text>" +
                           middle.substring(m.end()+offset);
        offset += middle.length() - oldLength;
      }
      this.template = head + middle + tail;
    }
    else
    {this.template = xsl;}

    // Sets a JVM-wide system property so that TransformerFactory.newInstance below returns the
    // Xalan factory whose feature attribute is set next.
    System.setProperty("javax.xml.transform.TransformerFactory",
                       "org.apache.xalan.processor.TransformerFactoryImpl");
    StringWriter xmlOutput = new StringWriter();
    // Factory creation and the transform run while holding the Engine singleton's monitor, the
    // same lock the TemplateZipImporter constructors hold.
    synchronized(Engine.getInstance())
    {
      TransformerFactory transFact = TransformerFactory.newInstance();
      // documents are built whole, not incrementally
      transFact.setAttribute(TransformerFactoryImpl.FEATURE_INCREMENTAL, Boolean.FALSE);
      StreamSource xslStream = new StreamSource(new StringReader(this.template));
      StreamSource xmlStream = new StreamSource(new StringReader(xml));
      StreamResult xmlResult = new StreamResult(xmlOutput);

      try
      {
        Transformer trans = transFact.newTransformer(xslStream);
        trans.setOutputProperty("encoding", "UTF-8");

        try
        {
          trans.transform(xmlStream, xmlResult);
        }
        catch(TransformerException ex)
        {
          // Errors are logged and rethrown as a new TransformerException holding only the
          // original's toString text, without the original as cause.
          Log2.logError(this.getClass(), ex);
          throw new TransformerException(ex.toString());
        }
      }
      catch(TransformerConfigurationException ex)
      {
        Log2.logError(this.getClass(), ex);
        throw new TransformerException(ex.toString());
      }

    }
    // Entities left in the serialized output are decoded, and the result replaces the stylesheet
    // text.
    this.template = TextUtils.decodeEntities(xmlOutput.toString());
  }

  public String getTemplate()
  {return(this.template);
  }

  /**
   * Returns a new Vector so callers cannot change the recorded list.
   */
  public Vector getEditableRegions()
  {return(new Vector(this.editableRegions));}

  /**
   * pk and noCache are ignored; the constructor's output is returned as is.
   */
  public String render(long pk, boolean noCache)
  {return(this.template);
  }
}
