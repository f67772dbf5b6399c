/*
 * Builds objects of a given class from XML by matching element and attribute names to public
 * fields through reflection, driven by SAX events sent to the inner ContentHandler. Each element
 * named by the item separator starts a new instance; with an empty separator, the document's first
 * element starts a single one. Each finished item goes to the optional listener and, unless turned
 * off, into the results list. Elements naming an array field or a field of a type other than
 * String and the primitives open a child object on a stack, while leaf text and attributes are
 * converted and set on the object on top. Children are collected per field and written into their
 * parent only when the parent closes, and the handler and results list keep their state between
 * parses.
 */
package com.velrerio.data;

import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Results accumulate in mResults across calls to parse, because neither the list nor the handler
 * is reset.
 */
public class ReflectiveDataParser {

    /**
     * Called once per finished item, before the item is added to the results.
     */
    public interface OnItemParsedListener {
        public void onItemParsed(Object item);
    };

    /**
     * The SAX callbacks share the stacks below, so events must arrive in document order from a
     * single parse at a time.
     */
    private class ReflectiveContentHandler implements ContentHandler {

        private static final int STRING_CLASS_CODE = 0;
        private static final int BOOLEAN_CLASS_CODE = 1;
        private static final int CHAR_CLASS_CODE = 2;
        private static final int SHORT_CLASS_CODE = 3;
        private static final int INT_CLASS_CODE = 4;
        private static final int LONG_CLASS_CODE = 5;
        private static final int FLOAT_CLASS_CODE = 6;
        private static final int DOUBLE_CLASS_CODE = 7;

        /**
         * Maps the eight leaf types (String and seven primitives) to the codes used by
         * updateField; any type missing here is treated as a nested object.
         */
        private final HashMap<Class<?>, Integer> mCode;
        /**
         * Text of the element being read, emptied at every start tag, so for an element with
         * children it holds only the text after its last child start tag.
         */
        private final StringBuilder mValue;

        /**
         * Set once a field or separator element is seen and never cleared; before that, text and
         * end tags are ignored, so wrapper elements around the items are skipped.
         */
        private boolean mStart;

        // Used to figure out the destination of data being read based on the
        // current tag being processed.
        private Stack<Object> mCurrent;
        /**
         * Nesting depth of open separator elements; an item is finished only when an end tag
         * brings it down from 1.
         */
        private int mSeperatorElementStackId;

        // Used to track repeated occurrences of fields of the object on top of mCurrent.
        private HashMap<Field, ArrayList<Object>> mFieldVals;
        /**
         * The mFieldVals of the objects below the top of mCurrent, pushed and popped with the
         * children, so a child of its parent's own class does not take the parent's values.
         */
        private Stack<HashMap<Field, ArrayList<Object>>> mParentFieldVals;
        /**
         * Count of open elements per field name; a child object opens only at count 0 and closes
         * only at count 1, so a same-named element nested inside it is handled as a plain value.
         */
        private HashMap<String, Integer> mFieldStackId;
        /**
         * Holds the field each child object on mCurrent belongs to, in step with those pushes; the
         * item itself has no entry.
         */
        private Stack<Field> mCurrentField;

        private static final String TAG = "ReflectiveContentHandler";
        private static final boolean DEBUG = false;

        public ReflectiveContentHandler() {
            mCode = new HashMap<Class<?>, Integer>();
            mCode.put(String.class, STRING_CLASS_CODE);
            mCode.put(boolean.class, BOOLEAN_CLASS_CODE);
            mCode.put(char.class, CHAR_CLASS_CODE);
            mCode.put(short.class, SHORT_CLASS_CODE);
            mCode.put(int.class, INT_CLASS_CODE);
            mCode.put(long.class, LONG_CLASS_CODE);
            mCode.put(float.class, FLOAT_CLASS_CODE);
            mCode.put(double.class, DOUBLE_CLASS_CODE);

            mValue = new StringBuilder(1024);
            mCurrent = new Stack<Object>();
            mSeperatorElementStackId = 0;
            mFieldVals = new HashMap<Field, ArrayList<Object>>();
            mParentFieldVals = new Stack<HashMap<Field, ArrayList<Object>>>();
            mFieldStackId = new HashMap<String, Integer>();
            mCurrentField = new Stack<Field>();
        }

