package net.fenlenex.cms.modules.voting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.Cookie;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;

public class VotingMain extends AbstractModule implements DisabledInStandard {

    static final long serialVersionUID = -859390754774109035L;

    private static final String RESOUCE_BASE =
        "net.fenlenex.cms.modules.voting.module";

    private int messages[] = {
            49, 55
    };

    /**
     * The view the Module to vote for more than one choice at once.
     */
    private final int VIEW_CHECKBOX = 1;
    /**
     * The view the Module to vote for only one choice
     */
    private final int VIEW_RADIOBOX = 2;

    /**
     * The view the Module to vote for only one choice.
     * It is viewed as list box.
     */
    private final int VIEW_LISTBOX = 3;

    private final String COOKIE_PREFIX = "voting_";

    /**
     * Voting module name
     */
    private String name                   = "newvote";

    /**
     * Object for storage all data about queries which are included in the this
     * module
     */
    private ArrayList query               = new ArrayList();

    /**
     *  Object for storage all data about answers which are included in the this
     *  module
     */
    private ArrayList answers             = new ArrayList();

    /**
     * Identificator of the view, which user has selected
     */
    private int view                      = VIEW_RADIOBOX;

    /**
     *  Voting capton font size
     */
    private int captFontSize                   = 10;


    /**
     *  Voting capton font color
     */
    private String captFontColor           = "000000";

    /**
     *  Voting answers font name
     */
    private String fontName               = " Verdana,Arial";

    /**
     *  Voting answers font size
     */

    private int fontSize                  = 10;

    /**
     *  Voting answers color
     */
    private String foregroundColor        = "000000";

    /**
     *  Voting table border thickness
     */
    private int borderThickness           = 00;

    /**
     *  Voting table border color
     */
    private String borderColor            = "000000";

    /**
     *  Voting button name
     */
    private String buttonName             = "Vote";

    /**
     *  Voting outlink name
     */
    private String hrefName               = "all votes";

    /**
     * Field, which show Vote Module state, saved or no
     */
    boolean isSaved        = false;

    private final String SUBMIT_ACTION_TAG = "<submit_action/>";

    private String headerStyle = "";

    private String distanceBeetwinRows = "";

    private String linkClassName = "";

    private String buttonStyle = "<input type=\"button\" onClick=\"<submit_action/>\" value=\"vote\">";

    private boolean personalChoice = false;

    private String personalChoiceName = "";

    /**
     * We use this method to assign all parameters for output and interaction
     * with user
     * @param p          parameters which reseved from getParamsMap
     */
    public void setConfiguration(Map p)
    {
        Map params = new HashMap();

        if (p != null)
            params.putAll(p);

        try
        {
            // set name of the vote
            setName(((String[])p.get("name"))[0]);
        }
        catch (Exception e) {}

        try
        {
            // set view for the vote
            setView(Integer.parseInt(((String[])p.get("selectview"))[0]));
        }
        catch (NumberFormatException nfe)
        {
            setView(view);
        }
        catch (NullPointerException e) {}

        // set color of the fonts for the capton of vote
        try
        {
            setCaptFontColor(((String[])p.get("captfontc"))[0]);
        }
        catch (NullPointerException npe) {}

        // set font color for the link and queries of vote
        try
        {
            setForegroundColor(((String[])p.get("font_color"))[0]);
        }
        catch (NullPointerException npe) {}

        // set border color
        try
        {
            setBorderColor(((String[])p.get("border_color"))[0]);
        }
        catch (NullPointerException npe) {}

        // set button name for the vote
        try
        {
            setButtonName(((String[])p.get("button_name"))[0]);
        }
        catch (NullPointerException npe) {}

        // set link name for the vote
        try
        {
            setHrefName(((String[])p.get("href_name"))[0]);
        }
        catch (NullPointerException npe) {}

        try
        {
            setDistanceBeetwinRows(((String[])p.get("distance"))[0]);
        }
        catch (NullPointerException npe) {}

        try
        {
            setHeaderStyle(((String[])p.get("headerStyle"))[0]);
        }
        catch (NullPointerException npe) {}

        try
        {
            setLinkClassName(((String[])p.get("linkClassName"))[0]);
        }
        catch (NullPointerException npe) {}

        try
        {
            setButtonStyle(((String[])p.get("buttonStyle"))[0]);
        }
        catch (NullPointerException npe) {}


        // set border thickness for vote table
        try
        {
            int borderT =
                   Integer.parseInt(((String[])p.get("border_thinck"))[0]);
            if (borderT >= 0)
                setBorderThickness(borderT);
        }
        catch (NumberFormatException nfe)
        {
            setBorderThickness(1);
        }
        catch (NullPointerException npe) {}

        // set font name of the vote
        try
        {
            setFontName(((String[])p.get("font_name"))[0]);
        }
        catch (NullPointerException npe) {}

        // set font size of the vote
        try
        {
            int fsize = Integer.parseInt(((String[])p.get("font_size"))[0]);

            if (fsize >= 0)
                setFontSize(fsize);
        }
        catch (NumberFormatException nfe)
        {
            setFontSize(10);
        }
        catch (NullPointerException npe) {}

        // set capton font size of the vote
        try
        {
            int fsize = Integer.parseInt(((String[])p.get("captfonts"))[0]);

            if (fsize >= 0)
                setCaptFontSize(fsize);
        }
        catch (NumberFormatException nfe)
        {
            setCaptFontSize(0);
        }
        catch (NullPointerException npe) {}

        try
        {
            setPersonalChoice(((Boolean)p.get("personalChoice")).booleanValue());
        }
        catch (Exception e)
        {
            params.put("personalChoice", new Boolean(personalChoice));
        }

        try
        {
            setPersonalChoiceName(((String)p.get("personalChoiceName")).toString());
        }
        catch (Exception e)
        {
            params.put("personalChoiceName", personalChoiceName);
        }

        // save queries and answers of the vote (data)
        try
        {
            if(((String[])p.get("mode"))[0].equals("save"))
            {
                isSaved = true;
                upLoadDB();
            }
        }
        catch (Exception nfe)
        {
            isSaved = true;
            upLoadDB();
        }
        setParamsMap(params);
    }


