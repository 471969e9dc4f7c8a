/*
 * Builds a slide deck from a JSON array of issues. It opens a template presentation, clones its
 * first slide once for each extra issue, and fills each slide's placeholders from the matching
 * issue object. Top-level shapes are handled by type: text shapes (also inside groups), table
 * cells and picture frames. Placeholder keys containing NLS become localized labels instead of
 * issue data. After filling, every footer gets the current date, the deck is written to the
 * caller's stream, and the database context is shut down on success or failure, so an instance
 * serves one export call.
 */
package com.lanvebex.issues.export;

import com.aspose.slides.AutoShape;
import com.aspose.slides.Collections.Generic.IGenericEnumerator;
import com.aspose.slides.GroupShape;
import com.aspose.slides.IPPImage;
import com.aspose.slides.IPictureFrame;
import com.aspose.slides.IShape;
import com.aspose.slides.ISlide;
import com.aspose.slides.Presentation;
import com.aspose.slides.Table;
import com.lanvebex.issues.utils.AsposeLicense;
import com.lanvebex.issues.utils.Utilities;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.framework.ui.UIUtil;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class ExportPPTX {

	/**
	 * Session used for localized strings and date formatting; export shuts it down when it
	 * finishes.
	 */
	private Context		context		= null;
	private final Logger 		_logger		= Logger.getLogger("com.lanvebex.issues.export");
	/**
	 * Index of the template slide that is cloned and then filled for the first issue.
	 */
	private final int 			FIRST_SLIDE = 0;
	private final String 		N_A			= "N/A";
	/**
	 * Marker that selects a localized label: it is replaced by "issue.export.pptx" to form the
	 * resource key, so "<NLS.title>" looks up "issue.export.pptx.title".
	 */
	private final String 		NLS			= "NLS";

	private String 	pathLicence		= "";
	/**
	 * Base directory; the template is read from
	 * resources/IssueManagement/Export-PPTX-template.pptx beneath it.
	 */
	private String 	pathTemplate	= "";	
	
	private static final String LICENSE_FILENAME = "Aspose.Slides.lic";

	public ExportPPTX(Context context, String pathLicence, String pathTemplate) {
		super();
		this.context 		= context;
		this.pathLicence	= pathLicence;
		this.pathTemplate	= pathTemplate;
		// A failing license check is printed and swallowed, so the constructor never throws.
		try {
			AsposeLicense.checkSlidesLicense();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All clones are made before any filling, so every copy still carries the raw placeholder
	 * text. Slide i is then filled from issues.get(i).
	 */
	public void export(OutputStream os, JsonArray issues) throws Exception {
        
        Presentation pres = new Presentation(pathTemplate + File.separator + "resources" + File.separator + "IssueManagement" + File.separator +"Export-PPTX-template.pptx");
        ISlide slide = pres.getSlides().get_Item(FIRST_SLIDE);
        
		try {
            int nbIssues = issues.size();

            // With n issues, n-1 clones are added; for example, 3 issues give slides 0, 1 and 2.
            for (int i = 0; i < nbIssues-1; i++) {
            	pres.getSlides().addClone(slide);
            }

            for (int i = 0; i < nbIssues; i++) {
            	// Each element must be a JSON object; anything else fails the cast and aborts the
            	// export.
            	JsonObject currentIssue= (JsonObject) issues.get(i);
                IGenericEnumerator<IShape> shapes = pres.getSlides().get_Item(i).getShapes().iterator();
                        	
            	while (shapes.hasNext()) {
            	    IShape shape=shapes.next();

            		if (shape instanceof AutoShape) {           	
                    	fillAutoShape(shape, currentIssue);
                    } else if(shape instanceof GroupShape) {
                    	fillGroupShape(shape, currentIssue);
                    }else if(shape instanceof Table) {
                    	fillTable(shape, currentIssue);
                    }else if (shape instanceof IPictureFrame) {
                    	fillPictureFrame(pres, shape, currentIssue);
                    }
                }
            }
            
        	setFooter(pres);
            
            pres.save(os, 3);
    	} catch ( Exception ex) {
    		_logger.log(Level.SEVERE, ex.getMessage(), ex);
    		throw ex;
    	} finally {
    		// Runs on both success and failure.
    		if(context != null ){
    			context.shutdown();
    		}
    	}
	}
    
    /**
     * The shape's text is trimmed and read as the key; if it starts with '<', its first and last
     * characters are dropped, so "<owner>" becomes "owner". Text without '<' is used as the key
     * unchanged. Returns true only for a localized label; callers ignore the result.
     */
    private boolean fillAutoShape(IShape shape, JsonObject currentIssue) {
    	AutoShape autoShape = ((AutoShape) shape);
    	com.aspose.slides.TextFrame textFrame = null;
    	String key = "";
    	if (autoShape.getTextFrame() != null) {
        	textFrame = ((com.aspose.slides.TextFrame) autoShape.getTextFrame());
        	key = textFrame.getText().trim();
        	if( ! key.equals("") && key.charAt(0) == '<' ) {
            	key = key.substring(1, key.length()-1);
        	}
    	}
    	
    	// An empty key means nothing to fill. textFrame is null when there is no text frame, so
    	// this return must come before any setText call.
    	if(key.isEmpty())  return false;
    	if (key.contains(NLS)){
			textFrame.setText(EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), key.replace(NLS,"issue.export.pptx")));
			return true;
		}
       	// Is null when the issue lacks the key; only the default case checks whether the key is
       	// present.
       	Object value = currentIssue.get(key);
       
       	switch(key) {
    	case "contexts":
    	case "reportedAgainst":
    	case "resolvedBy":
    		// Each element needs title, name and revision strings. A non-empty title gives "title
    		// (name) revision", otherwise "name revision"; for example, {title:"Pump", name:"P-1",
    		// revision:"A"} gives "Pump (P-1) A".
    		JsonArray alArray= (JsonArray) value;
			List<String> valuesOfArray = new ArrayList<>();
			
			// An empty array clears the placeholder instead of leaving the key text visible.
			if (alArray.isEmpty()) {
  				textFrame.setText("");
			} else {	
				for(int j = 0; j < alArray.size(); j++) {
					JsonObject element = alArray.getJsonObject(j);
					StringBuilder values = new StringBuilder();
		   			String title = element.getString("title");
					if (!title.isEmpty()) {
						values.append(title + " (" + element.getString("name") + ")");
					} else {
						values.append(element.getString("name"));
					}
					values.append(" ");
					values.append(element.getString("revision"));
					
					valuesOfArray.add(values.toString());
				}
			
				StringBuilder contextString = new StringBuilder();
				// Writes one entry per line, and every line, including the last, ends with a
				// newline.
				for(int cpt = 0; cpt<valuesOfArray.size(); cpt++) {
					contextString.append(valuesOfArray.get(cpt)); 
					contextString.append("\n");
				}
			
				textFrame.setText(contextString.toString());
			}
			break;
    	case "assignees":
    		// Shows each assignee's fullName, one per line, each followed by a newline.
    		JsonArray alAssignees = (JsonArray) value;
			List<String> valuesOfAssignees = new ArrayList<>();
			if (alAssignees.isEmpty()) {
  				textFrame.setText("");
			} else {	
				for(int j = 0; j < alAssignees.size(); j++) {
					JsonObject element = alAssignees.getJsonObject(j);
					valuesOfAssignees.add(element.getString("fullName"));
				}
			
				StringBuilder assigneesString = new StringBuilder();
				for(int cpt = 0; cpt<valuesOfAssignees.size(); cpt++) {
					assigneesString.append(valuesOfAssignees.get(cpt)); 
					assigneesString.append("\n");
				}
			
				textFrame.setText(assigneesString.toString());
			}
			break;
    	case "owner":
    	case "originator":
    		// Owner and originator are objects; only their fullName is shown.
    		textFrame.setText(((JsonObject) value).getString("fullName"));
            break;
    	case "estimatedStartDate":
    	case "actualStartDate":
    	case "estimatedEndDate":
    	case "actualEndDate":
    	case "resolutionDate":
    	case "created":
    	case "modified":
    		// The stored GMT string is converted for the context's locale; if parsing fails, a
    		// warning is logged and the raw string is shown.
    		String propertyValue = currentIssue.getString(key);
    		try {
				textFrame.setText(Utilities.convertGMTDateToLocale(context,propertyValue));
			} catch (ParseException e) {
				_logger.log(Level.WARNING, e.getMessage(), e);
				textFrame.setText(propertyValue);
			}
            break;     
    	case "state":
    		// The lower-cased value builds the resource key, so "Open" looks up
    		// "issue.states.open". An empty state leaves the placeholder text as it is.
    		String state = currentIssue.getString(key).toLowerCase();
    		if(!"".equals(state)){
    			textFrame.setText(EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), "issue.states." + state));
    		}
            break;
    	case "priority":
    		// The same pattern applies here: "High" looks up "issue.priority.high", and an empty
    		// priority leaves the placeholder unchanged.
    		String priority = currentIssue.getString(key).toLowerCase();
    		if(!"".equals(priority)){
        		textFrame.setText(EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), "issue.priority." + priority));
    		}
            break;      
    	default:
         	// The key is looked up at top level first, then in the nested "custom" object. If it
         	// is missing from both, or its value is not a string, N/A is shown.
         	try {
         		if(currentIssue.containsKey(key)) {
         			textFrame.setText(currentIssue.getString(key));
         		}else if( currentIssue.containsKey("custom") &&  currentIssue.getJsonObject("custom").containsKey(key)) {
         			textFrame.setText(currentIssue.getJsonObject("custom").getString(key));
         		}else {
         			textFrame.setText(N_A);
         		}
         	} catch (Exception ex) {
         		_logger.log(Level.WARNING, ex.getMessage(), ex);
         		textFrame.setText(N_A);
         	}   	
    	}
    	
    	return false;
    }
   
    /**
     * Fills only AutoShape children directly inside the group; nested groups, tables and pictures
     * within it are not visited.
     */
    private void fillGroupShape(IShape shape, JsonObject currentIssue) {
    	GroupShape groupShape = ((GroupShape) shape);
    	IGenericEnumerator<IShape> groupedShapes = groupShape.getShapes().iterator();
    	while (groupedShapes.hasNext()) {
    		IShape groupedShape = groupedShapes.next();

    		if (groupedShape instanceof AutoShape) {
    			fillAutoShape(groupedShape, currentIssue);
    		}

    	}
    }
    
    
    /**
     * Visits every cell by column, then row. A cell is a placeholder only if its text starts with
     * '<'; the key is the text without its first and last characters. The text is not trimmed
     * here, so a leading space stops a cell from matching. The value's type decides the output: an
     * object shows its fullName, an array lists fullNames one per line, and anything else is read
     * as a string. Empty values show N/A.
     */
    private void fillTable(IShape shape, JsonObject currentIssue) {
    	Table table = ((Table) shape);
    	for (int c = 0; c < table.getColumns().size(); c++) {
    		for (int r = 0; r < table.getRows().size(); r++) {
    			// get_Item takes the column index first, then the row.
    			com.aspose.slides.TextFrame tfcTable = ((com.aspose.slides.TextFrame) table.get_Item(c, r).getTextFrame());
    			String txtCell = tfcTable.getText();
    			if( ! txtCell.equals("") && txtCell.charAt(0) == '<' ) {
    				String key = tfcTable.getText().substring(1, tfcTable.getText().length()-1);
    				if (key.contains(NLS)){
    					tfcTable.setText(EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), key.replace(NLS,"issue.export.pptx")));
    				}else {
    					Object value = currentIssue.get(key);
    					if (value instanceof JsonObject) {
    						if (! ((JsonObject) value).isEmpty()) {
    							tfcTable.setText(((JsonObject) value).getString("fullName"));
    						} else {
    							tfcTable.setText(N_A);
    						}
    					} else if (value instanceof JsonArray) {
    						JsonArray alArray= (JsonArray) value;
    						List<String> fullNames = new ArrayList<>();
    						if (alArray.isEmpty()) {
    							tfcTable.setText(N_A);
    						} else {	
    							for(int k = 0; k < alArray.size(); k++) {
    								fullNames.add(((JsonObject) alArray.get(k)).getString("fullName"));
    							}
    							String concatene = "";
    							for(int j = 0; j < fullNames.size(); j++) {
    								concatene = concatene + fullNames.get(j) + "\n";
    							}
    							tfcTable.setText(concatene);
    						}
    					} else {
    						// The default form returns "" for an absent or non-string value, so
    						// both cases show N/A.
    						if (currentIssue.getString(key, "").equals("")) {
    							tfcTable.setText(N_A);
    						} else {
    							tfcTable.setText(currentIssue.getString(key));
    						}

    					}
    				}	
    			}
    		}
    	}
    }
    
    /**
     * The issue must hold "url" and "fileName" strings. A non-empty http or https url is
     * downloaded; an empty url, or one with another protocol, uses the built-in fallback image. A
     * malformed url makes new URL throw, which aborts the export.
     */
    private void fillPictureFrame(Presentation pres, IShape shape, JsonObject currentIssue) throws Exception {
    	IPPImage pImage 						= null;
    	IPictureFrame pfExistingPPt 			= null;
    	pfExistingPPt 							= ((IPictureFrame) shape);
    	InputStream is                          = null;
    	
		String urlPicture 	= currentIssue.getString("url");
		String picName 		= currentIssue.getString("fileName");
		
		URL imageURL = UIUtil.isNotNullAndNotEmpty(urlPicture) ? new URL(urlPicture) : null;
		if(imageURL != null && isWebURL(imageURL)) {
			is = getIssueImage(picName, imageURL);
			pImage   = pres.getImages().addImage(is);
		} else {
	 		is = getBase64Image();
			pImage = pres.getImages().addImage(is);
		}
		
    	// Replaces the picture already in the frame, so the frame itself comes from the template.
    	pfExistingPPt.getPictureFormat().getPicture().setImage(pImage);
    }
    
	/**
	 * Case is ignored, so "HTTPS" also counts as a web URL.
	 */
	private boolean isWebURL(URL imageURL) {
		String protocol = imageURL.getProtocol();
		return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
	}

	/**
	 * Reads the whole response into memory in 1 KB chunks and closes the network stream before
	 * returning a stream over the bytes.
	 */
	private	InputStream getIssueImage(String picName, URL imageURL) throws Exception {		
        InputStream input = new BufferedInputStream(imageURL.openStream());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
 
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
 
        try {
            while (-1 != (bytesRead = input.read(buffer))) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            input.close();
        }
 
        output.close();
 
        byte[] buffer_new = output.toByteArray();
        
		return new ByteArrayInputStream(buffer_new);

	}

	/**
	 * Each call decodes the fixed Base64 text into a new in-memory stream.
	 */
	private	InputStream getBase64Image() throws UnsupportedEncodingException {
		//Placeholder image
		byte[] buffer = DatatypeConverter.parseBase64Binary("iVBORw0KGgoAAAANSUhEUgAAAPAAAAC0CAYAAACqnKHoAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAA7EAAAOxAGVKw4bAAAAB3RJTUUH4QkWAgA30pd51AAABzZJREFUeNrt3Wt7mkgAhuGXMwJJNE3////bphEVBIYB9kO73W0aMB5j1uf+WhtziU9mOAw4wzAMAvApuXwEAAEDIGAABAwQMAACBkDAAAgYIGAABAyAgAECBkDAAAgYAAEDBAyAgAEQMEDAAAgYIGAABAyAgAECBkDAAAEDIGAABAyAgAECBkDAAAgYIGAABAyAgAEQMEDAAAgYAAEDBAyAgAEQMAACBggYAAEDIGCAgAEQMAACBkDAAAEDIGAABAyAgAECBkDAAAgYIGAABAyAgAEQMEDAAAgYAAEDBAyAgAEQMAACBggYAAEDIGCAgAEQMAACBkDAAAEDIGAABAyAgAEcxucjuH5N0yhfrWRac5H3C4NQ84cHRVHEh88IjGOt1uuLxStJpjVardd88ASMY22rSq1tL/6+rW21rSo2AAHj2Olz3/cXf9++79U0DRuAgHHUdNY0N/neIOD/xfTZdt2Hvb/tOqbRBIzDp8/1h0yff59G12wIAsa+hmGQMebDfw9jjIZhYIMQMPZRlKVaaz/892itVVGWbJArxYUcVzjyFmWh9WZzFSPfMAxab9aSBmVpJsdx2EhXxBmYH51VXddabzZq21b90N/Gl8pxFASBsjRTmiR8CQj4c1rmS5Xb7U3vQyazmR4Xj4zc7AN/Li/LFxVlefMHgLZVpWW+5AtBwJ/Hpig4f/oq4vVmwwdxBhzEOoOqqi4+8rquq8D3FYahwjBUFEbyPE+S1HWdGtPIGCNjjFprL3p+eRgG1XWt+7s7vhwEfN0a08h2lzv988/BoixNR1/jeZ6SWaJk9u8BpaIsVZSF2vYyCyVsZ9WYRlHIEkUCvmLWdhcZ3Xzf1312p3Qi3ClZmipLU5VlqXWxkT3zOee+72VtpyjkO0LANy6OYz3OF7+myMdI01RxHOslX6qu97ts0vM83d/dKUszrTdrbYriQy/9vEUcxPpEHMdRlmb6+uXpJPH+N8SvX572vlAjmSXK0kySdH93r4RzvgSM8XjTJNViPj/beyzmc6VJ+q6IHcf543VhEHK+l4Dx9mg3O2u8/404mc12vm4Yhj+OtHcfuPSRfWBcrSgMtZgvdr6uaRoVZaGmMeqH/ldgjuPIdVyFUah0lmi2I9DFfCFrrZodq6GqqtIsjhVF0c9b8GxZuUTA+G2K5LrKsul909a2yvOVGtO8GdAwDOqGTlVVqaoqxVGkh/sHhWE4vq+dZWrzfPKglO2svn1/lu/56vqOA1hMofFaHMW/nb99ra5rPX//rrqp3z361U2j55fvKrfbiSl7ojiK3zWVbm1LvASM1zzXm1zNU9e1XvLlQedwu67Tar2aPHWUJok812NDEDAOEQS+4vjtUdBaq3y9OurAUdd1yter0dvWxnGsIGAvi4CxN8dxFE5cdrgpTnMZZNu2KorxO26EYcSpIQLGIQEHQTA6+tYnvNlcXVej998KgoCACRh7bxjXVTgScFVVJz3n2k3cxD0MArkuXxMCxn4bxnHk+2/vf9rOnvR8648jyW8fCPN9Xy4jMAFj/xF4jLWnv+Kpm1gCyQhMwDgprnYCAX9izif5mSDgGzV1ZZPvn/7iiqmfyVVWBIx9Ax6G0SusfM8/6akdx3HkeyMHzKxVzwIFAsb+I7AZuVBjNpudfEH/2Aol03KdMwFjb8MwjF5p5fv+uxYavFccxaOnrNq2ZYkgAeOQgKcesH2XZaNXau0jCALdZdnov5uRJYogYOzQtnZ0tZDv+5rfPxw1lfY8T/P7h9HRt65rta1lQxAwDtH13eSa3X/uTjkW4BTf9/U4X4yudpKkcrtV13ObHALGweqm1raajvjpyxfFUfzum9HF0c//MxHvttqedMEEzoPFnleu73sVRaFZPBsNNPADfX162nlPrCgKlaWZoijauf9dcI9nAsZpNMZomS/1uHicfF0URTvjfI9lvtx5QzswhcYefjymMz/7+yzznCcrEjBObRgGldvyrBEv81zllmcaM4XG2SIuykK2syd7NpL0495YhzwbCYzAOEBd1/rr+ZvKsjz6Z5Vlqb+evxEvIzAuyVqrl3ypTVnsfD7wWy79fGAQMN7Qtq2W+VKr9UqB7ysMQ4VhqCiMfk2xu65TYxoZY2SMUWstp4gIGNek73s1xnD6h31gHPUX0fe4h9RbXzTXPcuNCAgYJxWFkQKfic0ff9g8X1EY8UEQ8PVLkoRR+NXom0w84wkEfFXSJFWWpjzR4KdZHO99lBwE/KEe7h+UJrcdseM4StN05zXcOOIzHrhu7qzqutam2MiYVv1wG6duXMf9daePsXttgYABptB8BAABAyBgAAQMEDAAAgZAwAAIGCBgAAQMgIABAgZAwAAIGAABAwQMgIABEDAAAgYIGAABAyBggIABEDAAAgZAwAABAyBgAAQMgIABAgZAwAAIGCBgAAQMgIABEDBAwAAIGAABAwQMgIABEDAAAgYIGAABAyBggIABEDAAAgZAwAABAyBgAAQMgIABAgZAwAAIGAABAwQMgIABHOZvFOvk7UcU+KQAAAAASUVORK5CYII=");
		ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
		return bis;
	}
	/**
	 * The current date, formatted for the context's locale, becomes every slide's footer text, and
	 * all footers are made visible.
	 */
	private void setFooter(Presentation pres) {
        
        pres.getHeaderFooterManager().setAllFootersText(
        		Utilities.getCurrentFormattedDate(context, context.getLocale()));
        
        pres.getHeaderFooterManager().setAllFootersVisibility(true);
	}


}
