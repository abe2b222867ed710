/*
 * Compile-time int constants grouped by purpose into three nested holder classes: a class-replacer
 * setting, version values and service dialog strings. Because they are static final primitives,
 * they are inlined into the code that reads them, so changing a value here requires recompiling
 * those callers.
 */
package com.amazon.geo.mapsv2.resources;

public final class MapsResourceIds {
    public static final class ClassReplacerConfig {
        public static final int amazon_maps_class_replacer = 2130968581;
    }

    public static final class VersionInfo {
        public static final int amazon_maps_client_lib_version = 2131296258;
        public static final int amazon_maps_services_version = 2131296259;
    }

    public static final class ServiceStrings {
        /**
         * The missing, update and unhandled entries come as titles and messages, with
         * manual-message variants for the missing and update cases.
         */
        public static final int amazon_maps_api_build = 2131558454;
        public static final int amazon_maps_service_missing_manual_message = 2131558455;
        public static final int amazon_maps_service_missing_message = 2131558456;
        public static final int amazon_maps_service_missing_title = 2131558457;
        public static final int amazon_maps_service_update_manual_message = 2131558458;
        public static final int amazon_maps_service_update_message = 2131558459;
        public static final int amazon_maps_service_update_title = 2131558460;
        public static final int amazon_maps_unhandled_title = 2131558461;
        public static final int amazon_maps_update = 2131558462;
    }
}