    /**
     * Method dva output questions and answers for vote on html page
     * @param  onj of ResultSet
     * @return String with html code
     */
    private String doOutputVote(ResultSet rset,
                                long pageId,
                                String lang,
                                String voteId) throws SQLException
    {
        StringBuffer buffer = new StringBuffer();
        Engine e = Engine.getInstance();
        String host = "";
        String pagePath = getPagePath(pageId, lang);

        if (rset.next())
        {
            // Start of the html code for vote
            buffer.append(
             "<form name=\"" + encodeParameter("formvote") + "\" "+
                    "action=\"" + pagePath + "\" "+
                    "method=\"post\" "+
                    "onSubmit=\"for(var i=0; "+
                    "i<document." + encodeParameter("formvote") + ".elements.length; "+
                    "i++) { if ((typeof document." + encodeParameter("formvote")
                                                  + ".elements[i] == 'checkbox') &&" +
                                  " (document." + encodeParameter("formvote")
                                                  + ".elements[i].checked)) "+
                           "document." + encodeParameter("formvote")
                                                        + "." + encodeParameter("checked") + ".value = 'true';} \">" +
                           "<input type=\"hidden\" name=\"" + encodeParameter("voteid") + "\" " +
                                        "value=" + rset.getString("id") + ">" +
                           "<input type=\"hidden\" name=\"" + encodeParameter("checked") + "\" " +
                                        "value=\"false\">"+
                           "<table cellspacing=\"0\" " +
                                  "cellpadding=\"" + getDistanceBeetwinRows() +"\" " +
                                  "border=\"" + borderThickness + "\" " +
                                  "bordercolor=\"" + borderColor + "\">"+
                      "<tr>"+
                          "<td style=\"font-family:" + fontName + "; "+
                                      "font-size:" + captFontSize + "; "+
                                      "color:" + captFontColor + ";"+
                                      getHeaderStyle() +"\" align=\"center\">" +
                            rset.getString("query") +
                          "</td>"+
                      "</tr>");

            // Building html code for vote
            switch (view)
            {
                case VIEW_CHECKBOX:
                {
                    do
                    {
                        // This checkbox's value will be transfered to servlet
                        // 'if' under button will assign 'true' to 'checked'
                        // and checkbox's values like 'chanswid' + answid
                        buffer.append(
                             "<tr><td style=\"font-family:" + fontName + "; "+
                                             "font-size:" + fontSize + "; "+
                                             "color:" + foregroundColor + ";\">"+
                                    "<input type=\"checkbox\" "+
                                           "name=\"" +
                             encodeParameter("chanswid" + rset.getString("answid")) + "\">"+
                             rset.getString("aname") +"</td>"+
                            "</tr>");
                    }
                    while (rset.next());

                    if (getPersonalChoice())
                        buffer.append(
                             "<tr><td style=\"font-family:" + fontName + "; "+
                                             "font-size:" + fontSize + "; "+
                                             "color:" + foregroundColor + ";\">"+
                                    "<input type=\"checkbox\" "+
                                           "name=\"" +
                             encodeParameter("chanswid" + "007") + "\">"+
                             "<textarea name = \"" + encodeParameter("persChoice") + "\">" +
                                       getPersonalChoiceName() + "</textarea>" +
                             "</td></tr>");
                }
                break;

                case VIEW_RADIOBOX:
                {
                    do
                    {
                        // This checkbox's value will be transfered to servlet
                        // RadioBox name is always "answid" and VALUE is answid
                        buffer.append(
                             "<tr><td style=\"font-family:" + fontName + "; "+
                                             "font-size:" + fontSize + "; "+
                                             "color:" + foregroundColor + ";\">"+
                                    "<input type=\"radio\" name=\""+encodeParameter("answid")
                                                                + "\" value=\"" +
                               rset.getString("answid") + "\">"+
                               rset.getString("aname") +"</td>"+
                            "</tr>");
                    }
                    while (rset.next());

                if (getPersonalChoice())
                    buffer.append(
                             "<tr><td style=\"font-family:" + fontName + "; "+
                                             "font-size:" + fontSize + "; "+
                                             "color:" + foregroundColor + ";\">"+
                                    "<input type=\"radio\" name=\""+encodeParameter("answid")
                                    + "\" value=\"" + "007_" + voteId + "\">"+
                             "<textarea name = \"" + encodeParameter("persChoice") + "\">" +
                                      getPersonalChoiceName() + "</textarea>" +
                             "</td></tr>");


                }
                break;

                case VIEW_LISTBOX:
                {
                    // Building List Box for find some answer
                    buffer.append(
                             "<tr><td style=\"font-family:" + fontName + "; "+
                                             "font-size:" + fontSize + "; "+
                                             "color:" + foregroundColor + ";\">"+
                                    "<select name=\"" + encodeParameter("answid") + "\">");
                    do
                    {
                        // List box's value will be transfered to servlet
                        // SELECT name is always "answid" and OPTION VALUE is answid
                        buffer.append(
                             "<option style=\"font-family:" + fontName + "; "+
                                         "font-size:" + fontSize + ";\" "+
                                         "value=\"" + rset.getString("answid") + "\">" +
                             rset.getString("aname"));
                    }
                    while (rset.next());
                    if (getPersonalChoice())
                        buffer.append(
                             "<option style=\"font-family:" + fontName + "; "+
                                          "font-size:" + fontSize + ";\" "+
                                          "value=\"" + "007" + "\">" +
                                          getPersonalChoiceName() +
                            "<textarea name = \"" + encodeParameter("persChoice") + "\" >" +
                                      getPersonalChoiceName() + "</textarea>" +
                            "</td>");

                   buffer.append("</select>"+"</td></tr>");
                }
                break;
            }
        }

        // Here we add button for getting result of the vote
        String fullButton = TextUtils.replaceAll(getButtonStyle(),
                                                 SUBMIT_ACTION_TAG,
                                                 "document."+
                                                 encodeParameter("formvote")+".submit()");
        buffer.append(
              // HREF to all votes
              "<tr><td align=\"center\">"+fullButton+"</tr>"
                   +"<tr>"+
                          "<td style='font-family:" + fontName + "; "+
                                    "font-size:" + fontSize + ";' "+
                              "align=\"center\"><a  class=\"" + getLinkClassName() + "\" " +
                                                    "href=\"" + pagePath + "?" +
                              encodeParameter("voteid") + "=all&language=" + lang + "\">" +
                              hrefName + "</a>" +
                          "</td>"+
                     "</tr>" +
            // end of vote html code
                    "</table>"+
                "</form>");
        return buffer.toString();
    }


