package com.app.logging.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 이 class는 key의 순서(load 또는 set 된 순서)를 유지하는 properties이다.<br>
 * 파일 형식은 java.util.Properties의 형식을 그대로 사용한다.<br>
 * @see com.app.logging.AppLogUtils
 */
public class OrderedProperties {
	private Map<String, String> propertyMap = new LinkedHashMap<String, String>();

	/**
	 * Properties 형식의 stream을 읽는다. key는 읽은 순서대로 뒤에 붙는다.
	 */
	public void load(InputStream is) throws IOException {
		Properties props = new Properties() {
			public synchronized Object put(Object key, Object value) {
				propertyMap.put((String) key, (String) value);
				return super.put(key, value);
			}
		};
		props.load(is);
	}

	/**
	 * Properties 형식으로 key의 순서대로 write한다.
	 */
	public void store(OutputStream os, String comments) throws IOException {
		// Properties.store walks entrySet() (keys() before Java 9), so both follow propertyMap.
		final Map<Object, Object> ordered = new LinkedHashMap<Object, Object>(propertyMap);
		Properties props = new Properties() {
			public Set<Map.Entry<Object, Object>> entrySet() {
				return ordered.entrySet();
			}
			public synchronized Enumeration<Object> keys() {
				return Collections.enumeration(ordered.keySet());
			}
		};
		props.putAll(ordered);
		props.store(os, comments);
	}

	public String getProperty(String key) {
		return propertyMap.get(key);
	}

	public void setProperty(String key, String value) {
		propertyMap.put(key, value);
	}

	public boolean containsProperty(String key) {
		return propertyMap.containsKey(key);
	}

	public Map<String, String> getPropertyMap() {
		return propertyMap;
	}
}