        /**
         * Text can arrive in several chunks for one element, so chunks are appended rather than
         * assigned.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (mStart) {
                mValue.append(ch, start, length);
            }
        }

        public void endDocument() throws SAXException {
            // With an empty separator the root object stays on the stack until here; with a
            // separator each item is popped at its end tag, so this only reports an item still
            // open at the end.
            if (mCurrent.size() == 1) {
                updateCurrentObjectWithFields();
                mFieldVals.clear();
                if (mListener != null) {
                    mListener.onItemParsed(mCurrent.peek());
                }
                if (mSaveAllItems) {
                    mResults.add(mCurrent.peek());
                }
            }
        }

        /**
         * For separator "item", an Item with public String title and Tag[] tags, and a Tag with
         * public String name:
         * "<item><title>A</title><tags><name>x</name></tags><tags><name>y</name></tags></item>"
         * sets title to "A", closes two Tag children into the list for tags, and at the end of
         * item turns that list into a Tag[2] before reporting the Item.
         */
        public void endElement(String uri, String localName, String qName) throws SAXException {
            boolean processed = false;
            if (mStart) {
                if (localName.equals(mItemSeperator)) {
                    // Only the outermost separator closes the item; inner ones just lower the
                    // depth.
                    if (mSeperatorElementStackId == 1) {
                        processed = true;
                        updateCurrentObjectWithFields();
                        mFieldVals.clear();
                        if (mListener != null) {
                            mListener.onItemParsed(mCurrent.peek());
                        }
                        if (mSaveAllItems) {
                            mResults.add(mCurrent.peek());
                        }
                        mCurrent.pop();
                    }
                    mSeperatorElementStackId--;
                } else if (mCurrent.size() > 0 && mCurrentField.size() > 0 && mCurrentField.peek() != null) {
                    Field field = mCurrentField.peek();
                    Integer stackId = mFieldStackId.get(field.getName());
                    if (localName.equals(field.getName())) {
                        if (stackId.intValue() == 1) {
                            processed = true;
                            Object current = mCurrent.peek();
                            // A String on top comes from a String[] field: the empty string
                            // created at the start tag is swapped for the element's text.
                            if (current instanceof String) {
                                mCurrent.pop();
                                mCurrent.push(mValue.toString());
                            } else {
                                // When the child is of the class that declares the field (a type
                                // holding a field of its own type), the text goes into that same
                                // field of the child; otherwise it goes to the child's field named
                                // like the element.
                                if (current.getClass().equals(field.getDeclaringClass()))
                                    updateField(field, current, mValue.toString());
                                else
                                    updateAppropriateFieldInCurrentObject(uri, localName, qName, mValue.toString());
                            }
                            // The child's collected values are written into it first, then the
                            // parent's map is restored so the child is recorded under the parent's
                            // field.
                            updateCurrentObjectWithFields();
                            mFieldVals = mParentFieldVals.pop();
                            ArrayList<Object> fieldVals = mFieldVals.get(field);
                            if (fieldVals == null) {
                                fieldVals = new ArrayList<Object>();
                                mFieldVals.put(field, fieldVals);
                            }
                            // The list grows in document order; when the parent closes, an array
                            // field takes all entries and any other field only the first.
                            fieldVals.add(mCurrent.peek());
                            mCurrent.pop();
                            mCurrentField.pop();
                        }
                        stackId--;
                        mFieldStackId.put(field.getName(), stackId);
                    }
                }
                // Leaf elements end here: the text goes to the same-named field of the top object,
                // and empty text is skipped, so an element carrying only a url or href attribute
                // keeps that value.
                if (!processed) {
                    updateAppropriateFieldInCurrentObject(uri, localName, qName, mValue.toString());
                }
            }
        }

