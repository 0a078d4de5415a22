/*
 * Configures Moshi so that values declared as TriggerEvent or Geometry are written with a label
 * field naming their concrete class, and are read back by that label. MoshiProvider registers both
 * factories ahead of the reflective one.
 */
package au.com.melmeren.point.data

import au.com.melmeren.model.geo.BoundingBox
import au.com.melmeren.model.geo.Circle
import au.com.melmeren.model.geo.Geometry
import au.com.melmeren.model.geo.LineString
import au.com.melmeren.model.geo.Point
import au.com.melmeren.model.geo.Polygon
import au.com.melmeren.point.model.TriggerEvent
import au.com.melmeren.point.model.TriggerEvent.Type.BEACON_DETECTED
import au.com.melmeren.point.model.TriggerEvent.Type.BEACON_LOST
import au.com.melmeren.point.model.TriggerEvent.Type.FENCE_ENTERED
import au.com.melmeren.point.model.TriggerEvent.Type.FENCE_EXITED
import au.com.melmeren.point.model.TriggerEvent.Type.GEO_TRIGGER_START
import au.com.melmeren.point.model.TriggerEvent.Type.GEO_TRIGGER_STOP
import au.com.melmeren.point.model.TriggerEvent.Type.SDK_INIT
import au.com.melmeren.point.model.TriggerEvent.Type.SDK_RESET
import au.com.melmeren.point.model.TriggerEvent.Type.TEMPO_STOP
import au.com.melmeren.point.model.TriggerEvent.Type.TEMPO_UPDATE
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory

internal object PolymorphicAdapters {

    /**
     * The label key is "eventType" and each label is the matching Type's jsonName. A JSON object
     * whose eventType equals FENCE_ENTERED.jsonName is read as FenceEnteredEvent, and writing a
     * FenceEnteredEvent adds that label. Moshi throws if a label repeats, if an unregistered label
     * is read, or if an unregistered subtype is written, since no default is set. The factory acts
     * only when the requested type is exactly TriggerEvent, so a subclass requested directly is
     * written without the label.
     */
    val triggerEventFactory: PolymorphicJsonAdapterFactory<TriggerEvent> = PolymorphicJsonAdapterFactory
        .of(TriggerEvent::class.java, "eventType")
        .withSubtype(TriggerEvent.FenceEnteredEvent::class.java, FENCE_ENTERED.jsonName)
        .withSubtype(TriggerEvent.FenceExitedEvent::class.java, FENCE_EXITED.jsonName)
        .withSubtype(TriggerEvent.BeaconDetectedEvent::class.java, BEACON_DETECTED.jsonName)
        .withSubtype(TriggerEvent.BeaconLostEvent::class.java, BEACON_LOST.jsonName)
        .withSubtype(TriggerEvent.TempoUpdateEvent::class.java, TEMPO_UPDATE.jsonName)
        .withSubtype(TriggerEvent.TempoStopEvent::class.java, TEMPO_STOP.jsonName)
        .withSubtype(TriggerEvent.SdkInitEvent::class.java, SDK_INIT.jsonName)
        .withSubtype(TriggerEvent.SdkResetEvent::class.java, SDK_RESET.jsonName)
        .withSubtype(TriggerEvent.GeoTriggerStartEvent::class.java, GEO_TRIGGER_START.jsonName)
        .withSubtype(TriggerEvent.GeoTriggerStopEvent::class.java, GEO_TRIGGER_STOP.jsonName)

    /**
     * Uses the key "geometry", so {"geometry":"circle", ...} is read as a Circle. As with trigger
     * events, only fields declared as Geometry carry the label.
     */
    val geometryFactory: PolymorphicJsonAdapterFactory<Geometry> = PolymorphicJsonAdapterFactory
        .of(Geometry::class.java, "geometry")
        .withSubtype(Point::class.java, "point")
        .withSubtype(Circle::class.java, "circle")
        .withSubtype(BoundingBox::class.java, "boundingBox")
        .withSubtype(Polygon::class.java, "polygon")
        .withSubtype(LineString::class.java, "lineString")

}
