package au.com.melmeren.model.geo

/**
 * Marks the things a rule watches: fences and beacons.
 */
interface ISpatialObject
