// Stand-in for the RenderScript support library's context; scripts run as Java on the CPU here.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private final Context mApplicationContext;

    private RenderScript(Context ctx) {
        mApplicationContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript(ctx);
    }

    public final Context getApplicationContext() {
        return mApplicationContext;
    }

    /** The Java scripts run synchronously, so there is nothing to wait for. */
    public void finish() {
    }

    public void destroy() {
    }
}
