package com.velrerio.data;

import android.util.Log;

import com.velrerio.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Caches objects as a binary dump of their public fields, recursing into non-primitive fields.
 * Layout: an int field count, then per field its name and value; constants are left out. A
 * primitive value is written with its DataOutputStream width. An array is written as an int flag
 * (0 for null), an int length and the elements. Each object element or field gets an int flag (0
 * for null) and then its own nested dump, or its text for a boxed value. For example, a class
 * with only "public int x = 5" becomes int 1, name "x", int 5.
 */
public class ReflectiveDiskCache extends DiskCache {
	// Mapping between Java primitive types and a corresponding code.
	private static final int STRING_CLASS_CODE = 0;
	private static final int BOOLEAN_CLASS_CODE = 1;
	private static final int CHAR_CLASS_CODE = 2;
	private static final int SHORT_CLASS_CODE = 3;
	private static final int INT_CLASS_CODE = 4;
	private static final int LONG_CLASS_CODE = 5;
	private static final int FLOAT_CLASS_CODE = 6;
	private static final int DOUBLE_CLASS_CODE = 7;
	private static final int BYTE_CLASS_CODE = 8;
	private static final HashMap<Class<?>, Integer> sCode = new HashMap<Class<?>, Integer>();

	static {
		sCode.put(String.class, STRING_CLASS_CODE);
		sCode.put(boolean.class, BOOLEAN_CLASS_CODE);
		sCode.put(char.class, CHAR_CLASS_CODE);
		sCode.put(short.class, SHORT_CLASS_CODE);
		sCode.put(int.class, INT_CLASS_CODE);
		sCode.put(long.class, LONG_CLASS_CODE);
		sCode.put(float.class, FLOAT_CLASS_CODE);
		sCode.put(double.class, DOUBLE_CLASS_CODE);
		sCode.put(byte.class, BYTE_CLASS_CODE);
	}
	// Boxed types keep their value in a private field, so they are written as their text and read
	// back through valueOf(String); a Character is read back from its one char.
	private static final List<Class<?>> sBoxed = Arrays.asList(new Class<?>[] { Boolean.class,
			Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class,
			Double.class });

	// Used to output debug statements into the log.
	private static final String TAG = "ReflectiveDiskCache";
	private static final String LATIN_1 = "ISO-8859-1";

	private Class<?> mClazz;

	public ReflectiveDiskCache(final String cacheDirectoryName,
			final Class<?> clazz) {
		super(cacheDirectoryName);
		mClazz = clazz;
	}

	/**
	 * Null data from the cache yields null.
	 */
	public Object getObject(final long key, final long maxAge) {
		final byte[] data = super.get(key, maxAge);
		return getObject(mClazz, data);
	}