        /**
         * Writes the collected child objects into the top object's public fields and consumes each
         * entry, so nothing carries over to the next object.
         */
        private void updateCurrentObjectWithFields() {
            Object currentObject = mCurrent.peek();
            Field[] fields = currentObject.getClass().getFields();
            int numFields = fields.length;
            for (int i = 0; i < numFields; ++i) {
                Field field = fields[i];
                if (field.getType().isArray()) {
                    ArrayList<Object> fieldVals = mFieldVals.get(field);
                    if (fieldVals != null) {
                        // The array is created with the field's component type, such as Tag[] of
                        // length 2 for two collected tags, so that field.set accepts it.
                        Object[] fieldValArray = (Object[]) Array.newInstance(field.getType().getComponentType(), fieldVals
                                .size());
                        fieldVals.toArray(fieldValArray);
                        try {
                            field.set(currentObject, fieldValArray);
                        } catch (IllegalArgumentException e) {
                        } catch (IllegalAccessException e) {
                        }
                    }
                    mFieldVals.remove(field);
                } else {
                    ArrayList<Object> fieldVals = mFieldVals.get(field);
                    if (fieldVals != null) {
                        // Repeats of a non-array child field are dropped; only the first
                        // occurrence is kept.
                        if (fieldVals.size() > 0) {
                            try {
                                field.set(currentObject, fieldVals.get(0));
                            } catch (IllegalArgumentException e) {
                            } catch (IllegalAccessException e) {
                            }
                        }
                    }
                    mFieldVals.remove(field);
                }
            }
        }

        public void endPrefixMapping(String prefix) throws SAXException {

        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

        }

        public void processingInstruction(String target, String data) throws SAXException {

        }

        public void setDocumentLocator(Locator locator) {

        }

        public void skippedEntity(String name) throws SAXException {

        }

