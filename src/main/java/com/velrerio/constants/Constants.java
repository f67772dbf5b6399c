/*
 * Holds app-wide constants, such as the demo sources used by consumption mode.
 */
package com.velrerio.constants;

public class Constants {
    /**
     * The demo data sources the gallery can run in consumption mode.
     */
    public enum Demo {
        NVIDIA, TMOBILE, VODAFONE
    }
}
