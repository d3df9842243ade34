package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's HitBuilders under its short name {@code f}: {@link a} is
 * the event builder, {@link b} the exception builder.
 */
public class f {

    private f() {
    }

    /** HitBuilders.EventBuilder under its short name. */
    public static class a extends HitBuilders.EventBuilder {
    }

    /** Exception hit builder. */
    public static class b {
        private String description;

        /** Description. */
        public b a(String description) {
            this.description = description;
            return this;
        }

        /** Builds the hit. */
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("type", "exception");
            hit.put("description", description);
            return hit;
        }
    }
}
