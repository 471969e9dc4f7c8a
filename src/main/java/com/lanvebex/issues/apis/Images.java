/*
 * Manages the image holder attached to an issue object: it reads the primary image's name and URL,
 * makes a file from another object the primary image, clears all images, and locks or unlocks the
 * holder. setPrimaryImage downloads the source's generic file through its file URL to a temporary
 * file. attachImage then checks that file into the holder, creating and connecting a holder when
 * none exists, and setPrimaryImageInternal records the name. Writes to the holder run inside a
 * try-with-resources on the object from Utilities.rise, and their failures are logged and rethrown
 * wrapped. Reads that find no image object return empty values or false.
 */
package com.lanvebex.issues.apis;

import com.lanvebex.issues.utils.God;
import com.lanvebex.issues.utils.Utilities;
import com.matrixone.apps.common.util.ImageManagerImageInfo;
import com.matrixone.apps.common.util.ImageManagerUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.Image;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.fcs.mcs.FileURL;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Gets and sets Images for an Issue object
 */
public class Images {
  private final Logger _logger = Logger.getLogger("com.lanvebex.issues.apis");

  /**
   * Returns holder, fileName and url, all as empty strings when there is no image object or when
   * the Primary Image value exactly matches none of the viewer's image names; a repeated name
   * keeps its last entry.
   */
  public Map<String, String> getPrimaryImage(Context context, String object_id) throws Exception {
    DomainObject obj = DomainObject.newInstance(context, object_id);
    Image img = obj.getImageObject(context);
    HashMap<String,String> attr = new HashMap<String,String>();
    attr.put("holder", "");
    attr.put("fileName", "");
    attr.put("url", "");
    if (img == null) return attr;
    
    HashMap<String,String> config = new HashMap<String,String>();
    config.put("MCSURL", "");
    List<?> imgData = ImageManagerUtil.getImageViewerData(context, img, config, ImageManagerUtil.defaultThumbnailUrl(context));

    HashMap<String,HashMap<String,String>> data = new HashMap<String,HashMap<String,String>>();
    for (int i = 0; i < imgData.size(); i++) {
       ImageManagerImageInfo info = (ImageManagerImageInfo) imgData.get(i);
       HashMap<String,String> d = new HashMap<String,String>();
       d.put("fileName", info.getImageName());
       d.put("url", info.getImageURL());
       data.put(info.getImageName(), d);
    }
    String primaryImageName = img.getAttributeValue(context, "Primary Image");
    if (data.get(primaryImageName) == null) return attr;
    attr.put("holder", img.getId(context));
    attr.put("fileName", data.get(primaryImageName).get("fileName"));
    attr.put("url", data.get(primaryImageName).get("url"));
    return attr;
  }

  public String setPrimaryImage(Context context, String vault_name, String object_id, String image_id) throws Exception {

      StringList imageBusSelects = new StringList();
      imageBusSelects.add("format[generic].file.name");
      DomainObject imageObj = DomainObject.newInstance(context, image_id);
      Map<?,?> imageInfo = imageObj.getInfo(context, imageBusSelects);
      StringList originalFormatFiles = null;

      // A single file name comes back as a String and several come back as a StringList; the last
      // listed name is used, and an empty list gives an empty name.
      if (imageInfo.get("format[generic].file.name") instanceof String) {
             originalFormatFiles = Utilities.getMultiValueList((String) (imageInfo.get("format[generic].file.name")));
      } else{
             originalFormatFiles = (StringList) imageInfo.get("format[generic].file.name");
      }

      String originalFormatFile = "";
      if(originalFormatFiles.size() > 0) {
             originalFormatFile = (String)originalFormatFiles.get(originalFormatFiles.size()-1);
      }

      List<BusinessObjectProxy> busProxies = new ArrayList<BusinessObjectProxy>();
      busProxies.add(new BusinessObjectProxy(image_id,"generic",originalFormatFile,false,false));
      String[] urls = FileURL.getFileURLs(context, vault_name, busProxies);
      String url = "";
      // With no URL the string stays empty, the URL constructor throws MalformedURLException, and
      // nothing is attached.
      if(urls.length > 0) {
          url = urls[urls.length - 1];
      }

      String tempdir = System.getProperty("java.io.tmpdir");
      // The temporary name is always the image id plus ".png", whatever the source format, and it
      // replaces any file of that name in the temp directory; this name, not the source name,
      // becomes the Primary Image value.
      String fileName = image_id + ".png";
      try (InputStream in = new URL(url).openStream()) {
        Files.copy(in, Paths.get(tempdir + File.separator + fileName), StandardCopyOption.REPLACE_EXISTING);
      }
      File file = new File(tempdir + File.separator + fileName);
      // The temporary file is deleted whether or not the check-in succeeds, and only after
      // attachImage has read its length.
      try {
        this.attachImage(context, vault_name, object_id, file, fileName);
      } finally {
        file.delete();
      }
      // Returns the source object's generic file name, not the name stored on the holder.
      return originalFormatFile;
  }
  
