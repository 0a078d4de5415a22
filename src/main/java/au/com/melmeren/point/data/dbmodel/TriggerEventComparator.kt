package au.com.melmeren.point.data.dbmodel

import au.com.melmeren.point.model.TriggerEvent

/** Orders trigger events by the time they happened. */
class TriggerEventComparator : Comparator<TriggerEvent> {
    override fun compare(a: TriggerEvent, b: TriggerEvent) = a.eventTime.compareTo(b.eventTime)
}
