package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.apis.Images;
import com.lanvebex.issues.utils.Responses;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

/**
 * The Class SERImages.
 */
public class SERImages {
	
	/** The logger. */
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	
	/** The builder factory. */
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

	/**
	 * Retrieve.
	 *
	 * @param context the context
	 * @param physicalId the physical id
	 * @return the json object
	 */
	public JsonObject retrieveFromPath(Context context, String physicalId) {
		try {
			
			Images images = new Images();
			
			// A read-only transaction suffices here because nothing is written.
			ContextUtil.startTransaction(context, false);

			Map primaryImage = images.getPrimaryImage(context, physicalId);
			
			JsonObjectBuilder JSON = _builderFactory.createObjectBuilder();
			
			// The primary image map must hold string values for "holder", "fileName" and "url".
			JSON.add("holder", ((String) primaryImage.get("holder")).toString());
			JSON.add("fileName", ((String) primaryImage.get("fileName")).toString());
			JSON.add("url", ((String) primaryImage.get("url")).toString());
			JSON.add("physicalId", physicalId);
			JSON.add("lock", images.getLockStatus(context, physicalId));
			
			ContextUtil.commitTransaction(context);
			
			return Responses.ok(JSON);
			
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			ContextUtil.abortTransaction(context);	
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, ex.getMessage(), "");
		}
	}
	
	/**
	 * Update.
	 *
	 * @param context the context
	 * @param physicalId the physical id
	 * @param baseServerAddress the client-side base URL of the server
	 * @param body the body
	 * @return the json object
	 */
	public JsonObject updateFromPath(Context context, String physicalId, String baseServerAddress, JsonObject body) {
		try {
			
			ContextUtil.startTransaction(context, true);
			
			String document = body.getString("document"); 
			// The body must contain a string "document" and a boolean "lock". A missing key throws
			// and ends in the error response.
			boolean lock = body.getBoolean("lock"); 
					
			JsonObjectBuilder JSON = _builderFactory.createObjectBuilder();
			
			Images images = new Images();
			
			// A locked gallery with lock false keeps its current primary image. The document is
			// ignored and lock is reported as true.
			if (images.getLockStatus(context, physicalId) && !lock) {
				
				// Locked and set not to lock
				_logger.log(Level.FINE, "The image gallery is locked and we do not want to unlock");
				
				Map primaryImage = images.getPrimaryImage(context, physicalId);
				
				JSON.add("holder", ((String) primaryImage.get("holder")).toString());
				JSON.add("fileName", ((String) primaryImage.get("fileName")).toString());
				JSON.add("url", ((String) primaryImage.get("url")).toString());	
				JSON.add("lock", true);
								
			} else {
				
				_logger.log(Level.FINE, "The image gallery is not locked, we can set the primary image");
				
				// unlock the image gallery and unset the primary image
			    images.unlock(context, physicalId);
			    images.unsetPrimaryImage(context, physicalId);
		
				// set the primary image
				images.setPrimaryImage(context, baseServerAddress, physicalId, document);
				
				if (lock) {
					_logger.log(Level.FINE, "Locking the image gallery");
					images.lock(context, physicalId);
				}
				
				Map primaryImage = images.getPrimaryImage(context, physicalId);
				
				JSON.add("holder", ((String) primaryImage.get("holder")).toString());
				JSON.add("fileName", ((String) primaryImage.get("fileName")).toString());
				JSON.add("url", ((String) primaryImage.get("url")).toString());
				JSON.add("lock", lock);
				
			}
			
			ContextUtil.commitTransaction(context);
			
			return Responses.ok(JSON);
			
		} catch (Exception ex) {
			// Fail to edit or create the primary image
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			// Any failure rolls back the unlock, unset and set together.
			ContextUtil.abortTransaction(context);	
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, ex.getMessage(), "");
		}
	}
	
	/**
	 * Delete.
	 *
	 * @param context the context
	 * @param physicalId the physical id
	 * @return the json object
	 */
	public JsonObject deleteFromPath(Context context, String physicalId) {
		try {
			
			ContextUtil.startTransaction(context, true);

			Images images = new Images();
			
			// The gallery is unlocked before the primary image is unset. The response carries only
			// the physical id.
			images.unlock(context, physicalId);
			images.unsetPrimaryImage(context, physicalId);
			
			ContextUtil.commitTransaction(context);
			
			return Responses.ok(_builderFactory.createObjectBuilder().add("physicalId", physicalId));
			
		} catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			ContextUtil.abortTransaction(context);	
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, ex.getMessage(), "");
		}
	}
}