  public void unsetPrimaryImage(Context context, String object_id) throws Exception {
    DomainObject obj = DomainObject.newInstance(context, object_id);
    Image img = obj.getImageObject(context);
    if(img != null) {
      // Every image the viewer lists is deleted, not only the primary one, and then the Primary
      // Image value is cleared.
      Map<String, Object> imageNames = this.getPrimaryImageName(context, object_id);
      @SuppressWarnings("unchecked")
      List<Map<String, String>> images = (List<Map<String, String>>) imageNames.get("images");
      if(images.size() > 0) {
        String[] imageFileNames = new String[images.size()];
        for(int i = 0; i < images.size(); ++i) {
          imageFileNames[i] = images.get(i).get("fileName");
        }
        this.deleteImages(context, object_id, imageFileNames);
      }
      this.unsetPrimaryImageInternal(context, object_id);
    }
  }
  
  public boolean getLockStatus(Context context, String object_id) throws MatrixException {
    DomainObject obj = DomainObject.newInstance(context, object_id);
    Image img = obj.getImageObject(context);
    if(img == null)
      return false;
    return img.isLocked(context);
  }
  
  /**
   * Returns false when there is no image object; otherwise it returns isLocked read after the
   * block closes, so true means the lock is in place.
   */
  public boolean lock(Context context, String object_id) throws Exception {
    DomainObject obj = DomainObject.newInstance(context, object_id);
    Image img = obj.getImageObject(context);
    if(img == null)
      return false;
    try(God oGOD = Utilities.rise(context)) {
      img.lock(context);
    } catch (Exception e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new Exception(e);
    }
    return img.isLocked(context);
  }
  
  /**
   * Returns isLocked read after unlocking, so false means the holder is no longer locked.
   */
  public boolean unlock(Context context, String object_id) throws Exception {
    DomainObject obj = DomainObject.newInstance(context, object_id);
    Image img = obj.getImageObject(context);
    if(img == null)
      return false;
    try(God oGOD = Utilities.rise(context)) {
      img.unlock(context);
    }  catch (Exception e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new Exception(e);
    }
    return img.isLocked(context);
  }

  /**
   * Reads the id on the from side of the Image Holder relationship that points at the object;
   * callers treat null as meaning there is no holder.
   */
  private String getImageHolderId(Context context, String objectId) throws Exception {
    DomainObject obj = new DomainObject(objectId);
    return (String)obj.getInfo(context, "to[" +PropertyUtil.getSchemaProperty(context, "relationship_ImageHolder")+"].from.id");
  }
  
  private Map<String, Object> getPrimaryImageName(Context context, String object_id) throws Exception {
    HashMap<String, Object> attr = new HashMap<String, Object>();
    DomainObject obj = DomainObject.newInstance(context, object_id);
    Image img = obj.getImageObject(context);
    if(img == null) {
      attr.put("holder", "");
      attr.put("primaryImage", "");
      attr.put("images", new ArrayList<Map<String, String>>());
      return attr;
    }
    
    HashMap<String,String> config = new HashMap<String,String>();
    config.put("MCSURL", "");
    List<?> imgData = ImageManagerUtil.getImageViewerData(context, img, config, ImageManagerUtil.defaultThumbnailUrl(context));

    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    for (int i = 0; i < imgData.size(); i++) {
       ImageManagerImageInfo info = (ImageManagerImageInfo) imgData.get(i);
       Map<String,String> d = new HashMap<String,String>();
       d.put("fileName", info.getImageName());
       d.put("url", info.getImageURL());
       data.add(d);
    }
    
    attr.put("holder", img.getId(context));
    attr.put("primaryImage", img.getAttributeValue(context, "Primary Image"));
    attr.put("images", data);
    
    return attr;
  }
  
