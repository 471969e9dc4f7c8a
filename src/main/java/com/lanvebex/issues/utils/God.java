/*
 * Wraps a ContextUtil push and pop so an elevated context can be scoped with try-with-resources.
 */
package com.lanvebex.issues.utils;

import com.matrixone.apps.domain.util.ContextUtil;

import matrix.db.Context;

public class God implements AutoCloseable {

    private Context context = null;

    public God(Context context) {
        this.context = context;
    }

    public God rise(Context context) throws Exception {
        ContextUtil.pushContext(context);

        return this;
    }

    public God fall(Context context) throws Exception {
        ContextUtil.popContext(context);

        return this;
    }

    @Override
    public void close() throws Exception {
        // Pops the context given to the constructor, not any context passed to rise.
        this.fall(context);
    }
}
