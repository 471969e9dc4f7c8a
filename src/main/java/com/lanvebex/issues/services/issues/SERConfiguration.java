package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.configuration.Approvals;
import com.lanvebex.issues.utils.Responses;

import jakarta.json.JsonObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class SERConfiguration {
	
	/** The logger. */
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	
	/**
	 * Gets the configuration.
	 *
	 * @param context the context
	 * @return the configuration
	 */
	public JsonObject getConfiguration(Context context) {		
		try {
			// Errors are returned as a JSON error object with code "500" rather than thrown.
			return Responses.ok(Approvals.getConfiguration(context));
		}catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, ex.getMessage(), "");
		}
	}
	
	/**
	 * Sets the configuration.
	 *
	 * @param context the context
	 * @param body the new configuration
	 * @return the configuration
	 */
	public JsonObject setConfiguration(Context context, JsonObject body) {
		try {
			Approvals.setConfiguration(context, body);
			// The configuration is read back after writing, so the response shows what was stored.
			return Responses.ok(Approvals.getConfiguration(context));
		}catch (Exception ex) {
			_logger.log(Level.SEVERE, ex.getMessage(), ex);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, ex.getMessage(), "");
		}
	}
	
	
	
}