    /**
     * This method shows the preview of the vote.
     * @param Map p
     * @return String with html code
     */
    public String doPreviewVote(Map p)
    {
        StringBuffer buffer = new StringBuffer();
        int borderT = getBorderThickness();
        String borderC = getBorderColor();
        int v = getView();
        String buttonN = buttonName;
        String hrefN = hrefName;
        String captC = captFontColor;
        int captS = captFontSize;
        String fName = fontName;
        int fSize = fontSize;
        String fColor = foregroundColor;
        String headerS = getHeaderStyle();
        String distanceBeetwin = getDistanceBeetwinRows();
        String linkClass = getLinkClassName();
        String buttonStyle = getButtonStyle();
        
        try
        {
            distanceBeetwin = ((String[])p.get("distance"))[0];
        }
        catch (NullPointerException npe) {}

        try
        {
            headerS = ((String[])p.get("headerStyle"))[0];
        }
        catch (NullPointerException npe) {}

        try
        {
            linkClass = ((String[])p.get("linkClassName"))[0];
        }
        catch (NullPointerException npe) {}

        try
        {
            buttonStyle = ((String[])p.get("buttonStyle"))[0];
        }
        catch (NullPointerException npe) {}

        try
        {
            borderC = ((String[])p.get("border_color"))[0];
        }
        catch (NullPointerException npe) {}

        try
        {
            buttonN = ((String[])p.get("button_name"))[0];
        }
        catch (NullPointerException npe) {}

        try
        {
            hrefN = ((String[])p.get("href_name"))[0];
        }
        catch (NullPointerException npe) {}

        try
        {
            captC = ((String[])p.get("captfontc"))[0];
        }
        catch (NullPointerException npe) {}

        try
        {
            fName = ((String[])p.get("font_name"))[0];
        }
        catch (NullPointerException npe) {}

        try
        {
            fColor = ((String[])p.get("font_color"))[0];
        }
        catch (NullPointerException npe) {}

        try
        {
            v = Integer.parseInt(((String[])p.get("selectview"))[0]);
        }
        catch (Exception npe) {}

        try
        {
            borderT = Integer.parseInt(((String[])p.get("border_thinck"))[0]);
        }
        catch (Exception npe) {}

        try
        {
            fSize = Integer.parseInt(((String[])p.get("font_size"))[0]);
        }
        catch (Exception npe) {}

        try
        {
            captS = Integer.parseInt(((String[])p.get("captfonts"))[0]);
        }
        catch (Exception npe) {}

        // Just building the html for preview in the Website Manager

        if (answers.size() > 0 && query.size() > 0)
        {
            String qData[] = null;
            int idQuery    = 0;
            boolean ifExit = false;

            for (int l = query.size() - 1; l >= 0; l--)
            {
                qData = (String[])query.get(l);
                if (qData[3].equals("false"))
                {
                    idQuery = l;
                    ifExit = true;
                    break;
                }
            }
            if (ifExit)
            {
                buffer.append(
                            "<table cellspacing=\"0\" " +
                                   "cellpadding=\"" + distanceBeetwin + "\" " +
                                   "border=\"" + borderT + "\" " +
                                   "bordercolor=\"" + borderC + "\">"+
                               "<tr>"+
                                   "<td align=\"center\" " +
                                       "style='font-family:" + fName + "; "+
                                               "font-size:" + captS + "; "+
                                               "color:" + captC+";" + headerS +" '>" +
                                           NameSanitizer.sanitize(qData[1]) +
                                   "</td>"+
                               "</tr>");
                switch (v)
                {
                    case VIEW_CHECKBOX:
                    {
                        for(int i = 0; i < answers.size(); i++)
                        {
                            String qAns[] = (String[])answers.get(i);
                            if (qAns[4].equals("false") &&
                                Integer.parseInt(qAns[0]) == idQuery)

                                buffer.append(
                                "<tr><td style='font-family:" + fName + "; "+
                                                   "font-size:" + fSize + ";"+
                                                   " color:"+fColor + ";'>"+
                                       "<input type=\"checkbox\" name=\"answid\" value=\"answid\">" +
                                      NameSanitizer.sanitize(qAns[1])+
                            "</td></tr>");


                        }
                        if (getPersonalChoice())
                            buffer.append(
                                "<tr><td style='font-family:" + fName + "; "+
                                                   "font-size:" + fSize + ";"+
                                                   " color:"+fColor + ";'>"+
                                       "<input type=\"checkbox\" name=\"answid\" value= \"\">" +
                                       "<textarea name = \"persChoice\" >" +
                                       getPersonalChoiceName() + "</textarea>" +
                                       "</td></tr>");
                            }
                    break;
                    case VIEW_RADIOBOX:
                    {
                        for (int i = 0; i < answers.size(); i++)
                        {
                            String qAns[] = (String[])answers.get(i);
                            if (qAns[4].equals("false")&&
                                Integer.parseInt(qAns[0]) == idQuery)
                                buffer.append(
                                "<tr><td style='font-family:"+fName+"; "+
                                                "font-size:"+fSize+"; "+
                                                "color:"+fColor+";'>"+
                                        "<input type=\"radio\" name=\"answid\" value=\"answid\"\">" +
                                        NameSanitizer.sanitize(qAns[1])+
                                        "</td></tr>");
                        }
                        
                        if (getPersonalChoice())
                            buffer.append(
                                "<tr><td style='font-family:" + fName + "; "+
                                                   "font-size:" + fSize + ";"+
                                                   " color:"+fColor + ";'>"+
                                   "<input type=\"radio\" name=\"answid\" value=\"answid\"\">" +
                                   "<textarea name = \"persChoice\" >" +
                                             getPersonalChoiceName() + "</textarea>" +
                                   "</td></tr>");
                        
                    break;
                    }
                    case VIEW_LISTBOX:
                    {
                        // Building List Box for find some answer
                        buffer.append(
                            "<tr><td style='font-family:"+fColor+"; "+
                                           "font-size:"+fSize+"; "+
                                           "color:"+fColor+";'>"+
                              "<select name=\"answid\">");
                        for (int j = 0; j < answers.size(); j++)
                        {
                            String qAns[] = (String[])answers.get(j);
                            if (qAns[4].equals("false") &&
                                Integer.parseInt(qAns[0]) == idQuery)

                                buffer.append(
                                        "<option style='font-family:"+fName+"; "+
                                                      "font-size:"+fSize+";' "+
                                                      "value="+NameSanitizer.sanitize(qAns[0])+">" +
                                        NameSanitizer.sanitize(qAns[1]));
                        }
                        if (getPersonalChoice())
                            buffer.append(
                                "<option style='font-family:" + fName + "; "+
                                               "font-size:" + fSize + ";' "+
                                               "value=" + getPersonalChoiceName()+"\">" +
                                getPersonalChoiceName());

                        buffer.append("</select>"+"</td></tr>");
                    break;
                    }
                }
                String fullButton = TextUtils.replaceAll(buttonStyle,
                SUBMIT_ACTION_TAG, "");
                buffer.append(
                  "<tr><td align=\"center\">"+fullButton+"</tr><tr>"+
                        "<td style='font-family:"+fName+"; "+
                        "font-size:"+fSize+";' "+
                        "align=\"center\"><a class=\""+linkClass+"\" href=\"#\">"+
                        NameSanitizer.sanitize(hrefN)+"</a></td>"+
                  "</tr>");

                buffer.append("</table>");
            }// end of if ifExit
        }
        return buffer.toString();
    }

