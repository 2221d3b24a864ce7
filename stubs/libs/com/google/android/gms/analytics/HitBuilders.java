/*
 * Stand-in for the Google Analytics (com.google.android.gms.analytics) hit builders, written for
 * this project. It is not that library: a hit is a plain map of parameters that Tracker only logs.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected HitBuilders() {
    }

    /** Common part of every builder: collects parameters and hands out a copy. */
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<String, String>();

        protected HitBuilder() {
        }

        @SuppressWarnings("unchecked")
        protected final T put(String name, String value) {
            if (value == null) {
                params.remove(name);
            } else {
                params.put(name, value);
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    /**
     * These builders name parameters with plain words such as category and action. The library's
     * builders use Measurement Protocol names instead (for example &ec for an event category), so
     * code that reads a built map by key finds different keys here.
     */
    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            return put("category", category);
        }

        public EventBuilder setAction(String action) {
            return put("action", action);
        }

        public EventBuilder setLabel(String label) {
            return put("label", label);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            put("hitType", "screenview");
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            put("hitType", "timing");
        }

        public TimingBuilder setCategory(String category) {
            return put("timingCategory", category);
        }

        public TimingBuilder setValue(long value) {
            return put("timingValue", Long.toString(value));
        }

        public TimingBuilder setLabel(String label) {
            return put("timingLabel", label);
        }

        public TimingBuilder setVariable(String variable) {
            return put("timingVar", variable);
        }
    }
}
