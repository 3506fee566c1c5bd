package com.evdatra.centaurus;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission string declared for the Getui push service in this package.
         */
        public static final String centaurus="getui.permission.GetuiService.com.parsec.centaurus";
    }
}
