package com.ixvibex.core;

/**
 * Configuration switches shared by the ixvibex apps.
 */
public class Configs {

    /** Fidelity (customer loyalty) handling of the fiscal printer: off in this app. */
    public static boolean fidelity_activated = false;
}