    /**
     * Method for getting links to votes and making output
     * it to html-code
     * @param   onj of ResultSet
     * @return String with html code
     * @throws SQLException
     */
    private String doOutputList(ResultSet rset,
                                long pageId,
                                String lang) throws SQLException
    {
        StringBuffer buffer = new StringBuffer();


        if (rset.next())
        {
            buffer.append("<table cellspacing=\"0\" "+
                                 "cellpadding=\"" + getDistanceBeetwinRows() + "\" " +
                                 "border=\"" + borderThickness + "\" " +
                                 "bordercolor=\"" + borderColor + "\">");
            int count = 1;
            do
            {
                String query = new String();
                if ((rset.getString("query")).length() > 45)
                    query = rset.getString("query").substring(0, 25) + "...";
                else
                    query = rset.getString("query");

                Engine e = Engine.getInstance();
                String host = "";
                String pagePath = getPagePath(pageId, lang);
                buffer.append(
                       "<tr><td style='font-family:"+fontName+"; "+
                                       "font-size:"+fontSize+"; "+
                                       "color:"+foregroundColor+";' "+
                              "align=\"left\">"+count+"."+"&nbsp;"+"<a class=\""+getLinkClassName()+"\" " +
                                                                      "href=\"" +  pagePath + "?"+
                                                                       encodeParameter("voteid") +
                                                                       "=" + rset.getString("id") + "\">" +
                                                                      query + "</a>" +
                          "</td>" +
                    "</tr>");
                count++;
            }
            while (rset.next());
            buffer.append("</table>");
        }
        return buffer.toString();
    }


    /**
     * Method for getting result of the vote.
     * @param int total
     * @param rset
     * @param long pageId
     * @param String lang
     * @return String
     * @throws SQLException
     */
    private String doOutputRes(ResultSet rset, int total , long pageId, String lang) throws SQLException
    {
        StringBuffer buffer = new StringBuffer();
        
        if (rset.next())
        {
            
            // Building Table header
            buffer.append("<table cellspacing=\"0\" "+
                                 "cellpadding=\"" + getDistanceBeetwinRows() +  "\" " +
                                 "border=\"" + borderThickness + "\" " +
                                 "bordercolor=\"" + borderColor + "\">"+
                            "<tr>"+
                                "<td style='font-family:" + fontName + "; "+
                                            "font-size:" + captFontSize + "; "+
                                            "color:" + captFontColor + ";'" +
                                " colspan=\"3\" "+
                             "align=\"center\">" +
                            rset.getString("query")+"</td>"+
                        "</tr>");
            Object[] data;
            do
            {
                double percet = (rset.getDouble("answers") * 100)/(double)total;
                data = new Object[]{new Double(percet)};
                Format formater = new MessageFormat("{0,number,#.##}");

                // Building html representatoin of results

                buffer.append(
                        "<tr><td style='font-family:" + fontName + "; "+
                                        "font-size:" + fontSize + "; "+
                                        "color:" + foregroundColor + ";'>"+
                                        rset.getString("aname") + "</td>"+
                           "<td style='font-family:" + fontName + "; "+
                                      "font-size:" + fontSize + "; "+
                                      "color:" + foregroundColor + ";'>&nbsp;"+
                                      rset.getInt("answers") + "&nbsp;</td>"+
                            "<td style='font-family:" + fontName + "; "+
                                       "font-size:" + fontSize + "; "+
                                       "color:" + foregroundColor + ";'>&nbsp;"+
                                       formater.format(data) + "%&nbsp;</td>"+
                    "</tr>");
            }
            while (rset.next());

            if (getPersonalChoice())
            {
                Format formater = new MessageFormat("{0,number,#.##}");
                double percet = (getCountOfPersonalChoice(getVoteId(getId())) * 100.0)/(double)total;
                data = new Object[]{new Double(percet)};

               buffer.append(
                        "<tr><td style='font-family:" + fontName + "; "+
                                        "font-size:" + fontSize + "; "+
                                        "color:" + foregroundColor + ";'>" +
                                        getPersonalChoiceName() + "</td>"+
                           "<td style='font-family:" + fontName + "; "+
                                      "font-size:" + fontSize + "; "+
                                      "color:" + foregroundColor + ";'>&nbsp;"+
                                      getCountOfPersonalChoice(getVoteId(getId())) + "&nbsp;</td>"+
                            "<td style='font-family:" + fontName + "; "+
                                       "font-size:" + fontSize + "; "+
                                       "color:" + foregroundColor + ";'>&nbsp;"+
                                       formater.format(data) + "%&nbsp;</td>"+
                                       "</tr>");
            }
            
            Engine e = Engine.getInstance();
            String host = "";
            String pagePath = getPagePath(pageId, lang);
            buffer.append(
                   "<tr><td style='font-family:"+fontName+"; "+
                   "font-size:"+fontSize+";' "+
                              "colspan=\"3\" "+
                   "align=\"center\"><a  class=\"" + getLinkClassName() + "\" href=\""+
                                      pagePath+"?"+encodeParameter("voteid")+"=all" + "\">" +
                                      hrefName+"</a>" +
                       "</td>" +
                   "</tr>" +"</table>");
        }
        return buffer.toString();
    }

    /**
     * Module gets notificatinos from Engine.  Get array of messages, which are
     * interested in
     * @return int
     */
    public int[] getListenerMessage()
    {
        return messages;
    }


    /**
     * This method accept parameters from Engine and make DB - conection
     * @param Map p
     * @param long pageId
     * @param String langName
     */
    public String execute(Map p, long pageId, String langName)
    {
        String html = "";
        String fullQuerry = "";
        boolean stop = false;

        try
        {
            if (!p.isEmpty())
            {
                String vId = ((String[])p.get("voteid"))[0];
                if (p.containsKey("answid") || (p.get("checked") != null))
                {
                    switch (view)
                    {
                        case VIEW_CHECKBOX:
                        {
                            stop = updateForCheckBox(p);
                        }
                        break;

                       case VIEW_RADIOBOX:
                       {
                           stop = updateForListORRadio(p);
                       }
                       break;

                       case VIEW_LISTBOX:
                       {
                           stop = updateForListORRadio(p);
                       } break;
                    }//end of switch
                    html = getStatistic(vId, pageId, langName);
                }
                if(!stop)
                    html = getVoteForm(p, pageId, langName);
            }
            else
            {
                html = getVoteForm(p, pageId, langName);
            }
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
        }
        return html;
    }


