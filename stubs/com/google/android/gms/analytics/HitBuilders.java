// Stand-in for Google Analytics' HitBuilders: builds the event's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> mParams = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }

        /**
         * Holds no &t hit type, which the real EventBuilder sets to event.
         */
        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }
}
