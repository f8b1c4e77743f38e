/*
 * Insertion-ordered string-keyed map used as a general record: it reads empty strings as null, has
 * typed getters that default to zero or false, renames keys to camel case, and serializes to JSON
 * through Gson or to XML driven by a MetaInfoItem column list. parse rebuilds JSON into nested
 * DataItems and lists holding Integer, Long, Double, Boolean or String values.
 */
package com.quavivik.framework.vo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.quavivik.framework.threadLocal.ResultSetMetaDataThreadLocal;
import com.quavivik.framework.util.Util;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 汎用データフォーマットDataItem (LinkedHashMap)
 */
public class DataItem extends LinkedHashMap<String, Object> 
		implements Serializable {
	private static final long serialVersionUID = 2043279762787411304L;
	private final static Logger logger = LoggerFactory.getLogger(DataItem.class);

	public DataItem() {
		this("dataitem");
	}

	public DataItem(String name) {
		this.name = name;
	}

	/**
	 * This constructor doesn't chain to the others, so name stays null here instead of dataitem.
	 */
	public DataItem(String key, Object object) {
		put(key, object);
	}

	/**
	 * Set by toCamelCase so that later calls return at once, even if keys were added since; it is
	 * transient, so it is false again after Java deserialization.
	 */
	private transient boolean camelized = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMeta() {
		return this.metaData;
	}

	public void setMeta(String metaData) {
		this.metaData = metaData;
	}

	public DataItem append(String key, Object value) {
		this.put(key, value);
		return this;
	}

	public void emptyToNull() {
		for (String key : this.keySet()) {
			// Compares after trim, so whitespace-only strings also become null, while a null value
			// gives the text null and is kept; replacing the value of an existing key is not a
			// structural change, so calling put inside this keySet loop doesn't throw.
			if ("".equals(("" + this.get(key)).trim())) {
				this.put(key, null);
			}
		}
	}

	public String toXml() {

		MetaInfoItem meta = null;
		// Stored meta takes precedence over the thread-local one; dataItemToXML loops over meta's
		// columns, so one of the two must be present.
		if (this.metaData == null) {
			// ResultSetMetaDataThreadLocalに存在すると仮定して
			meta = ResultSetMetaDataThreadLocal.get();
		} else {
			meta = new MetaInfoItem(this.metaData);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + dataItemToXML(this, meta, 0);
	}

	private String dataItemToXML(DataItem item, MetaInfoItem meta, int indent) {
		StringBuilder st = new StringBuilder();

		// Only meta's column names are written, in meta order, and nested items and list elements
		// reuse the same top-level list; a column missing from item yields an empty CDATA element.
		for (String key : meta.getColumnNames()) {
			String pad = "";
			for (int inx = 0; inx < indent; inx++) {
				pad += " ";
			}

			if (item.get(key) instanceof DataItem) {
				st.append(pad + "<" + key + ">\n" + dataItemToXML(item.getDataItem(key), meta, indent + 4) + pad + "</" + key + ">\n");
			} else if (item.get(key) instanceof ArrayList) {
				List<DataItem> list = item.getList(key);
				if (list == null || list.size() == 0) {
					// 空のタグの場合
					st.append(pad + "<" + key + ">" + "</" + key + ">\n");

				} else {
					for (DataItem element : item.getList(key)) {
						st.append(pad + "<" + key + ">\n" + dataItemToXML(element, meta, indent + 4) + pad + "</" + key + ">\n");
					}
				}
			} else {
				// CDATA終端を分割してCDATA外への混入を防ぐ
				String text = item.getString(key, "").replace("]]>", "]]]]><![CDATA[>");
				// For example a]]>b becomes a]]]]><![CDATA[>b, which a parser reads back as a]]>b
				// across two CDATA sections.
				st.append(pad + "<" + key + ">" + "<![CDATA[" + text + "]]>" + "</" + key + ">\n");
			}
		}

		return st.toString();
	}

	public String toJson() {
		return toJson(false);
	}

	public String toJson(boolean prettyFlag) {
		GsonBuilder builder = null;
		if (prettyFlag) {
			builder = new GsonBuilder().setPrettyPrinting();
		} else {
			builder = new GsonBuilder();
		}

		// This registers against the deserializer class, not DataItem, so it has no effect on
		// output.
		builder.registerTypeAdapter(DataItemDeserializer.class, new DataItemDeserializer());
		Gson gson = builder.disableHtmlEscaping().create();
		return gson.toJson(this);

	}

	public static DataItem parse(String content) {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(DataItem.class, new DataItemDeserializer());
		Gson gson = builder.create();
		return gson.fromJson(content, DataItem.class);
	}

	// 取得系
	@SuppressWarnings("unchecked")
	public List<DataItem> getList(String key) {
		return (List<DataItem>) this.get(key);
	}

	public DataItem getDataItem(String key) {
		return (DataItem) this.get(key);
	}

	// ##############################################################
	// LinkedHashMap overrides
	// ##############################################################
	@Override
	public Object put(String key, Object value) {
		return super.put(key, value);
	}

	@Override
	public void putAll(@SuppressWarnings("rawtypes") Map value) {
		super.putAll(value);
	}

	@Override
	public Object get(Object key) {
		// Only an exact empty String maps to null, and whitespace strings are returned as stored;
		// every typed getter below reads through this method.
		Object val = super.get(key);

		if (val != null && val instanceof String && "".equals("" + val)) {
			val = null; // ブランクはnullとして扱う。
		}
		return val;
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String nvl) {
		if (this.get(key) == null) {
			return nvl;
		} else {
			// Any non-null value is returned as its string form, e.g. Integer 5 gives 5 and a
			// nested DataItem gives its {key=value} text.
			return "" + this.get(key);
		}
	}

	public int getInt(String key) {
		int value = 0;
		try {
			// A missing or blank value reads as the text null and, like any unparsable text, falls
			// back to 0; 12.5 gives 0 here, as does a Long such as 3000000000.
			value = Integer.parseInt("" + this.get(key));
		} catch (NumberFormatException e) {
			// Do Nothing
		}
		return value;
	}

	public long getLong(String key) {
		long value = 0;
		try {
			value = Long.parseLong("" + this.get(key));
		} catch (NumberFormatException e) {
			// Do Nothing
		}
		return value;
	}

	public float getFloat(String key) {
		float value = 0;
		try {
			value = Float.parseFloat("" + this.get(key));
		} catch (NumberFormatException e) {
			// Do Nothing
		}
		return value;
	}

	public double getDouble(String key) {
		double value = 0;
		try {
			value = Double.parseDouble("" + this.get(key));
		} catch (NumberFormatException e) {
			// Do Nothing
		}
		return value;
	}

	public boolean getBoolean(String key) {
		boolean value = false;
		try {
			// Only text equal to true, ignoring case, gives true, so a Boolean true or the string
			// TRUE qualify; missing values give false.
			value = Boolean.parseBoolean(("" + this.get(key)).toLowerCase());
		} catch (Exception e) {
			// Do Nothing
		}
		return value;
	}

	public boolean isNull(String key) {
		// True for a missing key, an empty string, or any value whose text is exactly null.
		if (this.get(key) == null || "".equals("" + this.get(key)) || "null".equals("" + this.get(key))) {
			return true;
		} else {
			return false;
		}
	}

	// #########################################################################
	// Deserializer
	// #########################################################################
	private static class DataItemDeserializer implements JsonDeserializer<DataItem> {

		@Override
		public DataItem deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
			return convert(json, type, context);
		}

		private DataItem convert(JsonElement element, Type type, JsonDeserializationContext context) {
			DataItem item = new DataItem();
			JsonObject jsonObject = element.getAsJsonObject();
			Set<Entry<String, JsonElement>> entries = jsonObject.entrySet();
			Iterator<Entry<String, JsonElement>> iterator = entries.iterator();
			while (iterator.hasNext()) {
				Entry<String, JsonElement> entry = iterator.next();
				String key = entry.getKey();
				JsonElement value = entry.getValue();
				if (value.isJsonNull()) {
					// JSON null is stored as an empty string, which get then reports as null.
					item.put(key, "");
				} else if (value.isJsonPrimitive()) {
					JsonPrimitive primitive = value.getAsJsonPrimitive();
					if (primitive.isNumber()) {
						BigDecimal valDecimal = new BigDecimal(primitive.getAsString());
						// Whole numbers become Integer when they fit and Long otherwise, e.g. 42
						// gives Integer 42 and 3000000000 gives Long, because intValueExact throws
						// on overflow.
						if (valDecimal.scale() < 1) {
							try {
								item.put(key, valDecimal.intValueExact());
							} catch (ArithmeticException e) {
								// intValueExactのオーバーフローエラーのみキャッチ
								item.put(key, valDecimal.longValue());
							}
						} else {
							// Numbers written with a fraction are checked for a zero fraction: 2.0
							// minus its long part 2 is 0, so it becomes Integer 2, while 2.5
							// leaves 0.5 and becomes Double 2.5.
							BigDecimal scale = valDecimal.subtract(new BigDecimal(valDecimal.longValue()));
							if (scale.doubleValue() == 0) {
								try {
									item.put(key, valDecimal.intValueExact());
								} catch (ArithmeticException e) {
									// intValueExactのオーバーフローエラーのみキャッチ
									item.put(key, valDecimal.longValue());
								}
							} else {
								item.put(key, primitive.getAsDouble());
							}
						}
					} else if (primitive.isBoolean()) {
						item.put(key, primitive.getAsBoolean());
					} else {
						item.put(key, primitive.getAsString());
					}
				} else if (value.isJsonArray()) {
					JsonArray arr = value.getAsJsonArray();
					List<Object> list = new ArrayList<>();
					for (int inx = 0; inx < arr.size(); inx++) {
						// An object element becomes a DataItem; any other element is read as the value
						// of a one-entry object, so it is typed as the values above.
						if (arr.get(inx).isJsonObject()) {
							list.add(convert(arr.get(inx), type, context));
						} else {
							JsonObject single = new JsonObject();
							single.add(key, arr.get(inx));
							// Reading back through get turns a JSON null element into null rather
							// than an empty string, and nested arrays become nested lists.
							list.add(convert(single, type, context).get(key));
						}
					}
					item.put(key, list);
				} else if (value.isJsonObject()) {
					item.put(key, convert(value, type, context));

				} else {
					item.put(key, value);
				}
			}

			return item;
		}
	}

	public DataItem toCamelCase() {
		if (camelized) {
			return this;
		}
		// Keys are copied to an array first, so the loop can put and remove without iterating the
		// live key set.
		String[] keys = new String[this.size()];
		this.keySet().toArray(keys);
		String newKey = null;
		for (String key : keys) {
			// The decision compares against the lowercased key, but the replacement key always
			// comes from Util.camelize; a key that is unchanged is left as is.
			if (key.contains("_")) {
				newKey = camelize(key, true);
			} else {
				newKey = key.toLowerCase();
			}
			if (!key.equals(newKey)) {
				// The renamed key goes to the end of insertion order and overwrites any existing
				// entry of that name, and an empty string moves across as null because get
				// converts it.
				this.put(camelize(key, true), this.get(key));
				this.remove(key);
			}
		}
		camelized = true;
		return this;
	}

	private String camelize(String value, boolean startWithLowerCase) {
		return Util.camelize(value, startWithLowerCase);
	}

	private transient String name;
	private transient String metaData;

}
