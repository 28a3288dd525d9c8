package com.mivetro.constants;

/**
 * Types of ad.
 */
public enum AdType {
    /**
     * Default meaning no ad is available or chosen.
     */
    None,
    Video
}
