/*
 * Turns the callback stream of the JSON parser into SAX events for a wrapped XML content handler.
 * Each object entry becomes an element named by its key, primitives become character data, and
 * objects and arrays themselves emit nothing. Two stacks record the open keys and whether the
 * innermost open structure is an array. startJSON must be called first, since it creates those
 * stacks.
 */
package org.json.simple.parser;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.SAXException;

public class XMLBridgeContentHandler implements ContentHandler {

    private static final String TAG = "XMLBridge";
    private static final boolean DEBUG = false;

    private org.xml.sax.ContentHandler mXmlContentHandler;
    /**
     * Kept in step with mInArray: every push or pop on one is matched on the other when an entry
     * starts or ends.
     */
    private Stack<String> mKeys;
    private Stack<Boolean> mInArray;

    public XMLBridgeContentHandler(org.xml.sax.ContentHandler xmlContentHandler) {
        mXmlContentHandler = xmlContentHandler;
    }

    /**
     * Pops the true pushed by startArray, exposing the flag of the enclosing entry again.
     */
    public boolean endArray() throws ParseException, IOException {
        mInArray.pop();
        return true;
    }

    public void endJSON() throws ParseException, IOException {
        try {
            mXmlContentHandler.endDocument();
        } catch (SAXException e) {
            // SAX failures surface as a ParseException of type ERROR_UNEXPECTED_CHAR, without the
            // cause.
            throw new ParseException(ParseException.ERROR_UNEXPECTED_CHAR);
        }
    }

    public boolean endObject() throws ParseException, IOException {
        return true;
    }

    public boolean endObjectEntry() throws ParseException, IOException {
        // The key pushed by the matching startObjectEntry names the element to close.
        final String key = mKeys.peek();
        mKeys.pop();
        mInArray.pop();
        try {
            mXmlContentHandler.endElement(key, key, key);
        } catch (SAXException e) {
            throw new ParseException(ParseException.ERROR_UNEXPECTED_CHAR);
        }
        return true;
    }

    public boolean primitive(Object value) throws ParseException, IOException {
        // A JSON null becomes empty character data.
        String toExport = (value == null) ? "" : (value instanceof String) ? (String) value : value.toString();
        try {
            char[] chars = toExport.toCharArray();
            // This is true only when the nearest open structure is an array, because
            // startObjectEntry pushes false.
            boolean inArray = mInArray.peek().booleanValue();
            mXmlContentHandler.characters(chars, 0, chars.length);
            // Inside an array each value gets its own element named after the enclosing key
            if (inArray) {
                // For {"a":[1,2]}: start a, "1", end a, start a, "2", end a, start a;
                // endObjectEntry then closes the last element opened.
                String key = mKeys.peek();
                mXmlContentHandler.endElement(key, key, key);
                mXmlContentHandler.startElement(key, key, key, null);
            }
        } catch (SAXException e) {
            throw new ParseException(ParseException.ERROR_UNEXPECTED_CHAR);
        }
        return true;
    }

    public boolean startArray() throws ParseException, IOException {
        mInArray.push(true);
        return true;
    }

    public void startJSON() throws ParseException, IOException {
        try {
            // The seeded "" and false let peek succeed for a primitive at the top level.
            mKeys = new Stack<String>();
            mKeys.push("");
            mInArray = new Stack<Boolean>();
            mInArray.push(false);
            mXmlContentHandler.startDocument();
        } catch (SAXException e) {
            throw new ParseException(ParseException.ERROR_UNEXPECTED_CHAR);
        }
    }

    public boolean startObject() throws ParseException, IOException {
        return true;
    }

    public boolean startObjectEntry(String key) throws ParseException, IOException {
        mKeys.push(key);
        mInArray.push(false);
        try {
            // The key serves as namespace URI, local name and qualified name, and no attributes
            // are passed.
            mXmlContentHandler.startElement(key, key, key, null);
        } catch (SAXException e) {
            throw new ParseException(ParseException.ERROR_UNEXPECTED_CHAR);
        }
        return true;
    }

}
