/*
 * Replaces both Xml.parse forms with a namespace-aware SAX reader built fresh for every call. The
 * reader sends its events straight to the caller's ContentHandler.
 */
package com.velrerio;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * The host's XML parser: Android parses with its native Expat library, which Robolectric does not
 * carry, so the JVM's SAX parser (namespace-aware, as Expat is there) does the same work.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
        InputSource source = new InputSource(in);
        // Java charset names use hyphens where the enum constants use underscores. UTF_8 becomes
        // UTF-8, ISO_8859_1 becomes ISO-8859-1, and US_ASCII becomes US-ASCII.
        source.setEncoding(encoding.name().replace('_', '-'));
        reader(handler).parse(source);
    }

    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws Exception {
        // A string is read as characters, so no encoding is set.
        reader(handler).parse(new InputSource(new StringReader(xml)));
    }

    private static XMLReader reader(ContentHandler handler) throws Exception {
        // A new factory and parser per call means no parser state is shared between parses.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        return reader;
    }
}
