/*
 * Replaces android.util.Xml.parse under Robolectric with the JDK's SAX parser, feeding its events
 * to the given ContentHandler.
 */
package com.alvavex.svenbenny.mibkit;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Host part: the device parses with native Expat, which Robolectric lacks; the JDK's SAX parser plays it.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the reader pass namespace URIs and local names to the
            // handler.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            InputSource source = new InputSource(in);
            // Turns the enum name into a charset name, for example UTF_8 into UTF-8.
            source.setEncoding(encoding.name().replace('_', '-'));
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // A configuration failure is rethrown as SAXException so the method throws only the
            // exceptions its signature declares.
            throw new SAXException(e);
        }
    }
}