  private Map<String, Object> attachImage(Context context, String a_vaultName, String object_id, File a_file, String a_primaryImageFileName) throws Exception {
    DomainObject mainobj = new DomainObject(object_id);
    DomainObject obj = null;
    String id = null;
    id = getImageHolderId(context, object_id);
    // When there is no holder yet, one is created and connected to the object, and its id is read
    // back for the URLs built below.
    if (id == null) {
      String holderType = PropertyUtil.getSchemaProperty(context, "type_ImageHolder");
      String imageHolderRelationship = PropertyUtil.getSchemaProperty(context, "relationship_ImageHolder");
      obj = DomainObject.newInstance(context, holderType);    
      obj.createAndConnect(context, holderType, imageHolderRelationship, mainobj, false);
      id = obj.getInfo(context, "id");
    } else {
      obj = new DomainObject(id);    
    }

    String fileName = a_file.getName();
    try(God oGOD = Utilities.rise(context)) {
      // The same file is checked in twice, once as "mxLarge Image" and once as "generic", from the
      // directory that holds it.
      obj.checkinFile(context, true, true, "", "mxLarge Image", fileName, a_file.getParent());
      obj.checkinFile(context, true, true, "", "generic", fileName, a_file.getParent());
    } catch (Exception e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new Exception(e);
    }
    // Runs after the check-in, so the holder that setPrimaryImageInternal looks up already exists.
    this.setPrimaryImageInternal(context, object_id, a_primaryImageFileName);

    Map<String, Object> attrMap = new HashMap<String, Object>();
    attrMap.put("mxLarge", getImageURL(context, id, "mxLarge Image", fileName, a_vaultName));
    attrMap.put("generic", getImageURL(context, id, "generic", fileName, a_vaultName));
    // Size is the local file's length in bytes, read before the caller deletes the file.
    attrMap.put("size", a_file.length());
    return attrMap;
  }
  
  private boolean deleteImages(Context context, String object_id, String[] imageFileNames) throws Exception {
    DomainObject obj = DomainObject.newInstance(context, object_id);
    Image img = obj.getImageObject(context);
    if(img == null)
      return false;
    
    try  {
      try(God oGOD = Utilities.rise(context)) {
        img.deleteImages(context, imageFileNames);
      }
      return true;
    } catch (Exception e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new Exception(e);
    }
  }
  
  private boolean setPrimaryImageInternal(Context context, String object_id, String primaryImage) throws Exception  {
    if(getImageHolderId(context, object_id) == null)
      return false;
    DomainObject obj = DomainObject.newInstance(context, object_id);
    Image img = obj.getImageObject(context);
    String primaryImageAttribute = PropertyUtil.getSchemaProperty(context, "attribute_PrimaryImage");
    // Returns false without writing when there is no holder or the name is null or empty; it
    // returns true after the value is set.
    if(null == primaryImage || primaryImage.equals("")) {
      return false;
    }
    try {
      try(God oGOD = Utilities.rise(context)) {
        img.setAttributeValue(context, primaryImageAttribute, primaryImage);
      }
      return true;
    } catch (Exception e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new Exception(e);
    }
  }
  
  private void unsetPrimaryImageInternal(Context context, String object_id) throws Exception  {
    if(getImageHolderId(context, object_id) == null)
      return;
    DomainObject obj = DomainObject.newInstance(context, object_id);
    Image img = obj.getImageObject(context);
    String primaryImageAttribute = PropertyUtil.getSchemaProperty(context, "attribute_PrimaryImage");
    try {
      try(God oGOD = Utilities.rise(context)) {
        // Clears the value by setting null; unlike setPrimaryImageInternal it reports nothing
        // back, and it returns without writing when no holder exists.
        img.setAttributeValue(context, primaryImageAttribute, null);
      }
    } catch (Exception e) {
      _logger.log(Level.SEVERE, e.getMessage(), e);
      throw new Exception(e);
    }
  }
    
  private String getImageURL(Context context, String object_id, String format, String imageName, String a_vaultName) throws Exception {
    List<BusinessObjectProxy> busProxies = new ArrayList<BusinessObjectProxy>();
    busProxies.add(new BusinessObjectProxy(object_id, format, imageName, false, false));
    String[] urls = FileURL.getFileURLs(context, a_vaultName, busProxies);
    // Only the first URL is returned; an empty array makes this throw
    // ArrayIndexOutOfBoundsException.
    return urls[0];
  }
}
