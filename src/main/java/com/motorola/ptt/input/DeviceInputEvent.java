package com.motorola.ptt.input;

/**
 * Immutable pairing of a pressed action with the input source it came from. The constructor does
 * no null checks, and InputManager switches on both values.
 */
public final class DeviceInputEvent {
    /**
     * The action represented by this input event.
     */
    private final Action mAction;

    /**
     * The source of this input event.
     */
    private final Source mSource;

    /**
     * InputManager handles PTT2 only for accessory and headset input. For dedicated and custom
     * sources it is ignored but still marks a button as pressed.
     */
    public enum Action {
        ACTION_PTT1,
        ACTION_PTT2,
        ACTION_ALERT
    }

    public enum Source {
        SOURCE_DEDICATED,
        SOURCE_ACCESSORY,
        SOURCE_CUSTOM,
        SOURCE_HEADSET
    }

    /**
     * Construct a new instance of this object.
     *
     * @param action which action this event represents.
     * @param source the source of this event.
     */
    public DeviceInputEvent(final Action action, final Source source) {
        mAction = action;
        mSource = source;
    }

    /**
     * Retrieves the action represented by this input event.
     * @return the actual represented action.
     */
    public Action getAction() {
        return mAction;
    }

    /**
     * Retrieves the event source of this input event.
     * @return the event source.
     */
    public Source getSource() {
        return mSource;
    }
}
