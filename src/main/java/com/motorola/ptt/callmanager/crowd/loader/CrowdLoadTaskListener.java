/*
 * Callback interface: both results arrive in one call, so an implementer never sees a crowd
 * without its participants.
 */
package com.motorola.ptt.callmanager.crowd.loader;

import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.crowd.Crowd;

import java.util.List;

/**
 * Receives a crowd and its call participants once CrowdLoadTask has loaded them.
 */
public interface CrowdLoadTaskListener {
    void onCrowdUpdated(Crowd crowd, List<CrowdCallParticipant> participants);
}
