/*
 * A Robolectric shadow that appends a missing ';' to the string given to
 * AudioManager.setParameters before handing it to ShadowAudioManager.
 */
package com.motorola.ptt;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The platform's AudioManager.setParameters reads "key=value" pairs with or without a closing ';'
 * (the app writes "voip=on" when a call takes the audio path); Robolectric's shadow refuses a
 * string without one. This shadow reads them as the platform does; robolectric.properties names it
 * for every test, since the app's audio singletons keep one AudioManager from test to test.
 */
@Implements(AudioManager.class)
public class AudioParametersShadow extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        // e.g. "voip=on" becomes "voip=on;", while "voip=on;" passes unchanged, so no second ';'
        // is ever added.
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
