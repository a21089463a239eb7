/*
 * Edits a questionnaire page as plain text, where each element is a block that runs from a Begin
 * marker carrying its id to the next End marker. Everything is done with indexOf and substring,
 * with no HTML parsing. Readers pull quoted attribute values, inscriptions and option texts out of
 * a block. Editors cut out, splice in, replace or reorder whole blocks and return a new page
 * string. The move methods are built from getHMLElementCode, deleteHTMLElement and
 * pasteHMLElementCode, in that order.
 */
package net.fenlenex.cms.modules.questionnaire.htmlelements;

import java.util.ArrayList;
import java.util.Vector;

import net.fenlenex.cms.logic.util.NameSanitizer;

public class HTMLCodeProcessor
{
    /**
     * Blocks are found by this prefix plus the id plus a closing quote, so a search for id 1 never
     * matches the block of id 12.
     */
    private static final String BEGINNING  = "<!--Begin id_of_htmlelement=\"";
    private static final String END = "<!--End-->";
    
    /**
     * Extracts attribute values from a HTML string. For example, attributes
     * "class=" with the "class2" from the string "<tag attr="class2">bla</tag>"
     * @param str - substring of source page's html-code between &lt;!--Begin ...--&gt; and &lt;!--End--&gt conditional comments
     */
    public static Vector getAttributeValues(String attributeName, String str)
    {
        // The loop collects the quoted value after every occurrence of attributeName, resuming the
        // search one character past each hit. Each value is the text between the first two double
        // quotes that follow the name, so only quoted values are read.
        Vector v = new Vector();
        int i = str.indexOf(attributeName);
        while (i != -1)
        {
            int j = str.indexOf("\"", i);
            int k = str.indexOf("\"", j+1);
            String attributeValue = str.substring(j+1, k);
            v.add(attributeValue);
            
            i = str.indexOf(attributeName, i+1);
        }
        return v;
    }

    public static String getAttributeValue(String attributeName, String str)
    {
        String value = "";
        // Only the first occurrence counts, even if it falls inside a longer word or a comment. An
        // absent name gives an empty string, and a found value is passed through NameSanitizer.
        int i = str.indexOf(attributeName);
        if (i != -1)
        {
            int j = str.indexOf("\"", i);
            int k = str.indexOf("\"", j+1);
            value = str.substring(j+1, k);
            value = NameSanitizer.sanitize(value);
        }
        return value;
    }

    /**
     * As getAttributeValue, read from the first occurrence of the tag on, so that the element's
     * inscription before its tag is passed over; the whole code where the tag is absent.
     */
    public static String getTagAttributeValue(String attributeName, String tag, String str)
    {
        int i = str.indexOf(tag);
        return getAttributeValue(attributeName, i == -1 ? str : str.substring(i));
    }

    public static String getHMLElementCode(String id_of_htmlelement, String html)
    {
        String elementBlock = "";
        int beginning, end;
        
        // The block runs from its Begin marker through the first End marker after it, End marker
        // included. An unknown id gives an empty string.
        beginning = html.indexOf(BEGINNING + id_of_htmlelement + "\"");
        if (beginning != -1)
        {
            end = html.indexOf(END, beginning) + END.length();
            elementBlock = html.substring(beginning, end);
        }
        
        return elementBlock;
    }

    public static String replaceHMLElementCode(HTMLElement htmlElement, String html)
    {
        String elementBlock = "";
        int beginning, end;
        
        int id_of_htmlelement = htmlElement.getId();

        // The element's block must already be in html. If it is not, beginning is -1 and the
        // substring call throws StringIndexOutOfBoundsException.
        beginning = html.indexOf(BEGINNING + id_of_htmlelement + "\"");
        end = html.indexOf(END, beginning) + END.length();

        elementBlock = html.substring(0, beginning)
            + htmlElement.getElementHTMLCode()
            + html.substring(end);
        
        return elementBlock;
    }

    /**
     * Extracts value of element's inscription from a HTML string.
     * @param html - substring of source page's html-code between &lt;!--Inscription--&gt; and &lt;!--/Inscription--&gt conditional comments
     * @return value of element's inscription
     */
    public static String getHMLElementInscription(String html)
    {
        String elementInscription = "";
        int beginning, end;
        String inscriptionStart = "<!--Inscription-->";
        String inscriptionEnd = "<!--/Inscription-->";
        
        beginning = html.indexOf(inscriptionStart);
        if (beginning != -1)
        {
            end = html.indexOf(inscriptionEnd, beginning);
            // inscriptionEnd.length()-1 is 18, which is the length of the opening marker. The
            // slice therefore starts right after <!--Inscription--> and stops at the closing
            // marker.
            elementInscription = html.substring(beginning + (inscriptionEnd.length()-1), end);
            elementInscription = NameSanitizer.sanitize(elementInscription);
        }
        return elementInscription;
    }

