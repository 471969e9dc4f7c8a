/*
 * Declares the REST application rooted at "/resources/issues" and, through getServices, lists the
 * resource classes that belong to it. Under the standard ApplicationPath rule, each resource
 * class's own paths sit below that root. The class holds no state of its own.
 */
package com.lanvebex.issues;

import com.lanvebex.issues.resources.comments.RESComment;
import com.lanvebex.issues.resources.comments.RESComments;
import com.lanvebex.issues.resources.comments.RESContributions;
import com.lanvebex.issues.resources.issues.RESBatch;
import com.lanvebex.issues.resources.issues.RESConfiguration;
import com.lanvebex.issues.resources.issues.RESCustom;
import com.lanvebex.issues.resources.issues.RESExport;
import com.lanvebex.issues.resources.issues.RESImages;
import com.lanvebex.issues.resources.issues.RESIssues;
import com.lanvebex.issues.resources.issues.RESLifecycle;
import com.lanvebex.issues.resources.issues.RESNotify;
import com.lanvebex.issues.resources.issues.RESObjects;
import com.lanvebex.issues.resources.issues.RESOrganizations;
import com.lanvebex.issues.resources.issues.RESPeople;
import com.lanvebex.issues.resources.issues.RESRelated;
import com.lanvebex.issues.resources.issues.RESRoutes;
import com.lanvebex.issues.resources.issues.RESTemplates;
import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/issues")
public class Config extends ModelerBase {
  /**
   * Builds a new array on every call with seventeen resource classes, so a caller that changes the
   * returned array does not change what later calls return.
   */
  public Class<?>[] getServices() {
    return new Class<?>[]{
      RESBatch.class, 
      RESIssues.class, 
      RESLifecycle.class, 
      RESPeople.class, 
      RESRelated.class, 
      RESImages.class, 
      RESExport.class, 
      RESObjects.class,
      RESRoutes.class,
      RESCustom.class,
      RESOrganizations.class,
      RESConfiguration.class,
      RESNotify.class,
      RESTemplates.class,
      RESComments.class,
      RESComment.class,
      RESContributions.class
    };
  }
}
