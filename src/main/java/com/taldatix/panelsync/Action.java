package com.taldatix.panelsync;

/**
 * Something identified by a string key; features and permissions each implement it.
 */
public interface Action {
    String key();
}
