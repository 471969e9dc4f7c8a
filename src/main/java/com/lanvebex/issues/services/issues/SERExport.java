/*
 * Produces a PowerPoint export of issues as a stream that a caller can read while the file is
 * still being written. batch collects issue ids from the GET urls of a batch request and passes
 * them to exportPPTXFromPath. That method loads the issues with their primary images and builds an
 * ExportPPTX on a separate frame context. It then runs the export on a background thread that
 * writes into a pipe and returns the pipe's reading end.
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.export.ExportPPTX;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

public class SERExport {
	
	/** The logger. */
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	
	/** The builder factory. */
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);
	
	public InputStream exportPPTXFromPath(Context context, 
							      		  Locale locale,
							      		  String selectAttributes,
							      		  String inputPPT,
						      		  	  JsonArray requestedIssues) throws Exception {

		// Get the primary image for each issue
		JsonArray issuesWithPrimaryImage = new SERIssues().getIssuesWithPrimaryImage(context, requestedIssues);		
		
	    _logger.info("Instanciating the export class with: " + selectAttributes + " and " + inputPPT);
		
		Context session = null;
		try {
			// If getting the frame context fails, the error is only logged and the report is built
			// with a null session.
			session = context.getFrameContext("exportPPT");
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		final ExportPPTX report = new ExportPPTX(session, selectAttributes, inputPPT);
	    
	    // The pipe has a small fixed buffer, so the writer thread blocks while it is full; the
	    // caller must keep reading the stream or the export thread stays waiting.
	    final PipedInputStream stream = new PipedInputStream();
	    final PipedOutputStream out = new PipedOutputStream(stream);
	    
	    // the report is written in a separate thread so that the caller can read it as it is produced
	    new Thread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	                // An export failure is only logged; the reader then sees end-of-stream after
	                // whatever had been written, with no error signal.
	                report.export(out, issuesWithPrimaryImage);
	            } catch (Exception ex) {
	            	_logger.log(Level.SEVERE, ex.getMessage(), ex);
	            } finally {
	                if (out != null) {
	                    try {
							// Closing in finally is what lets the reader reach end-of-stream
							// instead of waiting on a writer that has already finished.
							out.close();
						} catch (IOException e) {
							_logger.log(Level.WARNING, e.getMessage(), e);
						}
	                }
	            }
	        }
	    }).start();
	    
	    return stream;
		
	}	
	
	/**
	 * Batch.
	 *
	 * @param context the context
	 * @param locale the locale
	 * @param selectAttributes the selected attributes
	 * @param inputPPT the input PPT
	 * @param batchRequest the batch request
	 * @return the input stream
	 * @throws Exception 
	 */
	public InputStream batch(Context context, 
				      		 Locale locale,
				      		 String selectAttributes,
				      		 String inputPPT,
			      		  	 JsonObject batchRequest) throws Exception { 

		JsonArray batchRequestArray = batchRequest.getJsonArray("requests");
		
		JsonArrayBuilder requestedIssues = _builderFactory.createArrayBuilder();
		
		for (int i = 0; i < batchRequestArray.size(); i++) {
			
			JsonObject object = batchRequestArray.getJsonObject(i);
			String method = object.getString("method");
			String url = object.getString("url");
			
			switch (method) {
				case "GET":
				
				// Every 32-character run in a GET url is added, not only the last one, so a url
				// holding two ids requests both; other methods add nothing.
				Matcher matcher =  Pattern.compile("\\w{32}", Pattern.MULTILINE).matcher(url);
				
				while (matcher.find()) {
					requestedIssues.add(matcher.group(0));
				}
	
			  break;
				default:
				break;
			}
		}
		
		return exportPPTXFromPath(context, locale, selectAttributes, inputPPT, requestedIssues.build());
	}	
	
}