        public void startDocument() throws SAXException {
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // With an empty separator, whatever the first element is named, it creates the single
            // root object.
            if (!mStart && mCurrent.size() == 0) {
                if (mItemSeperator.length() == 0) {
                    try {
                        mCurrent.push(mClass.newInstance());
                    } catch (IllegalAccessException e) {
                        Log.i(
                                TAG,
                                "IllegalAccessException Exception. Class "
                                        + mClass.toString()
                                        + " must have public zero arg constructor and cannot be a non-static inner or anonymous class.");
                    } catch (InstantiationException e) {
                        Log.i(
                                TAG,
                                "Instantiation Exception. Class "
                                        + mClass.toString()
                                        + " must have public zero arg constructor and cannot be a non-static inner or anonymous class.");
                    }
                }
            }
            boolean processed = false;
            mValue.setLength(0);
            if (mCurrent.size() > 0) {
                Field field = null;
                try {
                    // getField finds only public fields, inherited ones included; any other
                    // element name yields null and is ignored here.
                    field = mCurrent.peek().getClass().getField(localName);
                } catch (SecurityException e) {
                } catch (NoSuchFieldException e) {
                }
                if (field != null) {
                    mStart = true;
                    Integer stackId = mFieldStackId.get(field.getName());
                    if (stackId == null) {
                        stackId = new Integer(0);
                        mFieldStackId.put(field.getName(), stackId);
                    }
                    Class<?> type = field.getType();
                    // Only the outermost element of a given field name opens a child object.
                    if (stackId.intValue() == 0) {
                        // String and primitive fields are filled from text later; arrays and other
                        // classes get a new child of the component or field type, which needs a
                        // public zero-argument constructor.
                        if (type.isArray() || notNativeType(type)) {
                            processed = true;
                            Object instance;
                            Class<?> contentType = type;
                            if (type.isArray()) {
                                contentType = type.getComponentType();
                            }
                            try {
                                instance = contentType.newInstance();
                                mCurrentField.push(field);
                                mCurrent.push(instance);
                                // The parent's collected values are set aside so the child starts
                                // with an empty map; endElement restores them.
                                mParentFieldVals.push(mFieldVals);
                                mFieldVals = new HashMap<Field, ArrayList<Object>>();
                                updateFieldsForAttributes(uri, atts);
                            } catch (IllegalAccessException e) {
                                Log.i(
                                        TAG,
                                        "IllegalAccessException Exception. Class "
                                                + contentType.toString()
                                                + " must have public zero arg constructor and cannot be a non-static inner class.");
                            } catch (InstantiationException e) {
                                Log.i(
                                        TAG,
                                        "Instantiation Exception. Class "
                                                + contentType.toString()
                                                + " must have public zero arg constructor and cannot be a non-static inner class.");
                            }
                        }
                    }
                    // Every element with a field name is counted, leaf fields included, and
                    // endElement lowers the count only for the field of the current child.
                    stackId++;
                    mFieldStackId.put(field.getName(), stackId);
                }
            } else {
                // A separator opens an item only when no object is open and no separator element
                // is already open.
                if (localName.equals(mItemSeperator) && mSeperatorElementStackId == 0) {
                    mStart = true;
                    processed = true;
                    try {
                        mCurrent.push(mClass.newInstance());
                        updateFieldsForAttributes(uri, atts);
                    } catch (IllegalAccessException e) {
                        Log.i(
                                TAG,
                                "IllegalAccessException Exception. Class "
                                        + mClass.toString()
                                        + " must have public zero arg constructor and cannot be a non-static inner or anonymous class.");
                    } catch (InstantiationException e) {
                        Log.i(
                                TAG,
                                "Instantiation Exception. Class "
                                        + mClass.toString()
                                        + " must have public zero arg constructor and cannot be a non-static inner or anonymous class.");
                    }
                    mSeperatorElementStackId++;
                }
            }
            // For elements that open nothing, a non-empty url or href attribute is stored in the
            // field named after the element; href is applied second, so it wins when both are
            // present.
            if (!processed) {
                if (mStart && atts != null && atts.getLength() > 0) {
                    String urlValue = atts.getValue("url");
                    if (urlValue != null && urlValue.length() > 0) {
                        updateAppropriateFieldInCurrentObject(uri, localName, qName, urlValue);
                    }
                    String hrefValue = atts.getValue("href");
                    if (hrefValue != null && hrefValue.length() > 0) {
                        updateAppropriateFieldInCurrentObject(uri, localName, qName, hrefValue);
                    }
                }
            }
        }

        /**
         * Boxed types such as Integer are also reported as non-native, since mCode holds only
         * primitives and String.
         */
        private boolean notNativeType(final Class<?> type) {
            Integer fieldTypeInt = mCode.get(type);
            return (fieldTypeInt == null) ? true : false;
        }

        /**
         * Attributes are treated like leaf child elements: each sets the same-named field on the
         * object just pushed.
         */
        private void updateFieldsForAttributes(String uri, Attributes atts) {
            if (atts != null) {
                int numAttributes = atts.getLength();
                for (int i = 0; i < numAttributes; ++i) {
                    String attrLocalName = atts.getLocalName(i);
                    String attrQName = atts.getQName(i);
                    String attrLocalValue = atts.getValue(i);
                    updateAppropriateFieldInCurrentObject(uri, attrLocalName, attrQName, attrLocalValue);
                }
            }
        }

        /**
         * Null or empty values never overwrite a field, and nothing happens before the first
         * object exists.
         */
        private void updateAppropriateFieldInCurrentObject(String uri, String localName, String qName, String value) {
            if (value == null || value.length() == 0) {
                return;
            }
            if (mCurrent.size() == 0) {
                return;
            }

            Object current = mCurrent.peek();
            Field field = null;
            try {
                field = current.getClass().getField(localName);
            } catch (SecurityException e) {
            } catch (NoSuchFieldException e) {
            }
            if (field != null) {
                updateField(field, current, value);
            }
        }

