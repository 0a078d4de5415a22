/*
 * Declares one callback, fragmentDidLoad, with no arguments.
 */
package com.taldatix.panelsync.mediarewards.activity;

public interface FragmentCallBack {
    void fragmentDidLoad();
}
