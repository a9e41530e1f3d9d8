package com.motorola.ptt.conversation.buttonbar.ui;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Robolectric's AudioManager refuses parameters without a closing ';', which devices accept (the
 * app sets "voip=on" when the voice path opens).
 */
@Implements(AudioManager.class)
public class DeviceAudioManagerShadow extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