    /**
     * Update answers for checbox's parameters is differ so we need to rewrite
     * some lokic.
     * @param Map p
     * @return boolean
     */
    private boolean updateForCheckBox(Map p)
    {
        boolean stop = false;

        for (String key : (Set<String>) p.keySet())
        {
            if (key.startsWith("chanswid"))
            {
                stop = true;
                addResult(p, key.substring(8));
            }
        }
        return stop;
    }


    /**
     * Update answers's record is commont for all Schemes so we need to write
     * this lokic once
     * @param Map p
     * @return boolean
     */
    private boolean updateForListORRadio(Map p)
    {
       boolean stop = false;
       if(p.containsKey("answid"))
       {
           stop = true;
           addResult(p, ((String[])p.get("answid"))[0]);
       }
       return stop;
    }


    /**
     * Update results into Database and put answer's id into cookie.
     * @param Map p
     * @param String ans
     */
    private void addResult(Map p, String ans) {

        if (ans.startsWith("007_")) {
            // answer is personal choice
            int vId = Integer.parseInt(ans.substring(4, ans.length()));
            // put choice into DB
            addPersonalChoice(vId, (((String[])p.get("persChoice"))[0]));
            // put vote id into cookie
            addVoiteToCookie(vId);
        }
        else {
            // answer is results one of existing choices
            updateAnswers(ans);
            int vId = getVoteIdByAnswerId(ans);
            if (vId != -1)
                addVoiteToCookie(vId);
        }
    }


    /**
     * Increase count of one choice of queston.
     * @param answerId
     */
    private void updateAnswers(String answerId)
    {
        
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            
            Statement st = con.createStatement();
            st.executeUpdate("UPDATE _"+getSiteId()+"_votinganswers "+
                                   "SET answers = answers + 1 "+
                                   "WHERE answid = "+Long.parseLong(answerId));
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }


    /**
     * Returns vote id for answer.
     * @param  answerId
     * @return int vote id
     */
    private int getVoteIdByAnswerId(String answerId) {
        
        int res = 0;
        Connection con = null;
        try {

           con = ConnectionPool.getInstance().getConnection();
           Statement st = con.createStatement();
           ResultSet r = st.executeQuery("SELECT id FROM _"+getSiteId()+"_votinganswers "+
                                 "WHERE answid = "+Long.parseLong(answerId));
           if (r.next())
               res = r.getInt("id");
           else
               res = -1;
        }
        catch (Exception e) {
           Log2.logError(this.getClass(), e);
           res = -1;
        }
        finally {
            ConnectionPool.getInstance().releaseConnection(con);
        }

        return res;
    }

    /**
     * Loads the results of the vote from the database and builds html with
     * them
     * @param voteId
     * @param pageId
     * @param langName
     * @return String
     */
    private String getStatistic(String voteId, long pageId, String langName)
    {
        ResultSet rset = null;
        Connection con = null;
        ConnectionPool pool = ConnectionPool.getInstance();
        String html = "";

        try
        {
            con = pool.getConnection();

            int totalAnswers = 0;

            // Building query to database
            Statement stA = con.createStatement();

            rset = stA.executeQuery("SELECT SUM(answers) AS summ "+
                                          "FROM _"+getSiteId()+"_votinganswers "+
                                          "WHERE id = "+Long.parseLong(voteId));
            if (rset.next())
            {
                totalAnswers = rset.getInt("summ");

                rset = stA.executeQuery(
                        "SELECT vq.name AS qname, vq.query, va.name AS aname, "+
                                      "va.answers FROM _"+getSiteId()+"_votingquery vq, "+                                      "_"+getSiteId()+"_votinganswers va "+
                               "WHERE vq.mod_id="+getId()+" AND vq.id = va.id "+
                                      "AND vq.id = "+Long.parseLong(voteId)+" "+
                               "ORDER BY (va.answid)");

                html=doOutputRes(rset, totalAnswers + (getPersonalChoice()?getCountOfPersonalChoice(getVoteId(getId())):0), pageId, langName);
                rset.close();
            }
            rset.close();
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
        }
        finally
        {
            pool.releaseConnection(con);
        }
        return html;
    }


    /**
     * Get notifications from Engine
     * @param int msg
     * @param String message_data
     */
    public void notify(int msg, long moduleId, long target, String message_data)
    {
        switch(msg)
        {
            case 49:
            {
                // clear the page data and our data too
                if(moduleId == getId())
                    GarbigeCollection(moduleId);
            }
            break;
            case 55:
            {
                destroy();
            }
            break;
        }
    }


    /**
     * This method show html-code for form, which includes links or queries and
     * this question's all choices or links to each query.
     * @param Map p
     * @param long pageId
     * @param String langName
     * @return String html
     */
    private String getVoteForm(Map p, long pageId, String langName)
    {
        ResultSet rset = null;
        Connection con = null;
        ConnectionPool pool = ConnectionPool.getInstance();
        String html = "";
        String voteId;
        String tableName="";

        if (p.containsKey("voteid"))
            voteId = ((String[])p.get("voteid"))[0];
        else
            voteId = String.valueOf(getLastVoteId());

        if(!isFirst(voteId))
            return getStatistic(voteId, pageId, langName);

        try {
            con = pool.getConnection();
            Statement st = con.createStatement();

            if (voteId.equals("all"))
            {
                rset = st.executeQuery("SELECT id, query "+
                                       "FROM _"+getSiteId()+"_votingquery "+
                                       "WHERE mod_id = "+getId()+" "+
                                       "ORDER BY id DESC");

                html = doOutputList(rset, pageId, langName);

                rset.close();
            }// if vote id is not all
            else
            {
                rset = st.executeQuery("SELECT vq.id, vq.name AS qname, "+
                                       "vq.query, va.answid, va.name AS aname "+
                                              "FROM _"+getSiteId()+"_votingquery vq, "+                                                "_"+getSiteId()+"_votinganswers va "+
                                              "WHERE vq.mod_id="+getId()+" AND "+
                                              "vq.id = va.id "+
                                              "AND vq.id = "+Long.parseLong(voteId)+" "+
                                              "ORDER BY (va.answid)");

                html = doOutputVote(rset, pageId, langName, voteId);
                rset.close();
            }
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
        }
        finally
        {
            pool.releaseConnection(con);
        }
        return html;
    }


