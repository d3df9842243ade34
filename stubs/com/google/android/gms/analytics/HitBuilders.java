package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's HitBuilders: builds the field map of an event hit for
 * Tracker.a(Map).
 */
public class HitBuilders {

    private HitBuilders() {
    }

    /** Event hit builder; {@link f.a} is the same class under its short name. */
    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        /** Category. */
        public EventBuilder a(String category) {
            fields.put("category", category);
            return this;
        }

        /** Action. */
        public EventBuilder b(String action) {
            fields.put("action", action);
            return this;
        }

        /** Label. */
        public EventBuilder c(String label) {
            fields.put("label", label);
            return this;
        }

        /** Builds the hit. */
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<String, String>(fields);
            hit.put("type", "event");
            return hit;
        }
    }
}
