/*
 * Extends the base modeler and overrides its read-time attribute check so that it returns null for
 * every object and attribute map, without inspecting any of its arguments.
 */
package com.lanvebex.issues.configuration.param;

import com.lanvebex.attributesmngt.modelers.BaseERModeler;
import com.lanvebex.properties.itf.AttributeElementAbstract;
import com.lanvebex.properties.itf.ENOUObjectItf;
import com.lanvebex.properties.models.NotificationBase;

import java.util.Map;

import matrix.db.Context;

public class ENOIssuePropertiesConfigurer extends BaseERModeler {



    @Override
    public NotificationBase checkAttributesForRead(Context context, ENOUObjectItf object, Map<String, AttributeElementAbstract> attributes) {

        return null;

    }

    }
