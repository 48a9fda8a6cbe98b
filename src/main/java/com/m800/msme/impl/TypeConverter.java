/*
 * Static helpers that copy between native string containers and Java collections or Android
 * Bundles, each call returning a new container. toMap walks a native map by converting its native
 * key list with toList.
 */
package com.m800.msme.impl;

import android.os.Bundle;

import com.m800.msme.jni.MSMEUtils;
import com.m800.msme.jni.StringList;
import com.m800.msme.jni.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeConverter {
	
	
	/**
	 * A null native list gives an empty list, not null.
	 */
	public static List<String> toList(StringList lst){
		List<String>  list = new ArrayList<String>();
		if ( lst != null) {
			for (int i =0; i< lst.size(); i++)
				list.add(lst.get(i));
		}
		
		return list;
	}
	
	public static Map<String,String> toMap( StringMap stringMap) {
		Map<String,String> javaMap  = new HashMap<String, String>();
		
		// A null or empty native map gives an empty HashMap.
		if (stringMap == null || stringMap.empty())
			return javaMap;
		
		List<String> keys = TypeConverter.toList(MSMEUtils.keys(stringMap));
		for (String key:keys) {
			javaMap.put(key, stringMap.get(key));
		}
		
		return javaMap;
	}
	
	/**
	 * Null values are skipped, and any value that is not a string is stored as its String.valueOf
	 * text, so an int 5 becomes "5". The bundle must not be null, because keySet is called on it
	 * directly.
	 */
	public static StringMap toStringMap(Bundle bundle) {
		StringMap sm = new StringMap();
		
		for(String key : bundle.keySet()) {
			Object v = bundle.get(key);
			if ( v != null) {
				if ( v instanceof String)
					sm.set(key, (String) v);
				else 
					sm.set(key, String.valueOf(v));
			}
		}
		
		return sm;
	}
}
