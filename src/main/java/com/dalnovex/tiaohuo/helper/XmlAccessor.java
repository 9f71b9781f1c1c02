/*
 * Declares typed key-value storage. The put overloads return the accessor so calls can be chained,
 * while the putX methods return nothing. Typed getters, remove, removeValue, removeAll and getAll
 * cover reading and clearing.
 */
package com.dalnovex.tiaohuo.helper;

import java.util.Map;

/**
 * 键值数据存取
 *
 */
public interface XmlAccessor {
	
	/**
	 * Returning the same interface lets callers write put(a, 1).put(b, "x").
	 */
	public  XmlAccessor put(String key, boolean value) ;

	
	public  XmlAccessor put(String key, String value);
	
	
	public  XmlAccessor put(String key, float value);

	
	public  XmlAccessor put(String key, int value) ;

	
	public  XmlAccessor put(String key, long value) ;

	
	public  boolean getBoolean(String key) ;

	
	public  int getInt(String key);

	
	public  long getLong(String key);

	
	public  float getFloat(String key) ;

	
	public  String getString(String key);

	
	public  void putInt(String key,int value);
	
	
	public  void putLong(String key,long value);
	
	
	public  void putFloat(String key,float value);
	
	
	public  void putBoolean(String key,boolean value);
	
	
	public  void putString(String key,String value);
	
	
	/**
	 * remove returns the accessor for chaining, while removeValue performs the same kind of
	 * removal with no return value.
	 */
	public  XmlAccessor remove(String key);
	
	
	public  void removeValue(String key);
	
	
	void removeAll();
	
	void  end();
	
	Map<String, ?> getAll();
}
