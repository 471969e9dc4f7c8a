/*
 * Finds the custom interfaces that a server-side JPO reports for each issue type, reads the
 * attributes those interfaces carry, and caches both in static maps shared by every instance and
 * thread. The first constructor since start-up or since reset loads the requested types under the
 * class lock. getCustomAttributes loads again only while the type cache is empty, then merges the
 * rows of each type's packages. Attribute rows come from an MQL print of the interface, which
 * setAttributes parses line by line, with labels taken from the resource bundle. reset swaps in
 * empty maps so that the next constructor loads afresh.
 */
package com.lanvebex.issues.apis;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.StringList;

/**
 * Gets custom attributes coded on issue types
 * Uses global static maps of custom interfaces and their attributes to reduce MQL calls since this info is static
 */
public class Custom{
  private final Logger _logger = Logger.getLogger("com.lanvebex.issues.apis");
  /**
   * Set before loading begins, so only the first constructor since start-up or since reset loads
   * anything, whether or not that load succeeds; later constructors return at once and their
   * issueTypes are ignored.
   */
  private static boolean hasBeenInitialized = false;
  
  /**
   * Maps a type name to the package list its JPO result gave, deprecated packages included; a type
   * is stored only after all its other packages have loaded, so its presence marks it as done.
   */
  private static Map<String, StringList> _issueTypeToCustomPackages = new HashMap<String, StringList>();
  /**
   * Maps a package name to its attribute rows, keyed by path (owner.name, or the bare name when no
   * owner line appears); each row maps property names such as type, range or mandatory to text.
   */
  private static Map<String, Map<String, Map<String, String>>> _issuePackageToCustomAttributes = new HashMap<String, Map<String, Map<String, String>>>();
  
  public Custom(Context context) {
    this(context, new String[]{});
  }
  
  public Custom(Context context, String[] issueTypes) {
    // Locks on the same monitor as getCustomAttributes and the static synchronized reset, so a
    // load never overlaps a read or a reset.
    synchronized (Custom.class) {
      if (hasBeenInitialized) return;
      hasBeenInitialized = true;
      this.retrieveCustomTypesAndAttributes(context, issueTypes);
    }
  }

  /**
   * "Issue" is always queried first. Duplicate and already cached types are skipped, and null
   * counts as no extra types. Any exception is logged and stops the loop, so only the types
   * finished before it stay cached. The constructor and getCustomAttributes call it holding the
   * class lock that guards the static maps.
   */
  public void retrieveCustomTypesAndAttributes(Context context, String[] issueTypes) {
    try {
      String deprecatedMarker = "IPML.Deprecated";
      StringList issueTypesList = new StringList();
      issueTypesList.add("Issue");
      if(null != issueTypes) {
        for (String issueType : issueTypes) {
         if(!issueTypesList.contains(issueType)) issueTypesList.add(issueType);
        }
      }

      for(String type : issueTypesList) {
        if(!_issueTypeToCustomPackages.containsKey(type)) {
          // A trimmed result of "0|PkgA|PkgB" yields PkgA and PkgB; "0" or any text not starting
          // with "0|" leaves the list empty, and the type is still cached with that empty list.
          String customInterfaces = ((String)JPO.invoke(context, "emxKweTypesBL", new String[] {  }, "getCustomerInterfacesForType", new String[] { type }, String.class)).trim();
          if (customInterfaces.equals("0")) customInterfaces = "";
          StringList customInterfacesList = new StringList();
          if(customInterfaces.startsWith("0|")) customInterfacesList = FrameworkUtil.splitString(customInterfaces.substring(2), "|");
          for(String packageName : customInterfacesList) {
           // Deprecated packages get no rows, so getCustomAttributes finds no entry for them and
           // skips them.
           if(packageName.contains(deprecatedMarker)) continue;
           if(!_issuePackageToCustomAttributes.containsKey(packageName)) {
             this.setCustomAttributes(context, packageName);
            }
          }
          _issueTypeToCustomPackages.put(type, customInterfacesList);
        }
      }
    } catch (Exception e) {
      _logger.log(Level.INFO, e.getMessage(), e);
    }
  }

