/*
 * Both of android.util.Xml's parse entry points, a byte stream with a named encoding and an
 * in-memory string, are wrapped in an InputSource and passed to one helper. The helper runs a
 * namespace-aware JDK SAX reader with the caller's ContentHandler.
 */
package com.prilato.android.gamecenter;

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
 * Robolectric has no native Expat, which android.util.Xml.parse uses; this shadow hands the
 * document to the JDK's SAX parser instead, with the same content handler (android.sax's).
 * Registered for every test in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // Xml.Encoding constants use underscores, so UTF_8 becomes UTF-8 and US_ASCII becomes
        // US-ASCII, the charset names InputSource expects.
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, contentHandler);
    }

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            parse(new InputSource(new java.io.StringReader(xml)), contentHandler);
        } catch (IOException e) {
            // Reading from a StringReader cannot fail on I/O, so an IOException here surfaces as
            // an AssertionError instead of widening this method's declared exceptions.
            throw new AssertionError(e);
        }
    }

    private static void parse(InputSource source, ContentHandler contentHandler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness on, the handler receives namespace URIs and local names,
            // not only qualified names.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // A factory configuration failure is rethrown as SAXException, a type parse already
            // declares.
            throw new SAXException(e);
        }
    }
}