    /**
     * Get resource from property file and returns it to the DefultModule
     * @param langName
     */
    protected ResourceBundle getResourceBundle(String langName)
    {
        return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(langName,""));
    }


    /**
     * Returns last query id
     * @return int last query id
     */
    private int getLastVoteId()
    {
      int voteId=0;
      Connection con = null;
      ConnectionPool pool = ConnectionPool.getInstance();

      try
      {
          // get last query id
          con = pool.getConnection();
          ResultSet rset;
          Statement st = con.createStatement();
          rset = st.executeQuery("SELECT MAX(id) as m "+
                                       "FROM _"+getSiteId()+"_votingquery "+
                                       "WHERE mod_id = "+getId());
          if(rset.next())
              voteId = rset.getInt("m");
          rset.close();
      }
      catch (Exception e)
      {
          Log2.logError(this.getClass(), e);
      }
      finally
      {
          pool.releaseConnection(con);
      }
      return voteId;
    }


    /**
     * This method uploads all queries and answers into the DB, creating the
     * tables first if they do not exist.
     */
    public void upLoadDB()
    {
        int id = 0;
        if (query.size() > 0 && answers.size() > 0)
        {
            Connection con = null;
            try
            {
                con = ConnectionPool.getInstance().getConnection();
                Statement checkTable = con.createStatement();
                    // If table is not exist then
                    ResultSet r = checkTable.executeQuery("select id from _"+getSiteId()+"_votingquery "+
                    "limit 0");
                    r.close();
                    checkTable.close();
                    ResultSet result = con.createStatement().executeQuery("select id from _"+getSiteId()+"_votinganswers "+
                    "limit 0");

                    result.close();
            }
            
            catch (Exception e)
            {
                init();
            }
            finally
            {
                ConnectionPool.getInstance().releaseConnection(con);
            }

            con = null;
            try
            {
                con = ConnectionPool.getInstance().getConnection();
                String q[] = null;
                for (int i = 0; i < query.size(); i++)
                {
                    q = (String[])query.get(i);

                    // status holds the number of changed query rows
                    int status = 0;
                    if (q[3].equals("false"))
                    {
                        // First of all we should make with new records
                        if (q[2].equals("null"))
                        {
                            // Insert new query info
                            PreparedStatement ins = con.prepareStatement("INSERT INTO _"+getSiteId()+"_votingquery "+
                            "(mod_id, date, name, query) "+
                            "VALUES ("+getId()+", "+
                            "CURDATE(), ?, ?)", Statement.RETURN_GENERATED_KEYS);
                            ins.setString(1, q[0]);
                            ins.setString(2, q[1]);
                            status = ins.executeUpdate();

                            ResultSet r = ins.getGeneratedKeys();
                            if(r.next())
                                id = r.getInt(1);
                            r.close();
                            ins.close();
                        }
                        else
                        {
                            // Update exist query info
                            PreparedStatement upd = con.prepareStatement("UPDATE _"+getSiteId()+"_votingquery "+
                            "SET name = ?, "+
                            "query = ? "+
                            "WHERE id = ?");
                            upd.setString(1, q[0]);
                            upd.setString(2, q[1]);
                            upd.setString(3, q[2]);
                            status = upd.executeUpdate();
                            upd.close();
                            id = Integer.parseInt(q[2]);
                        }
                    }
                    else if (!q[2].equals("null"))
                    {
                        PreparedStatement del = con.prepareStatement("DELETE FROM _"+getSiteId()+"_votingquery "+
                                                  "WHERE id = ?");
                        del.setString(1, q[2]);
                        status = del.executeUpdate();
                        del.close();
                        id = Integer.parseInt(q[2]);
                    }

                    // If the query row was really changed
                    if (status > 0)
                    {
                        String[] a = null;

                        // Process the answers belonging to this query
                        for (int j = 0; j < answers.size(); j++)
                        {
                            a = (String[])answers.get(j);
                            if (Integer.parseInt(a[0]) == i)
                            {
                                if (a[4].equals("false"))
                                {
                                    if (a[2].equals("null"))
                                    {
                                        PreparedStatement ins = con.prepareStatement("INSERT INTO _"+getSiteId()+"_votinganswers "+
                                                          "(id, name, answers) "+
                                                          "VALUES (?, ?, 0)");
                                        ins.setInt(1, id);
                                        ins.setString(2, a[1]);
                                        ins.executeUpdate();
                                        ins.close();
                                    }
                                    else
                                    {
                                        PreparedStatement upd = con.prepareStatement("UPDATE _"+getSiteId()+"_votinganswers "+
                                                                  "SET name = ?, "+
                                                                  "answers = ? "+
                                                                  "WHERE answid = ?");
                                        upd.setString(1, a[1]);
                                        upd.setString(2, a[3]);
                                        upd.setString(3, a[2]);
                                        upd.executeUpdate();
                                        upd.close();
                                    }
                                }
                                else if (!a[2].equals("null"))
                                {
                                    PreparedStatement del = con.prepareStatement("DELETE FROM _"+getSiteId()+"_votinganswers "+
                                                     "WHERE answid = ?");
                                    del.setString(1, a[2]);
                                    del.executeUpdate();
                                    del.close();
                                }
                            }
                        }// end of inner for
                    }
                }// end of out for
                answers.clear();
                query.clear();
            }
            catch (Exception e)
            {
                Log2.logError(this.getClass(), e);
            }
            finally
            {
                ConnectionPool.getInstance().releaseConnection(con);
            }
        }
    }// end of upLoadDB()


    /**
     * This method download data from DB into our ArrayList before we upload
     * changed data
     */
    public void downLoadDB()
    {
        if (query.size() == 0 && answers.size() == 0)
        {
            Connection con = null;
            try
            {
                con = ConnectionPool.getInstance().getConnection();
                Statement st = con.createStatement();
                ResultSet r = st.executeQuery("SELECT id, mod_id, name, query "+
                                              "FROM _"+getSiteId()+"_votingquery "+
                                              "WHERE mod_id = "+getId()+" "+
                                              "ORDER BY (id)");

                // getting all queryes which are included in this module
                while (r.next())
                {
                    String[] s = {r.getString("name"),
                                  r.getString("query"),
                                  r.getString("id"), "false"};

                   query.add(s);
                }
                r.close();
                // getting all answers from this module with query's id
                for (int i = 0; i < query.size(); i++)
                {
                    String[] q = (String[])query.get(i);
                    ResultSet rset = st.executeQuery("SELECT id, answid, name, answers "+
                                                           "FROM _"+getSiteId()+"_votinganswers "+
                                                           "WHERE id = "+q[2]+" "+
                                                           "ORDER BY (answid)");

                    // filling the array with queries and answers, which belong to it
                    while(rset.next())
                    {
                        String ans[] = {""+i, rset.getString("name"),
                                            rset.getString("answid"),
                                            rset.getString("answers"),
                                            "false"};
                        answers.add(ans);
                    }
                    rset.close();
                }
            }
            catch (Exception e)
            {
                Log2.logError(this.getClass(), e);
            }
            finally
            {
                ConnectionPool.getInstance().releaseConnection(con);
            }
        }
    }


    /**
     * Query table size
     * @return int
     */
    public int getQuerySize()
    {
        return query.size();
    }


    /**
     * Answers table size
     * @return int
     */
    public int getAnswersSize()
    {
        return answers.size();
    }


    /**
     * Gets the all quieres include this module
     * @return ArrayList
     */
    public ArrayList getQueryData()
    {
        return (ArrayList)query.clone();
    }


    /**
     * Sets the queires to this module
     * @param ArrayList query
     */
    public void setQueryData(ArrayList query)
    {
        if(query.size() > 0)
            this.query = query;
        else
            this.query.clear();
    }


    /**
     * Gets the all answers that included inside ArrayList with the query's
     * id
     * @return ArrayList with answers of the questions
     */
    public ArrayList getAnswerData()
    {
        return (ArrayList)answers.clone();
    }


    /**
     * Sets the answers to this module. It contains the answers which withs
     * query's id
     * @param ArrayList answers
     */
    public void setAnswerData(ArrayList answers)
    {
        if(answers.size() > 0)
            this.answers = answers;
        else
            this.answers.clear();
    }

    /**
     * Clears all data in the answersarray deleting all queries and answers
     */
    public void clearData()
    {
        answers.clear();
        query.clear();
    }


    /**
     * Gets the state of the module. That means saved now or not
     * @return boolean
     */
    public boolean isSaved()
    {
        return isSaved;
    }


    /**
     * Returns the view of the vote
     * @return int
     */
    public int getView()
    {
        return view;
    }


    /**
     * Returns the vote name
     * @return String
     */
    public String getName()
    {
        return name;
    }


    /**
     * Returns the button name
     * @return String
     */
    public String getButtonName()
    {
        return buttonName;
    }


    /**
     * Returns the link name
     * @return String
     */
    public String getHrefName()
    {
        return hrefName;
    }


    /**
     * Returns the size of the font for capton of the vote
     * @return int
     */
    public int getCaptFontSize()
    {
        return captFontSize;
    }


    /**
     * Returns the color of the font for capton of the vote
     * @return String
     */
    public String getCaptFontColor()
    {
        return captFontColor;
    }


    /**
     * Returns the color of the font for the link and queries
     * @return String foregrounColor
     */
    public String getForegroundColor()
    {
        return foregroundColor;
    }


    /**
     * Returns color of the border
     * @return String
     */
    public String getBorderColor()
    {
        return borderColor;
    }


    /**
     * Returns the thickness of the border
     * @return int
     */
    public int getBorderThickness()
    {
        return borderThickness;
    }


    /**
     * Returns font name
     * @return String
     */
    public String getFontName()
    {
        return fontName;
    }


    /**
     * Returns font size
     * @return int
     */
    public int getFontSize()
    {
        return fontSize;
    }


    /**
     * If Personal choice needed
     * @return boolean
     */
    public boolean getPersonalChoice() {
        return personalChoice;
    }

    /**
     * Balue of Personal choice. If personal choice needed this name will set to value.
     * @return String
     */
    public String getPersonalChoiceName() {
        return NameSanitizer.sanitize(personalChoiceName);
    }

    /**
     * Sets the view of the vote
     * @param int
     */
    public void setView(int view)
    {
        this.view = view;
    }


    /**
     * Sets the vote name
     * @param String
     */
    public void setName(String name)
    {
        if (name.length() > 0)
            this.name = NameSanitizer.sanitize(name);
    }


    /**
     * Sets the button name
     * @param String buttonName
     */
    public void setButtonName(String buttonName)
    {
        this.buttonName = NameSanitizer.sanitize(buttonName);
    }


    /**
     * Sets the link name
     * @param String hrefName
     */
    public void setHrefName(String hrefName)
    {
        this.hrefName = NameSanitizer.sanitize(hrefName);
    }


    /**
     * Sets the size of the font for capton of the vote
     * @param int value
     */
    public void setCaptFontSize(int captFontSize)
    {
        this.captFontSize = captFontSize;
    }


    /**
     * Sets the color of the font for capton of the vote
     * @param String captFontColor
     */
    public void setCaptFontColor(String captFontColor)
    {
        this.captFontColor = captFontColor;
    }


    /**
     * Sets the color of the font for the link and queries
     * @param String foregrounColor
     */
    public void setForegroundColor(String foregrounColor)
    {
        this.foregroundColor = foregrounColor;
    }


    /**
     * Sets color of the border
     * @param String borderColor
     */
    public void setBorderColor(String borderColor)
    {
        this.borderColor = borderColor;
    }


    /**
     * Sets the thickness of the border
     * @param int borderThickness.
     */
    public void setBorderThickness(int borderThickness)
    {
        this.borderThickness = borderThickness;
    }


    /**
     * Sets fon name to the vote module
     * @param String fontName
     */
    public void setFontName(String fontName)
    {
        this.fontName = fontName;
    }


    /**
     * Sets fon size to the vote module
     * @param int fontSize
     */
    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    public void setHeaderStyle(String style) {
        headerStyle = style;
    }

    public String getHeaderStyle() {
        return headerStyle;
    }

    public void setButtonStyle(String style){
        this.buttonStyle = style;
    }

    public String getButtonStyle(){
        return buttonStyle;
    }

    public void setDistanceBeetwinRows(String style){
        distanceBeetwinRows = style;
    }

    public String getDistanceBeetwinRows(){
        return distanceBeetwinRows;
    }

    public void setLinkClassName(String className) {
        linkClassName = className;
    }

    public String getLinkClassName() {
        return linkClassName;
    }

    public void setPersonalChoice(boolean pChoice) {
        personalChoice = pChoice;
    }

    public void setPersonalChoiceName(String name) {
        personalChoiceName = name;
    }

    /**
     * Adds the personal choice to database.
     * <br/>
     * @param id : int. id of query.
     * @param pChoiceData : String. personal choiceof visitor.
     */
    public void addPersonalChoice(int id, String pChoiceData) {

        Connection con = null;

        try {

             con = ConnectionPool.getInstance().getConnection();
             Statement st = con.createStatement();
             st.executeQuery("select id from _"+getSiteId()+"_pChoiceData "+
                                           "limit 0");
             st.close();
        }
        catch (Exception e) {
               createPersonalDataTable();
               e.printStackTrace();
        }
        finally {
               ConnectionPool.getInstance().releaseConnection(con);
        }

        con = null;
        
        try {
            con = ConnectionPool.getInstance().getConnection();
            PreparedStatement st = con.prepareStatement("INSERT INTO _" + getSiteId()+"_pChoiceData" +
                             " (id, pChData) "+
                             "VALUES (?, ?)");
            st.setInt(1, id);
            st.setString(2, pChoiceData);

            st.executeUpdate();
            st.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Creates the table for personal choice information.
     * <br/>
     */
    public void createPersonalDataTable() {
        Connection con = null;

        try {
            con = ConnectionPool.getInstance().getConnection();
            con.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS _"+
                                                getSiteId() +"_pChoiceData"+
                                                "(id BIGINT UNSIGNED NOT NULL, pChData VARCHAR(255) NOT NULL)");
        }
        catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        finally {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Drops personal choice table.
     * <br/>
     */
    public void dropPersonalDataTable() {
        Connection con = null;

        try {
            con = ConnectionPool.getInstance().getConnection();
            con.createStatement().executeUpdate("DROP TABLE _"+
                                                getSiteId() +"_pChoiceData");
        }
        catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        finally {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Get vote id for personal choice.
     * <br/>
     * @param modulId : long
     * @return res : int
     */
    public int getVoteId(long modulId) {

        int res = 0;
        Connection con = null;
        ResultSet rs = null;

        try {
            con = ConnectionPool.getInstance().getConnection();
            rs = con.createStatement().executeQuery("SELECT id FROM _"+getSiteId()+"_votingquery "+
                                         "WHERE mod_id = "+modulId);
            while(rs.next()) {
                res = rs.getInt("id");
            }
            rs.close();
        }
        catch (Exception e) {
            Log2.logError(this.getClass(), e);
            e.printStackTrace();
        }
        finally {
             ConnectionPool.getInstance().releaseConnection(con);
        }
        return res;
    }

    /**
     * Gets a number of persone's who put personal choise.
     * <br/>
     * @param id: int. vote id.
     * <br/>
     */
    public int getCountOfPersonalChoice(int id) {

        int res = 0;
        Connection con = null;
        ResultSet rs = null;

        try{
            con = ConnectionPool.getInstance().getConnection();
            rs = con.createStatement().executeQuery("SELECT * FROM _"+getSiteId()+"_pChoiceData "+
                                         "WHERE id = "+id);
            while (rs.next()) {
                res++;
            }
            rs.close();
        }
        catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        finally {
             ConnectionPool.getInstance().releaseConnection(con);
        }
        return res;
    }


    /**
     * Creating all neccessary tables for the vote module.
     * <br/>
     */
    public void init() {

        if(getSiteId() != 0) {
            
            Connection con = null;
            try {
                con = ConnectionPool.getInstance().getConnection();
                Statement st = con.createStatement();
                st.executeUpdate("CREATE TABLE IF NOT EXISTS _"+getSiteId()+"_votingquery"+
                                 "(id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY, "+
                                  "mod_id BIGINT NOT NULL, "+
                                  "date DATE, name VARCHAR(255) NOT NULL, "+
                                  "query VARCHAR(255) NOT NULL)");
                
                st.executeUpdate("CREATE TABLE IF NOT EXISTS _"+getSiteId()+"_votinganswers"+
                                  "(answid BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY, "+
                                   "id BIGINT UNSIGNED NOT NULL, "+
                                   "name VARCHAR(255) NOT NULL, "+
                                   "answers SMALLINT UNSIGNED)");
                createPersonalDataTable();
            }
            catch (Exception e) {
                Log2.logError(this.getClass(), e);
            }
            finally {
                  ConnectionPool.getInstance().releaseConnection(con);
            }
        }
    }


    /**
     * Garbage collection for voting data
     * <br/>
     */
    private void GarbigeCollection(long moduleId) {

        Connection con = null;
        ResultSet rset = null;

        try {

            con = ConnectionPool.getInstance().getConnection();
            Statement st = con.createStatement();
            rset = st.executeQuery("SELECT id FROM _"+getSiteId()+"_votingquery "+
                                   "WHERE mod_id = "+moduleId);
            int vId = 0;
            while (rset.next()) {
                st.executeUpdate("DELETE FROM _"+getSiteId()+"_votingquery "+
                                 "WHERE id = "+rset.getLong("id"));
                st.executeUpdate("DELETE FROM _"+getSiteId()+"_votinganswers "+
                                 "WHERE id = "+rset.getLong("id"));
                st.executeUpdate("DELETE FROM _"+getSiteId()+"_pChoiceData "+
                                 "WHERE id = "+rset.getLong("id"));
             }
             rset.close();
        }
        catch (Exception e) { Log2.logError(this.getClass(), e); }
        finally { ConnectionPool.getInstance().releaseConnection(con); }
    }

    /**
     * Destroy module
     */
    public void destroy()
    {
        
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();

            Statement st = con.createStatement();
            st.executeUpdate("DROP TABLE _"+getSiteId()+"_votingquery");
            st.executeUpdate("DROP TABLE _"+getSiteId()+"_votinganswers");
            dropPersonalDataTable();
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }


    /**
     * Set state of VoteModule: is it saved or not
     * @param boolean isSaved
     */
    public void setIsSaved(boolean isSaved)
    {
        this.isSaved = isSaved;

    }


    /**
     * Make prefix which using in cookie as a name.
     * @return  prefix
     */
    private String getPrefix()
    {
        return COOKIE_PREFIX + getId();
    }


    /**
     * Returns true only if user vote for the first time.
     * @param String votId : vote id
     * @return boolean
     */
    private boolean isFirst(String voteId) {

        Cookie cookies[] = getContext().getRequest().getCookies();
        if (cookies != null) {
            int i = 0;
            while (i < cookies.length) {
                if (cookies[i].getName().startsWith(getPrefix())) {
                    if (cookies[i].getValue().equals(voteId))
                        return false;
                }
                i++;
            }
            return true;
        }
        return true;
    }

    /**
     * Adds the vote to cookie. After this vote we compair the cookie and
     * vote id. if there is the same vote - we should shoe the results
     * @param value : int : vote id
     */
    private void addVoiteToCookie(int value) {
        Cookie c = new Cookie(getPrefix()+"_"+value, String.valueOf(value));
        c.setMaxAge(Integer.MAX_VALUE);
        getContext().getResponse().addCookie(c);
    }
}