  public Map<String, Map<String, String>> getCustomAttributes(Context context, String[] issueTypes) {
    synchronized (Custom.class) {
      if(null == issueTypes || issueTypes.length == 0) issueTypes = new String[] {"Issue"};
      // A load happens here only while no type is cached; once any type is, a type not yet cached
      // has no list and adds nothing to the result.
      if(_issueTypeToCustomPackages.isEmpty()) this.retrieveCustomTypesAndAttributes(context, issueTypes);
      Map<String, Map<String, String>> allAttributes = new HashMap<String, Map<String, String>>();
      for(String type : issueTypes) {
        StringList packagesList = _issueTypeToCustomPackages.get(type);
        if(null != packagesList) {
          for(String pkg : packagesList) {
            Map<String, Map<String, String>> customAttributesMap = _issuePackageToCustomAttributes.get(pkg);
            if(null != customAttributesMap) {
              // Rows are put by reference, not copied, so a caller that changes a row changes the
              // cache; a later package's row replaces an earlier one with the same path.
              customAttributesMap.forEach((path, row) -> allAttributes.put(path, row));
            }
          }
        }
      }
      return allAttributes;
    }
  }
  
  public Map<String, Map<String, String>> getCustomAttributes(Context context) {
    return this.getCustomAttributes(context, null);
  }
  
  /**
   * A failed query leaves the package out of the map and is thrown on, so the type that lists it
   * is not stored either and both are queried again on a later call.
   */
  private void setCustomAttributes(Context context, String package_name) throws Exception {
    try {
        String[] mqlResult = getCustomAttributesFromMQL(context, package_name);
        _issuePackageToCustomAttributes.put(package_name, setAttributes(context, mqlResult, package_name));

    } catch (Exception e) {
        e.printStackTrace();
        throw e;
    }
    
  }

  private Map<String, Map<String, String>> setAttributes(Context context, String[] data, String package_name ) {
    String key;
    String attr;
    Map<String, Map<String, String>> attrMap = new HashMap<String, Map<String, String>>();
    try {
      int dataSize = data.length;
      for (int i = 0; i < dataSize; i++) {
        String stri = data[i];
        
        // Each line is a selectable followed by "= value", and the value starts two characters
        // after the last '=', so "attribute[Cost].name = Cost" gives Cost.
        if (stri.contains("].name =")) {
          String name = stri.substring(stri.lastIndexOf('=') + 2);
          // attr becomes the path (owner.name) once the owner line is found
          attr = name;
          key = "attribute[" + name + "].";
          Map<String, String> row = new HashMap<String, String>();
          row.put("name", name);
          row.put("title", getNLSValue(context, name, package_name));
          row.put("attribute", "attribute[" + name + "]");

          // Scans every line again for this attribute's key, so the order of the property lines
          // does not matter and the work grows with the square of the line count.
          for (int j = 0; j < dataSize; j++) {
            String strj = data[j];
            
            if (strj.contains(key + "type")) {
              row.put("type", strj.substring(strj.lastIndexOf('=') + 2));
            }
            if (strj.contains(key + "resetonclone")) {
              row.put("resetonclone", strj.substring(strj.lastIndexOf('=') + 2));
            }
            if (strj.contains(key + "property[Mandatory]")) {
              row.put("mandatory", strj.substring(strj.lastIndexOf('=') + 2));
            }
            if (strj.contains(key + "property[IPML.CustoUserAccess]")) {
              row.put("uiaccess", strj.substring(strj.lastIndexOf('=') + 2));
            }
            if (strj.contains(key + "default")) {
              String val = strj.substring(strj.lastIndexOf('=') + 2);
              row.put("defaults", val);
              if(null != row.get("range")) {
                row.put("NLSDefaults", getNLSRangeValue(context, name, val));
              }
            }
            // MQL prints one range line per value, so values gather into a comma list and their
            // labels into a "%@separator%" list; ranges Low then High give "Low,High".
            if (strj.contains(key + "range")) {
              String val = strj.substring(strj.lastIndexOf('=') + 2);
              String nlsVal = getNLSRangeValue(context, name, val);
        if(null != row.get("range")) {
          val = row.get("range") + "," + val;  
        }
        if(null != row.get("NLSRange")) {
          nlsVal = row.get("NLSRange") + "%@separator%" + nlsVal;
        }
              row.put("range", val);
              row.put("NLSRange", nlsVal);
              // Covers a default line read before any range line: its label was not looked up
              // then, so it is filled in at the first range line.
              if(null == row.get("NLSDefaults") && null != row.get("defaults")) {
                row.put("NLSDefaults", getNLSRangeValue(context, name, row.get("defaults")));
              }
            }
            if (strj.contains(key + "owner")) {
              String owner = strj.substring(strj.lastIndexOf('=') + 2);
              if(owner.length() > 0) {
                // Owner PkgA and name Cost give the path "PkgA.Cost", and that path becomes this
                // row's key in attrMap when the scan ends.
                attr = owner + "." + attr;
                row.put("owner", owner);
              }
              row.put("path", attr);
            }
            if (strj.contains(key + "valuetype")) {
        String valueType = strj.substring(strj.lastIndexOf('=') + 2);
              if(valueType.length() > 0) {
                row.put("valuetype", valueType);
              }
        }
          if (strj.contains(key + "multiline")) {
        String multiline = strj.substring(strj.lastIndexOf('=') + 2);
              if(multiline.length() > 0) {
                row.put("multiline", multiline.toLowerCase());
              }
        }
          }
          attrMap.put(attr, row);
          
        }
      }
    } catch (Exception e) {
      // An exception, such as one from a line ending in '=' with nothing after it, is printed, and
      // the rows built so far are returned.
      e.printStackTrace();
    }
    return attrMap;
  }