	/**
	 * Pairs with encodeToString. Both convert with ISO-8859-1, which maps every byte to one char
	 * and back unchanged.
	 */
	public static Object getObject(final Class<?> clazz, final String dataStr) {
		if (dataStr == null) {
			return null;
		}
		final byte[] data;
		try {
			data = dataStr.getBytes(LATIN_1);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return getObject(clazz, data);
	}

	public static Object getObject(final Class<?> clazz, final byte[] data) {
		if (data == null) {
			return null;
		}

		// Open an input stream to read the serialized data.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				data));

		Object obj = null;
		// Read data and populate the object from the input stream.
		try {
			// The object exists before any field is read, so truncated data returns it partly
			// filled. A failed construction returns null.
			obj = clazz.newInstance();
			final Field[] fields = clazz.getFields();
			populateFieldsForObj(obj, fields, dis);
			// Close the input stream.
			dis.close();
		} catch (Exception e) {
			if (e != null) {
				String message = e.getMessage();
				if (message != null)
					Log.e(TAG, message);
			}
		}

		return obj;
	}

	private static void populateFieldsForObj(final Object obj,
			final Field[] fields, final DataInputStream dis)
			throws IOException, IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		// Fields are matched by name, so their order in the stream need not match getFields order.
		final int numProps = dis.readInt();
		for (int i = 0; i < numProps; ++i) {
			// Read the name of the property.
			final String prop = StrUtils.readUTF(dis);
			if (prop != null) {
				// Now find the corresponding field.
				Field f = findField(fields, prop);
				if (f != null) {
					final Class<?> clazz = f.getType();
					if (clazz.isArray()) {
						// Read whether the array is valid.
						int validArray = dis.readInt();
						// On a 0 flag the field keeps its constructor value rather than being set
						// to null.
						if (validArray != 0) {
							// Read the number of objects in the array.
							int numObjects = dis.readInt();
							// Read and set the actual data.
							final Class<?> component = clazz.getComponentType();
							final Integer componentTypeInt = sCode.get(component);
							final Object array = Array.newInstance(component,
									numObjects);
							for (int j = 0; j < numObjects; j++) {
								// Non-primitive elements carry their own null flag. An element
								// flagged 0 stays null in the new array.
								if (componentTypeInt == null) {
									// Determine whether the object is not null.
									int validObject = dis.readInt();
									if (validObject != 0) {
										// Create an object and populate its
										// fields.
										Field[] newfields = component.getFields();
										Object newObject = component
												.newInstance();
										populateFieldsForObj(newObject,
												newfields, dis);
										((Object[]) array)[j] = newObject;
									}
								} else {
									switch (componentTypeInt) {
									case STRING_CLASS_CODE:
										final String value = StrUtils
												.readUTF(dis);
										((String[]) array)[j] = value;
										break;

									case BOOLEAN_CLASS_CODE:
										((boolean[]) array)[j] = dis
												.readBoolean();
										break;

									case CHAR_CLASS_CODE:
										((char[]) array)[j] = dis.readChar();
										break;

									case SHORT_CLASS_CODE:
										((short[]) array)[j] = dis.readShort();
										break;

									case INT_CLASS_CODE:
										((int[]) array)[j] = dis.readInt();
										break;

									case LONG_CLASS_CODE:
										((long[]) array)[j] = dis.readLong();
										break;

									case FLOAT_CLASS_CODE:
										((float[]) array)[j] = dis.readFloat();
										break;

									case DOUBLE_CLASS_CODE:
										((double[]) array)[j] = dis
												.readDouble();
										break;

									case BYTE_CLASS_CODE:
										((byte[]) array)[j] = dis.readByte();
										break;

									default:
										break;
									}
								}
							}
							f.set(obj, array);
						}
					} else {
						Integer fieldTypeInt = sCode.get(clazz);
						// Types not in sCode are stored as nested objects of their public fields,
						// apart from boxed types such as Integer, which are stored as their text.
						if (fieldTypeInt == null) {
							// Determine whether the object is not null.
							int validObject = dis.readInt();
							if (validObject != 0 && sBoxed.contains(clazz)) {
								final String text = StrUtils.readUTF(dis);
								f.set(obj, clazz == Character.class ? Character.valueOf(text.charAt(0))
										: clazz.getMethod("valueOf", String.class).invoke(null, text));
							} else if (validObject != 0) {
								// Create an object and populate its fields.
								Field[] newfields = clazz.getFields();
								Object newObject = clazz.newInstance();
								populateFieldsForObj(newObject, newfields, dis);
								f.set(obj, newObject);
							}
						} else {
							final int fieldType = fieldTypeInt.intValue();
							switch (fieldType) {
							case STRING_CLASS_CODE:
								f.set(obj, StrUtils.readUTF(dis));
								break;

							case BOOLEAN_CLASS_CODE:
								f.setBoolean(obj, dis.readBoolean());
								break;

							case CHAR_CLASS_CODE:
								f.setChar(obj, dis.readChar());
								break;

							case SHORT_CLASS_CODE:
								f.setShort(obj, dis.readShort());
								break;

							case INT_CLASS_CODE:
								f.setInt(obj, dis.readInt());
								break;

							case LONG_CLASS_CODE:
								f.setLong(obj, dis.readLong());
								break;

							case FLOAT_CLASS_CODE:
								f.setFloat(obj, dis.readFloat());
								break;

							case DOUBLE_CLASS_CODE:
								f.setDouble(obj, dis.readDouble());
								break;

							case BYTE_CLASS_CODE:
								f.setByte(obj, dis.readByte());
								break;

							default:
								break;
							}
						}
					}
				}
			}
		}
	}