    public static String pasteHMLElementCode(String pasteBefore_id_of_htmlelement, String elementHTMLCode, String sourseHTMLCode)
    {
        String pastedBlock = "";
        int beginning, end, pasteBefore;
        // An empty id or the text "null" inserts the block right after the insertion marker. For
        // example, a marker found at index 10 is 33 characters long, so the block goes in at 43.
        if( pasteBefore_id_of_htmlelement.equals("") || pasteBefore_id_of_htmlelement.equals("null") )
        {
        	pasteBefore = sourseHTMLCode.indexOf("<!--The beginning of insertion-->")
        		+ "<!--The beginning of insertion-->".length();
        }
        else
        {
        	// Otherwise the new block goes in right after the End marker of the element with the
        	// given id.
        	beginning = sourseHTMLCode.indexOf(BEGINNING + pasteBefore_id_of_htmlelement + "\"");
        	end = sourseHTMLCode.indexOf(END, beginning) + END.length();
        	pasteBefore = end;
        }

        pastedBlock = sourseHTMLCode.substring(0, pasteBefore)
            + elementHTMLCode
            + sourseHTMLCode.substring(pasteBefore);

        return pastedBlock;
    }
    
    public static String deleteHTMLElement(String id_of_htmlelement_to_delete, String sourseHTMLCode)
    {
        String deletedBlock = "";
        int beginning, end;
        // Cuts the block from its Begin marker through its End marker. As in
        // replaceHMLElementCode, the element must be present.
        beginning = sourseHTMLCode.indexOf(BEGINNING + id_of_htmlelement_to_delete + "\"");
        end = sourseHTMLCode.indexOf(END, beginning) + END.length();
        deletedBlock = sourseHTMLCode.substring(0, beginning) + sourseHTMLCode.substring(end);
        return deletedBlock;
    }

    /** Shifts an element upwards, before the preceding element */
    public static String moveHTMLElementUp(String id_of_htmlelement, String sourseHTMLCode)
    {
        String movedBlock = "";
        String elementBlock = "";
        int beginning;
        
        // This finds the last Begin marker before the target's own, which is the start of the
        // preceding element. A result of -1 means the target is first, and the page is returned
        // unchanged.
        beginning = sourseHTMLCode.substring(0, sourseHTMLCode.indexOf(BEGINNING + id_of_htmlelement + "\""))
            .lastIndexOf(BEGINNING);
        
        if (beginning != -1)
        {
            elementBlock = getHMLElementCode(id_of_htmlelement, sourseHTMLCode);
            // Deleting the target cannot shift beginning, since the preceding block lies wholly
            // before it, so the saved block is reinserted at that same index.
            sourseHTMLCode = deleteHTMLElement(id_of_htmlelement, sourseHTMLCode);
            movedBlock = sourseHTMLCode.substring(0, beginning) + elementBlock + sourseHTMLCode.substring(beginning);
        }
        else
        {
            movedBlock = sourseHTMLCode;
        }

        return movedBlock;
    }

    /** Shifts an element downwards, after the following element */
    public static String moveHTMLElementDown(String id_of_htmlelement, String sourseHTMLCode)
    {
        String movedBlock = "";
        String elementBlock = "";
        int beginning, end, beginningShift;

        beginning = sourseHTMLCode.indexOf(BEGINNING + id_of_htmlelement + "\"");
        end = sourseHTMLCode.indexOf(END, beginning);
        // The first Begin marker after the target's End marker starts the following element. If
        // there is none, the target is last and nothing moves.
        beginningShift = sourseHTMLCode.indexOf(BEGINNING, end);

        if (beginningShift != -1)
        {
            String beginBlock = sourseHTMLCode.substring(beginningShift, sourseHTMLCode.indexOf(END, beginningShift));
            // The following element's id is read from its own block. pasteHMLElementCode then
            // finds that element again by id, so the offsets shifted by the deletion do not
            // matter.
            String id_of_htmlelement_shift = HTMLCodeProcessor.getAttributeValue("id_of_htmlelement", beginBlock);

            elementBlock = getHMLElementCode(id_of_htmlelement, sourseHTMLCode);
            sourseHTMLCode = deleteHTMLElement(id_of_htmlelement, sourseHTMLCode);
            sourseHTMLCode = pasteHMLElementCode(id_of_htmlelement_shift, elementBlock, sourseHTMLCode);
            movedBlock = sourseHTMLCode;
        }
        else
        {
            movedBlock = sourseHTMLCode;
        }

        return movedBlock;
    }

    public static ArrayList getTextOfOptions(String sourseHTMLCode)
    {
        String beginNamedElement = "<option>";
        String endNamedElement = "</option>";

        ArrayList options = new ArrayList();

        // Only bare <option> tags without attributes match. Each text runs to the next </option>,
        // and the list keeps page order.
        int beginOfNamedElement = sourseHTMLCode.indexOf(beginNamedElement);
        while (beginOfNamedElement != -1)
        {
            String option = sourseHTMLCode.substring(
            	beginOfNamedElement+beginNamedElement.length(),
            	sourseHTMLCode.indexOf(endNamedElement, beginOfNamedElement));
            
            options.add(NameSanitizer.sanitize(option));

            beginOfNamedElement = sourseHTMLCode.indexOf(beginNamedElement, beginOfNamedElement + 1);
        }

        return options;
    }
}