  public String[] getCustomAttributesFromMQL(Context context, String package_name) throws Exception {
    // $1 is the interface name and $2 to $11 are the ten attribute selects; the output is split
    // into lines for setAttributes.
    String[] mqlResult = MqlUtil.mqlCommand(
        context,
        "print interface $1 select $2 $3 $4 $5 $6 $7 $8 $9 $10 $11",
        new String[] {
          package_name, "attribute.name", "attribute.type",
          "attribute.owner", "attribute.property[Mandatory].value",
          "attribute.default", "attribute.range", "attribute.resetonclone",
          "attribute.valuetype", "attribute.property[IPML.CustoUserAccess].value", "attribute.multiline"
        }).split("\n");
    
    return mqlResult;
  }


  /**
   * Tries the attribute's own key, then "package.name" (Cost, then PkgA.Cost). A result that is
   * null, empty, thrown or starts with "emxFramework" falls back to the raw name.
   */
  public String getNLSValue(Context context, String configAttrName, String package_name) {
    String attr = null;
    try {
      attr = EnoviaResourceBundle.getAttributeI18NString(context, configAttrName, context.getLocale().getLanguage());
      if (attr.startsWith("emxFramework")) {
        if(package_name == null || package_name.isEmpty()) {
          attr = configAttrName;
        }
        else {
          attr = EnoviaResourceBundle.getAttributeI18NString(context, package_name + "." + configAttrName, context.getLocale().getLanguage());
        }
      }
      if (attr.startsWith("emxFramework")) {
        attr = configAttrName;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (attr == null || attr.equals("")) {
      attr = configAttrName;
    }
    return attr;
  }

  /**
   * Looks up one range value; a failed, empty or "emxFramework" result returns the value
   * unchanged.
   */
  public String getNLSRangeValue(Context context, String attr, String configAttrRangeValue) {
    String attrRange = null;
    StringList textRange = null;
    StringList range = new StringList();
    range.add(configAttrRangeValue);
    try {
      textRange = EnoviaResourceBundle.getAttrRangeI18NStringList(context, attr, range, context.getLocale().getLanguage());
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (textRange == null || textRange.size() == 0) {
      attrRange = configAttrRangeValue;
    } else {
      attrRange = textRange.firstElement();
      if (attrRange.startsWith("emxFramework"))
        attrRange = configAttrRangeValue;
    }
    return attrRange;
  }
  
  /**
   * Does nothing unless a load has begun; otherwise it swaps in empty maps under the class lock,
   * and the next constructor loads again.
   */
  public static synchronized void reset() {
    if(hasBeenInitialized) {
      hasBeenInitialized = false;
      _issuePackageToCustomAttributes = new HashMap<String, Map<String, Map<String, String>>>();
      _issueTypeToCustomPackages = new HashMap<String, StringList>();
    }
  }
}
