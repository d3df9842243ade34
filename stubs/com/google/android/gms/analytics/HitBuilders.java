/*
 * Hit maps use plain keys such as category, action and type, unlike the library's builders, whose
 * keys are Measurement Protocol parameters such as &ec and &t.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's HitBuilders: builds the field map of a hit for
 * Tracker.send(Map).
 */
public class HitBuilders {

    private HitBuilders() {
    }

    /** Event hit builder. */
    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>(fields);
            hit.put("type", "event");
            return hit;
        }
    }

    /** Exception hit builder. */
    public static class ExceptionBuilder {
        private String description;

        public ExceptionBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("type", "exception");
            hit.put("description", description);
            return hit;
        }
    }
}
