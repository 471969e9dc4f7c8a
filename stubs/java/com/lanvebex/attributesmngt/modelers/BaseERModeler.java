// Stand-in for the host platform's attribute-management modeler base class (the read-check hook); the real one cannot be had.
package com.lanvebex.attributesmngt.modelers;

import java.util.Map;

import com.lanvebex.properties.itf.AttributeElementAbstract;
import com.lanvebex.properties.itf.ENOUObjectItf;
import com.lanvebex.properties.models.NotificationBase;

import matrix.db.Context;

/**
 * Base of the modelers the platform asks before attributes are read. Subclasses override
 * {@link #checkAttributesForRead}; null means "no restriction".
 */
public class BaseERModeler {

	public NotificationBase checkAttributesForRead(Context context, ENOUObjectItf object,
			Map<String, AttributeElementAbstract> attributes) throws Exception {
		return null;
	}
}