        private void updateField(final Field field, final Object current, final String value) {
            try {
                Integer fieldTypeInt = mCode.get(field.getType());
                // Types outside mCode get -1 and fall to the default branch, so the field is left
                // unchanged.
                int fieldType = fieldTypeInt == null ? -1 : fieldTypeInt.intValue();
                // Malformed numbers throw NumberFormatException, a subclass of
                // IllegalArgumentException, which is caught below, leaving the field as it was.
                switch (fieldType) {
                    case STRING_CLASS_CODE:
                        // Entities such as &amp; are resolved, so "a &amp;amp; b" becomes "a &amp;
                        // b".
                        field.set(current, StringEscapeUtils.unescapeXml(value));
                        break;

                    // Only "true", in any letter case, gives true; any other text gives false.
                    case BOOLEAN_CLASS_CODE:
                        field.setBoolean(current, Boolean.parseBoolean(value));
                        break;

                    // A char is read as a number, so "65" gives the char with code 65.
                    case CHAR_CLASS_CODE:
                        field.setChar(current, (char) Short.parseShort(value));
                        break;

                    case SHORT_CLASS_CODE:
                        field.setShort(current, Short.parseShort(value));
                        break;

                    case INT_CLASS_CODE:
                        field.setInt(current, Integer.parseInt(value));
                        break;

                    case LONG_CLASS_CODE:
                        field.setLong(current, Long.parseLong(value));
                        break;

                    case FLOAT_CLASS_CODE:
                        field.setFloat(current, Float.parseFloat(value));
                        break;

                    case DOUBLE_CLASS_CODE:
                        field.setDouble(current, Double.parseDouble(value));
                        break;

                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException {

        }

    }

    /**
     * Items are appended in the order they finish.
     */
    private final ArrayList<Object> mResults;
    private ReflectiveContentHandler mContentHandler;
    private OnItemParsedListener mListener;

    private final Class<?> mClass;
    /**
     * An empty separator makes the whole document a single item.
     */
    private final String mItemSeperator;
    private boolean mSaveAllItems;

    /**
     * Items are saved to the results by default; the handler is created once and reused by every
     * parse.
     */
    public ReflectiveDataParser(final Class<?> clazz, final String seperator) {
        mResults = new ArrayList<Object>();
        mClass = clazz;
        mItemSeperator = seperator;
        mSaveAllItems = true;
        mContentHandler = new ReflectiveContentHandler();
    }

    /**
     * Any Exception or Error from parsing is swallowed, so the items finished before a failure are
     * still returned.
     */
    public ArrayList<Object> parse(final InputStream stream) {
        try {
            Xml.parse(stream, Xml.Encoding.UTF_8, getContentHandler());
        } catch (Exception e) {
        } catch (Error e) {

        }
        return getResults();
    }

    /**
     * Only SAXException is caught here; other runtime exceptions reach the caller.
     */
    public ArrayList<Object> parse(final String xml) {
        try {
            Xml.parse(xml, getContentHandler());
        } catch (SAXException e) {

        }
        return getResults();
    }

    /**
     * With saveAllItems false, items go only to the listener and the results list stops growing.
     */
    public void setOnItemParsedListener(final OnItemParsedListener listener, boolean saveAllItems) {
        mListener = listener;
        mSaveAllItems = saveAllItems;
    }

    /**
     * Returns the live list held by this parser, not a copy.
     */
    public ArrayList<Object> getResults() {
        return mResults;
    }

    /**
     * Lets a caller feed SAX events from another source into the same parsing state.
     */
    public ContentHandler getContentHandler() {
        return mContentHandler;
    }

}