	public static String encodeToString(final Class<?> clazz, final Object obj) {
		final byte[] data = encodeToByteArray(clazz, obj);
		try {
			return (data == null) ? null : new String(data, LATIN_1);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Returns null for a null object or on any failure. putObject then stores nothing.
	 */
	public static byte[] encodeToByteArray(final Class<?> clazz, final Object obj) {
		if (obj == null) {
			return null;
		}
		// Open an output stream to serialize the object into.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		byte[] data = null;
		// Serialize the object.
		try {

			// Uses the fields of clazz, not of the runtime class of obj, so subclass fields are
			// not written.
			final Field[] fields = clazz.getFields();
			writeObject(obj, fields, dos);
			// Flush the output stream.
			dos.flush();
			bos.flush();
			data = bos.toByteArray();
		} catch (Exception e) {
		}
		return data;
	}

	public void putObject(final long key, final Object obj, final long timestamp) {
		byte[] data = encodeToByteArray(mClazz, obj);
		if (data != null) {
			super.put(key, data, timestamp);
		}
	}

	/**
	 * Must mirror populateFieldsForObj exactly. Both sides walk the same flags, lengths and widths
	 * in the same order, and any change to one breaks reading of the other.
	 */
	private static void writeObject(final Object obj, final Field[] fields,
			final DataOutputStream dos) throws IOException,
			IllegalArgumentException, IllegalAccessException {
		final int numFields = fields.length;
		// Constants (static final fields, such as a CREATOR) are no part of the object and cannot
		// be set when reading, so they are neither counted nor written.
		int numWritten = 0;
		for (int i = 0; i < numFields; ++i) {
			if (!isConstant(fields[i])) {
				numWritten++;
			}
		}
		dos.writeInt(numWritten);
		for (int i = 0; i < numFields; ++i) {
			// Write the field.
			final Field field = fields[i];
			if (isConstant(field)) {
				continue;
			}
			// The name is written before each value so the reader can find the matching field.
			StrUtils.writeUTF(dos, field.getName());

			final Class<?> clazz = field.getType();
			if (clazz.isArray()) {
				final Object array = field.get(obj);
				if (array == null) {
					dos.writeInt(0);
				} else {
					dos.writeInt(1);
					// Write the number of objects in the array.
					final int numItems = Array.getLength(array);
					dos.writeInt(numItems);

					final Class<?> componentType = clazz
							.getComponentType();
					final Integer componentTypeInt = sCode
							.get(componentType);

					// Write the actual data values.
					for (int j = 0; j < numItems; ++j) {
						// Types outside sCode are treated as object arrays and written element by
						// element.
						if (componentTypeInt == null) {
							final Object componentObject = ((Object[]) array)[j];
							// Write whether the object is not null.
							if (componentObject == null) {
								dos.writeInt(0);
							} else {
								dos.writeInt(1);
								final Field[] newFields = componentType
										.getFields();
								writeObject(componentObject, newFields, dos);
							}
						} else {
							final int componentCode = componentTypeInt
									.intValue();
							switch (componentCode) {
							case STRING_CLASS_CODE:
								StrUtils.writeUTF(dos, ((String[]) array)[j]);
								break;

							case BOOLEAN_CLASS_CODE:
								dos.writeBoolean(((boolean[]) array)[j]);
								break;

							case CHAR_CLASS_CODE:
								dos.writeChar(((char[]) array)[j]);
								break;

							case SHORT_CLASS_CODE:
								dos.writeShort(((short[]) array)[j]);
								break;

							case INT_CLASS_CODE:
								dos.writeInt(((int[]) array)[j]);
								break;

							case LONG_CLASS_CODE:
								dos.writeLong(((long[]) array)[j]);
								break;

							case FLOAT_CLASS_CODE:
								dos.writeFloat(((float[]) array)[j]);
								break;

							case DOUBLE_CLASS_CODE:
								dos.writeDouble(((double[]) array)[j]);
								break;

							case BYTE_CLASS_CODE:
								dos.writeByte(((byte[]) array)[j]);
								break;

							default:
								break;
							}
						}
					}
				}
			} else {
				final Integer fieldTypeInt = sCode.get(clazz);
				if (fieldTypeInt == null) {
					final Object complexObject = field.get(obj);

					// Write whether the object is not null.
					if (complexObject == null) {
						dos.writeInt(0);
					} else if (sBoxed.contains(clazz)) {
						dos.writeInt(1);
						StrUtils.writeUTF(dos, complexObject.toString());
					} else {
						dos.writeInt(1);
						final Field[] newFields = clazz.getFields();
						writeObject(complexObject, newFields, dos);
					}
				} else {
					// Write the actual field data.
					final int fieldType = fieldTypeInt.intValue();
					switch (fieldType) {
					case STRING_CLASS_CODE:
						StrUtils.writeUTF(dos, (String) field.get(obj));
						break;

					case BOOLEAN_CLASS_CODE:
						dos.writeBoolean(field.getBoolean(obj));
						break;

					case CHAR_CLASS_CODE:
						dos.writeChar(field.getChar(obj));
						break;

					case SHORT_CLASS_CODE:
						dos.writeShort(field.getShort(obj));
						break;

					case INT_CLASS_CODE:
						dos.writeInt(field.getInt(obj));
						break;

					case LONG_CLASS_CODE:
						dos.writeLong(field.getLong(obj));
						break;

					case FLOAT_CLASS_CODE:
						dos.writeFloat(field.getFloat(obj));
						break;

					case DOUBLE_CLASS_CODE:
						dos.writeDouble(field.getDouble(obj));
						break;

					case BYTE_CLASS_CODE:
						dos.writeByte(field.getByte(obj));
						break;

					default:
						break;
					}
				}
			}
		}
	}

	private static boolean isConstant(final Field field) {
		final int modifiers = field.getModifiers();
		return Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers);
	}

	/**
	 * Linear search by exact name. Null means the stored property has no matching public field.
	 */
	private static Field findField(final Field[] fields, final String prop) {
		int numFields = fields.length;
		for (int i = 0; i < numFields; ++i) {
			if (fields[i].getName().equals(prop)) {
				return fields[i];
			}
		}
		return null;
	}

}
