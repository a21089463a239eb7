/*
 * Finds attribute values inside tags of an HTML string with jregex patterns and returns each one
 * as a Link whose numeric fields hold character offsets, not link metadata. order and level hold
 * the tag match's start and end, priority and timestamp hold the value's start and end, and url
 * holds the value itself. count and size hold the start and end of a paired closing tag when
 * pairing is requested. Callers splice new text over priority..timestamp and then call
 * shiftRefOffsets so later links follow the change in length.
 */
package net.fenlenex.cms.logic.util;

import java.util.ArrayList;

import jregex.MatchIterator;
import jregex.MatchResult;
import jregex.Matcher;
import jregex.Pattern;
import jregex.Replacer;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.kernel.Link;

public class ReferenceFinder
{
   ConnectionPool cp = ConnectionPool.getInstance();

   // e.g. tag "a", paramName "href"
   public Link[] findTagRefs(String html, String tag, String paramName, boolean general)
   {
        // Group 1 captures the opening quote, and the backreference \1 requires the same quote to
        // close it, so group 2 is the text between them. The "i" flag ignores case in tag and
        // attribute names. tag and paramName go into the regex unescaped, between the marker
        // strings that surround the tag.
        Pattern startTagPattern = new Pattern("<_lt_tag_/>" + tag + ".*?" + paramName + "\\s*=\\s*([\'\"])(.*?)\\1\\s*.*?<_gt_tag_/>", "i");
        Pattern endTagPattern = new Pattern("<_lt_tag_/>/" + tag + ".*?" + "<_gt_tag_/>", "i");
        MatchIterator allLinksIte = startTagPattern.matcher(html).findAll();

        ArrayList all = new ArrayList();

        Matcher endTagMatcher = endTagPattern.matcher(html);

        if (general)
        {
           // One iterator is shared by all links, so end tags are used up in document order and
           // each pairs with at most one link. For example, links at 0 and 10 with end tags at 5
           // and 20 pair 0 with 5 and 10 with 20.
           MatchIterator allEndTagsIte = endTagMatcher.findAll();

           int i = 0;
           while (allLinksIte.hasMore())
           {
             MatchResult link = allLinksIte.nextMatch();

             MatchResult endTag = null;

      // advance to the first end tag starting after this link
      try
      {
             endTag = allEndTagsIte.nextMatch();

             while (endTag.start() < link.start())
             {
                 endTag = allEndTagsIte.nextMatch();
             }

      }
      catch (Exception ex)
      {
             // Any exception while advancing leaves the link unpaired, so count and size become 0
             // below.
             endTag = null;
      }

             Link lnk = new Link();
             lnk.setOrder(  link.start() );
             lnk.setLevel(  link.end() );
             lnk.setCount(  endTag == null ? 0 : endTag.start() );
             lnk.setSize(   endTag == null ? 0 : endTag.end() );
             lnk.setPriority( link.start(2) ); // href or another attr value position (group(2))
             lnk.setTimestamp( link.end(2) );
             lnk.setUrl( link.group(2) ); // link value

             all.add(lnk);

             i++;
           }
        }
        else
        {
           int i = 0;
           while (allLinksIte.hasMore())
           {
             MatchResult link = allLinksIte.nextMatch();

             Link lnk = new Link();
             lnk.setOrder( link.start() );
             lnk.setLevel( link.end() );
             lnk.setCount( 0 );
             lnk.setSize( 0 );
             lnk.setPriority( link.start(2) );
             lnk.setTimestamp( link.end(2) );
             lnk.setUrl( link.group(2) );

             all.add(lnk);

             i++;
           }
        }

        Link[] arr = new Link[all.size()];
        all.toArray(arr);

        return arr;
   }


