package com.lanvebex.issues.apis;

import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

/**
 * Caches the immediate and the inherited attribute names of each type, read through MQL. The
 * caches are static maps shared by every instance, read and written under the class lock.
 */
public class SpecializationType {
	private static Map<String,ArrayList<String>> _specializedTypeMap = new HashMap<String,ArrayList<String>>();
	private static Map<String,ArrayList<String>> _specializedTypeMapAll = new HashMap<String,ArrayList<String>>();
	
	public ArrayList<String> setSpecializationType(Context ctx, String asTypeName)
	{		
		ArrayList<String> attrSetAggregated =  new ArrayList<String>();
		
		// A null or empty name gets a fresh empty list that is never cached.
		if (asTypeName==null ||asTypeName.isEmpty())
			return attrSetAggregated;
	
		synchronized (SpecializationType.class) {
			// A cache hit returns the stored list itself, so a caller that edits it also changes the
			// cache. Both caches must hold the type, so a type whose second query failed is queried
			// again.
			if (_specializedTypeMap.containsKey(asTypeName) && _specializedTypeMapAll.containsKey(asTypeName))
				return _specializedTypeMap.get(asTypeName);
		
			try
			{
				String strAttributeNames[] = getSubTypeAttributesFromMQL(ctx, asTypeName);
			
				for(String att: strAttributeNames)
				{
					attrSetAggregated.add(att);
				}
				// The immediate list is cached before the second query runs. If that query fails, the
				// exception is printed and swallowed, and only the first cache holds the type until
				// the next call.
				_specializedTypeMap.put(asTypeName, attrSetAggregated);
			
				ArrayList<String> attrSetAggregatedAll =  new ArrayList<String>();
				String strSubTypeAttrAll[] = getAllSubTypeAttributesFromMQL( ctx, asTypeName);
					
				for(String att: strSubTypeAttrAll)
				{
					attrSetAggregatedAll.add(att);
				}
			
				_specializedTypeMapAll.put(asTypeName, attrSetAggregatedAll);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return attrSetAggregated;
		}
	}
	
	public ArrayList<String> getSubTypeAttributesNames(String type)
	{
		synchronized (SpecializationType.class) {
			if (_specializedTypeMap.containsKey(type))
				return _specializedTypeMap.get(type);
		}
		return new ArrayList<String>();
	}
	public ArrayList<String> getSubTypeAllAttributesNames(String type)
	{
		synchronized (SpecializationType.class) {
			if (_specializedTypeMapAll.containsKey(type))
				return _specializedTypeMapAll.get(type);
		}
		return new ArrayList<String>();
	}
	
	
	
	private String[] getSubTypeAttributesFromMQL(Context ctx, String type) throws Exception
	{
		String strSubTypeMQLImmediateAttr =  MqlUtil.mqlCommand(ctx, "print type $1 select $2 dump $3",
															    type,
																"immediateattribute.name",
																"|");
		// The "|" dump separator is escaped as a character class because split takes a regex.
		// Empty output means no attributes, not one empty name.
		return strSubTypeMQLImmediateAttr.isEmpty() ? new String[0] : strSubTypeMQLImmediateAttr.split("[|]");
	}
	private String[] getAllSubTypeAttributesFromMQL(Context ctx,String type) throws Exception
	{
		String strSubTypeMQLAttr =  MqlUtil.mqlCommand(ctx, "print type $1 select $2 dump $3",
									type,
									"attribute.name",
									"|");
		return strSubTypeMQLAttr.isEmpty() ? new String[0] : strSubTypeMQLAttr.split("[|]");
	}

	/**
	 * Both caches are replaced here.
	 */
	public static synchronized void reset() {
		_specializedTypeMap = new HashMap<String,ArrayList<String>>();
		_specializedTypeMapAll = new HashMap<String,ArrayList<String>>();
	}




}
