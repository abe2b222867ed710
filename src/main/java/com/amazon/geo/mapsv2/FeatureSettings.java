/*
 * Keeps one process-wide set of feature flags as an immutable Features value, read and replaced
 * through static methods.
 */
package com.amazon.geo.mapsv2;

/**
 * Holds the set of feature flags currently in effect.
 */
public class FeatureSettings {

    public static class FeatureException extends RuntimeException {
        public FeatureException() {
        }

        public FeatureException(final String message) {
            super(message);
        }

        public FeatureException(final String message, final Throwable cause) {
            super(message, cause);
        }

        public FeatureException(final Throwable cause) {
            super(cause);
        }
    }

    /**
     * Immutable flag set. Instances come only from FeaturesBuilder.build, because the constructor
     * is private.
     */
    public static class Features {
        public static final Features NONE = new FeaturesBuilder().build();
        /**
         * DEFAULT has secondary and tertiary set and primary and extra clear; NONE has every flag
         * clear.
         */
        public static final Features DEFAULT = new FeaturesBuilder().withSecondary().withTertiary().build();
        public final boolean primary;
        public final boolean secondary;
        public final boolean tertiary;
        public final boolean extra;

        private Features(final FeaturesBuilder builder) {
            primary = builder.primary;
            // primary implies secondary
            secondary = builder.primary | builder.secondary;
            tertiary = builder.tertiary;
            extra = builder.extra;
        }

        /**
         * Each with-method sets one flag and returns the same builder for chaining. build can be
         * called repeatedly, and each call yields a new Features.
         */
        public static class FeaturesBuilder {
            private boolean primary = false;
            private boolean secondary = false;
            private boolean tertiary = false;
            private boolean extra = false;

            public FeaturesBuilder withSecondary() {
                secondary = true;
                return this;
            }

            public FeaturesBuilder withTertiary() {
                tertiary = true;
                return this;
            }

            public FeaturesBuilder withExtra() {
                extra = true;
                return this;
            }

            public Features build() {
                return new Features(this);
            }
        }
    }

    /**
     * Starts as NONE. setCurrent replaces it and stores a null argument as is.
     */
    private static Features current = Features.NONE;

    public static Features getCurrent() {
        return current;
    }

    public static void setCurrent(final Features current) {
        FeatureSettings.current = current;
    }
}