   /**
    * Matches tags written in escaped form, opened by &lt; and closed by &gt;. Turning &gt; into
    * <gt; and double quotes into single ones keeps the text length. The returned offsets therefore
    * still line up with html wherever each rewritten paramName match is as long as paramName
    * itself.
    */
   public Link[] findTagRefsByPattern(String html, String tag, String paramName, boolean general)
   {  String temp = TextUtils.replaceAll(html, "&gt;", "<gt;");
      // paramName is compiled as a regex. Each match becomes '<' plus paramName without its first
      // character, and that same literal form is searched for below and turned back into paramName
      // in each url.
      Pattern parsedParamName = new Pattern(paramName);
      Replacer replacer = parsedParamName.replacer("<" + paramName.substring(1));
      temp = replacer.replace(temp);
      temp = temp.replace('"', '\'');

      // '<' starts both the rewritten attribute name and the <gt; marker, so the lazy [^<]*? runs
      // cannot cross them and a match stays inside one tag. Only single-quoted values match, which
      // the quote swap above makes sufficient.
      Pattern startTagPattern = new Pattern("&lt;" + tag + "\\s+[^<]*?" + "<" + paramName.substring(1) + "\\s*=\\s*'([^<]*?)'\\s*[^<]*?<gt;", "i");
      Pattern endTagPattern = new Pattern("&lt;/" + tag + ".*?" + "<gt;", "i");
      MatchIterator allLinksIte = startTagPattern.matcher(temp).findAll();

      ArrayList all = new ArrayList();

      Matcher endTagMatcher = endTagPattern.matcher(temp);
      if (general)
      {
         MatchIterator allEndTagsIte = endTagMatcher.findAll();

         int i = 0;
         while (allLinksIte.hasMore())
         {
           MatchResult link = allLinksIte.nextMatch();

           MatchResult endTag = null;

    // advance to the first end tag starting after this link
    try
    {
           endTag = allEndTagsIte.nextMatch();

           while (endTag.start() < link.start())
           {
               endTag = allEndTagsIte.nextMatch();
           }

    }
    catch (Exception ex)
    {  Log2.log(Log2.ERROR_LEVEL, getClass(), "Error: no matching end tag:" +  endTagPattern.toString());
       // With no end tag found, the link is paired with itself, so count and size repeat the start
       // tag's own start and end instead of 0.
       endTag = link;
    }

           Link lnk = new Link();
           lnk.setOrder( link.start() );
           lnk.setLevel( link.end() );
           lnk.setCount( endTag.start() );
           lnk.setSize( endTag.end() );
           lnk.setPriority( link.start(1) ); // href or another attr value position (group(1))
           lnk.setTimestamp( link.end(1) );
           lnk.setUrl(TextUtils.replaceAll(link.group(1), "<" + paramName.substring(1), paramName)); // link value

           all.add(lnk);

           i++;
         }
      }
      else
      {
         int i = 0;
         while (allLinksIte.hasMore())
         {
           MatchResult link = allLinksIte.nextMatch();

           Link lnk = new Link();
           lnk.setOrder( link.start() );
           lnk.setLevel( link.end() );
           lnk.setCount( 0 );
           lnk.setSize( 0 );
           lnk.setPriority( link.start(1) );
           lnk.setTimestamp( link.end(1) );
           lnk.setUrl(TextUtils.replaceAll(link.group(1), "<" + paramName.substring(1), paramName));

           all.add(lnk);

           i++;
         }
      }

        Link[] arr = new Link[all.size()];
        all.toArray(arr);

        return arr;
   }


   /**
    * tag and attrName are used as regex text, so a caller can pass \w+ to match any tag name.
    * Swapping double quotes for single ones keeps every character position, so the offsets also
    * fit the caller's unchanged string.
    */
   public Link[] findAttributeRefs(String html, String tag, String attrName)
   {
       html = html.replace('"', '\''); // normalize quotes

        Pattern startTagPattern = new Pattern("<" + tag + "\\s+[^>]*?" + attrName + "\\s*=\\s*'([^']*?)'\\s*[^>]*?>", "i");
        MatchIterator allLinksIte = startTagPattern.matcher(html).findAll();

        //
        ArrayList all = new ArrayList();

        int i = 0;
        while (allLinksIte.hasMore())
        {
          try
          {   MatchResult link = allLinksIte.nextMatch();

              Link  lnk = new Link();
              lnk.setOrder( link.start() );
              lnk.setLevel( link.end() );
              lnk.setCount( 0 );
              lnk.setSize( 0 );
              lnk.setPriority( link.start(1) );
              lnk.setTimestamp( link.end(1) );
              lnk.setUrl( link.group(1) );

              all.add(lnk);

              i++;
          }
          catch (Exception ex)
          {   Log2.logError(getClass(), ex);
          }
        }

        Link[] arr = new Link[all.size()];
        all.toArray(arr);

        return arr;
   }


    public void shiftRefOffsets(Link[] links, int index, long shift)
    {
       for (int i = index; i < links.length; i++)
       {  Link link = links[i];

          shiftRefOffset(link, shift);
       }
    }


    public void shiftRefOffset(Link link, long shift)
    {
        link.setOrder(link.getOrder() + shift);

        // A count or size of 0 marks a link with no paired end tag, so only positive values move
        // and that marker survives the shift.
        if (link.getCount() > 0)
            link.setCount(link.getCount() + shift);

        link.setLevel(link.getLevel() + shift);

        if (link.getSize() > 0)
            link.setSize(link.getSize() + shift);

        link.setPriority(link.getPriority() + shift);

        link.setTimestamp(link.getTimestamp() + shift);
    }

}
