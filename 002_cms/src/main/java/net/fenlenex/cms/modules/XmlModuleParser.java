package net.fenlenex.cms.modules;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.beans.ModulesDescriptionBean;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

// find and get information from XMLFiles (name module and file
// with class and description ) were module is installed.
public class XmlModuleParser extends DefaultHandler {

    /**
     * Set by startElement and reset to 0 after a single characters() call, so only the first text
     * chunk after a recognised tag is stored.
     */
    private int currentElement;

    /**
     * Element codes; 0 means that incoming text is ignored.
     */
    final int NAME = 1, MAIN_CLASS = 2, VERSION = 3, DATE = 4, FILE = 5, DIR = 6, MESSAGES = 7;
    private ModulesDescriptionBean moduleDesc;
    private String[] fileSet;
    ArrayList fileSets;
    private int currentFileSet;

    // getiing info about module
    public void initParser( File file ) {

        try {
            fileSets = new ArrayList( 0 );
            fileSet = new String[1];
            currentElement = 0;
            moduleDesc = null;
            // If this parser class can't be created, a SAXException is logged and moduleDesc stays
            // null.
            XMLReader xr = XMLReaderFactory.createXMLReader( "org.apache.xerces.parsers.SAXParser" );
            // module descriptions never need external entities
            xr.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            xr.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            ContentHandler handler = this;
            xr.setContentHandler( handler );

            // After an IO or SAX failure moduleDesc is null, so parseModule returns null.
            xr.parse( file.toURL().toString() );

        } catch( IOException e ) {
            // log exception
            Log2.logError( this.getClass(), e );
            moduleDesc = null;
        } catch( SAXException e ) {
            // log exception
            Log2.logError( this.getClass(), e );
            moduleDesc = null;
        }
    }

    // method return object ModuleDescriptionBean to caller class,
    // or null if the engine does not accept its main class
    public ModulesDescriptionBean parseModule() {
    	if( moduleDesc == null ) {
    		return null;
    	}
    	// A descriptor without <main_class>, such as the temp.xml built by
    	// ModuleSupport.deleteTempFiles, is accepted without asking the engine.
    	boolean exist = moduleDesc.getClassName() == null || Engine.getInstance().isAllowedInPersonal( moduleDesc.getClassName());
    	
    	return exist ? moduleDesc : null;
    }

    public void startElement( String namespaceURI, String localName, String qName, Attributes attrs ) {
        // Tag names are matched exactly and case-sensitively; a <module> tag starts a fresh bean.
        if( qName.equals( "module" ) ) {
            moduleDesc = new ModulesDescriptionBean();
        }
        if( qName.equals( "main_class" ) ) {
            currentElement = MAIN_CLASS;
        }
        if( qName.equals( "name" ) ) {
            currentElement = NAME;
        }
        if( qName.equals( "file" ) ) {
            currentElement = FILE;
        }
        if( qName.equals( "dir" ) ) {
            currentElement = DIR;
        }
        if( qName.equals( "date" ) ) {
            currentElement = DATE;
        }
        if( qName.equals( "version" ) ) {
            currentElement = VERSION;
        }
        if( qName.equals( "messages" ) ) {
            currentElement = MESSAGES;
        }
    }

    public void endElement( String uri, String localName, String name ) {
        // The paths reach the bean only at </fileset>; a descriptor without one leaves the bean's
        // file set unset.
        if( name.equals( "fileset" ) ) {
            String s[] = (String[])fileSets.toArray( new String[]{} );
            if( s == null ) {
                s = new String[]{};
            }
            moduleDesc.setFileSet( s );
        }
    }

    public void characters( char[] ch, int start, int length ) {
        String chars = new String( ch, start, length );
        switch( currentElement ) {
            case NAME:
                moduleDesc.setName( new String( ch, start, length ) );
                currentElement = 0;
                break;
            case MAIN_CLASS:
                moduleDesc.setClassName( new String( ch, start, length ) );
                currentElement = 0;
                break;
            case VERSION:
                moduleDesc.setVersion( new String( ch, start, length ) );
                currentElement = 0;
                break;
            case DATE:
                // Expects a decimal millisecond count, as written by ModuleSupport.
                moduleDesc.setDateInstall( Long.parseLong( new String( ch, start, length ) ) );
                currentElement = 0;
                break;
            case DIR:
                fileSet[0] = new String( ch, start, length );
                fileSets.add( fileSet[0] );
                fileSet = new String[1];
                currentElement = 0;
                break;
            case FILE:
                fileSet[0] = new String( ch, start, length );
                fileSets.add( fileSet[0] );
                fileSet = new String[1];
                currentElement = 0;
                break;
            case MESSAGES: {
                int sep = 0;
                ArrayList temp = new ArrayList();
                String s = new String( ch, start, length );
                if( s.trim().length() > 0 ) {
                    // Splits on commas and trims each piece, so "3, 5,9" gives {3,5,9}.
                    // Whitespace-only text gives an empty array. After the loop no comma remains,
                    // so the last piece is always added.
                    while( (sep = s.indexOf( ",")) != -1 ) {
                        temp.add( new Integer( Integer.parseInt( s.substring( 0, sep ).trim() ) ) );
                        s = s.substring( sep + 1, s.length() );
                    }
                    if( s.indexOf( ",") == -1 ) {
                        temp.add( new Integer( Integer.parseInt( s.trim() ) ) );
                    }
                }
                Integer[] t = (Integer[])temp.toArray( new Integer[]{} );
                int[] messages = new int[t.length];

                for( int i = 0; i < t.length; i++ ) {
                    messages[i] = t[i].intValue();
                }
                moduleDesc.setMessages( messages );
                messages.toString();
            }
                currentElement = 0;
                break;
        }
    }
}
