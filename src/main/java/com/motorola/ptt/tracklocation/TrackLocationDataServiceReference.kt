/*
 * A reflective handle on TrackLocationManager.trackLocationDataService. get and set go straight to
 * the property of the receiver passed in. name, owner and signature describe that property for
 * Kotlin reflection.
 */
package com.motorola.ptt.tracklocation

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class TrackLocationDataServiceReference(receiver: TrackLocationManager) :
    MutablePropertyReference0(receiver) {

    /**
     * Reads and writes trackLocationDataService on the receiver passed to the constructor.
     */
    public override fun get(): Any? = (receiver as TrackLocationManager).trackLocationDataService

    /**
     * Any value that is not a TrackLocationDataService makes the cast throw.
     */
    public override fun set(value: Any?) {
        (receiver as TrackLocationManager).trackLocationDataService = value as TrackLocationDataService
    }

    /**
     * Must match the property's name in TrackLocationManager for the reference to describe it
     * correctly.
     */
    public override val name: String
        get() = "trackLocationDataService"

    /**
     * The owner is the TrackLocationManager class, obtained through Reflection, not the receiver
     * object.
     */
    public override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(TrackLocationManager::class.java)

    /**
     * JVM descriptor of the property's getter.
     */
    public override fun getSignature(): String =
        "getTrackLocationDataService()Lcom/motorola/ptt/tracklocation/TrackLocationDataService;"
}
