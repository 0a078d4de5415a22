/*
 * Declares a package-private type that is a Runnable with nothing added.
 */
package com.taldatix.panelsync.plugins;

interface ReportTask extends Runnable {
}
