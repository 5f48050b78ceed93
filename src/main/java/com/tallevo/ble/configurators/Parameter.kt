package com.tallevo.ble.configurators

import com.tallevo.ble2.proto.UnityParameterIndex
import com.tallevo.ble2.proto.UnitySettings

/**
 * Represents a Lock configuration update. Every property that needs to be told to the lock to
 * configure it to a new setting should be represented with its own Parameter instance.
 */
sealed class Parameter<T>(val name: String, initialValue: T? = null) {

    /**
     * This is open so that GNPVolume can derive it from parameterValue instead of storing it.
     */
    open var realValue: T? = initialValue

    /**
     * Returns the value for the Parameter instance to be marshalled and sent to the lock.
     * @return null if the Parameter instance has not been configured with a legal value yet. Use
     * [realValue] to determine the real value.
     */
    abstract var marshalledValue: Int?

    /**
     * The internal value this parameter holds. When it is set, the implementing class determines
     * if the entity is of legal type before it is used to configure the Parameter and set the
     * [realValue].
     */
    abstract var value: Any?

    /**
     * Returns details of the Parameter instance.
     * @return A String containing details about the instances class, name, real, and marshalled
     * values.
     */
    override fun toString(): String {
        return "{${parameterDebugString(this)}}"
    }

    /**
     * Contains static values and methods.
     */
    companion object Factory {
        /**
         * The key that will be used to reference the door open timeout parameter value.
         */
        const val PARAM_DOOR_AJAR_ALERT_SEC = "doorStateOpenTimeout"

        /**
         * Returns an array of legal Parameter instances.
         * @return An Array of legal Parameter instances.
         */
        fun allParameters(): Array<Parameter<*>> {
            // Each call builds new instances, so callers can set values without affecting each
            // other. CalibrationBLETimeout, ClearOrientation, HandingLock and OneTouchLock are not
            // returned.
            return arrayOf(
                    AutoLockTime(),
                    Orientation(),
                    SoundEnabled(),
                    DoorSense(),
                    DoorAjarAlertTime(),
                    ClockwiseStallAngle(),
                    CounterClockwiseStallAngle(),
                    ClockwiseTargetAngle(),
                    CounterClockwiseTargetAngle(),
                    LatchPullTime(),
                    LatchSupport(),
                    UnlatchedAngle(),
                    GNPVolume())
        }
    }

    class DoorSense(enabled: Boolean? = null)
        : OptionalBooleanParameter("MagCal", enabled)

    /**
     * Uses the shared constant so other code can look up this parameter by the same key.
     */
    class DoorAjarAlertTime(timeInSeconds: Int? = null)
        : OptionalIntParameter(PARAM_DOOR_AJAR_ALERT_SEC, timeInSeconds)

    class AutoLockTime : OptionalIntParameter("RELOCK_SEC")

    /**
     * The constructor stores seconds as milliseconds, so 30 becomes 30000. Only the constructor
     * scales; values set through value or marshalledValue are stored as given.
     */
    class CalibrationBLETimeout(timeInSeconds: Long? = null)
        : OptionalLongParameter("BLE_INACTIVITY_TIMEOUT", timeInSeconds?.times(1000))

    class Orientation : OptionalIntParameter("ORIENTATION")

    class LatchSupport(isLatchSupported: Boolean? = null)
        : OptionalBooleanParameter("LATCH_SUPPORTED", isLatchSupported)

    class LatchPullTime(pullTimeSeconds: Int? = null) : OptionalIntParameter("LATCH_PULL_TIME", pullTimeSeconds)

    class SoundEnabled(enabled: Boolean? = null)
        : OptionalBooleanParameter("AUDIO_ENABLED", enabled)

    /**
     * Uses the same "ORIENTATION" key as Orientation but starts at 0 instead of null, so it has a
     * marshalled value from construction.
     */
    class ClearOrientation : OptionalIntParameter("ORIENTATION", 0)

    class ClockwiseStallAngle : OptionalIntParameter("STALL_POSITION_CW")
    class CounterClockwiseStallAngle : OptionalIntParameter("STALL_POSITION_CCW")

    class ClockwiseTargetAngle : OptionalIntParameter("TARGET_POSITION_CW")
    class CounterClockwiseTargetAngle : OptionalIntParameter("TARGET_POSITION_CCW")

    class UnlatchedAngle(unlatchedAngle: Int? = null)
        : OptionalIntParameter("UNLATCHED_ANGLE", unlatchedAngle)

    class GNPVolume(private var mParameterValue: UnitySettings.UnityVolume = UnitySettings.UnityVolume.SILENT)
        : AbsUnityParameter<UnitySettings.UnityVolume>(UnityParameterIndex.VOLUME, mParameterValue),
            UnityParameter<UnitySettings.UnityVolume> {

        // Backed by the constructor property, so the value is SILENT until it is set.
        override var parameterValue: UnitySettings.UnityVolume
            get() = mParameterValue
            set(value) {
                mParameterValue = value
            }

        override fun getParameterIndex(): UnityParameterIndex {
            return UnityParameterIndex.VOLUME
        }

        // Both marshalledValue and realValue read lockCommValue from parameterValue. Their setters
        // throw, so parameterValue stays the only writable source.
        override var marshalledValue: Int?
            get() = parameterValue.lockCommValue.toInt()
            set(value) { throw UnsupportedOperationException("Cannot directly set the marshalledValue. Please use 'parameterValue'") }

        override var realValue: Short?
            get() = parameterValue.lockCommValue
            set(value) { throw UnsupportedOperationException("Cannot set the real value directly. You must set the 'parameterValue' instead.") }

        override var value: Any?
            get() = super.value
            set(value) {
                // Only UnityVolume, Short and the lock's JSON number are accepted. Any other type,
                // including null, is ignored without error.
                when (value) {
                    is UnitySettings.UnityVolume -> {
                        parameterValue = value
                    }
                    is Short -> {
                        val tempVol = UnitySettings.UnityVolume.from(value)
                        parameterValue = tempVol
                    }
                    is com.google.gson.JsonElement -> parameterValue = UnitySettings.UnityVolume.from(value.asShort)
                }
            }

        override fun toString(): String {
            return "{${parameterDebugString(this)}, ${unityParameterDebugString(this)}}"
        }
    }

    class HandingLock(override var parameterValue: UnitySettings.UnityHandingLock = UnitySettings.UnityHandingLock())
        : AbsUnityParameter<UnitySettings.UnityHandingLock>(UnityParameterIndex.HANDING_LOCK, parameterValue) {

        override fun getParameterIndex(): UnityParameterIndex {
            return UnityParameterIndex.HANDING_LOCK
        }
    }

    /**
     * Unity parameter of [UnityParameterIndex.ONE_TOUCH_LOCK] holding a [UnitySettings.OneTouchLock].
     */
    class OneTouchLock(
            private val settingValue: Boolean,
            override var parameterValue: UnitySettings.OneTouchLock = UnitySettings.OneTouchLock(settingValue))
        : AbsUnityParameter<UnitySettings.OneTouchLock>(UnityParameterIndex.ONE_TOUCH_LOCK, parameterValue) {

        override fun getParameterIndex(): UnityParameterIndex {
            return UnityParameterIndex.ONE_TOUCH_LOCK
        }
    }
}
