/*
 * Defines the contract the hosting call activity must implement: ConversationFragment casts its
 * activity to it in onAttach, registers for session and audio-route events, and forwards mic,
 * hang-up and speaker actions.
 */
package ml.lenali.lenafrica.conversation;

import ml.lenali.lenafrica.lenacall.activities.GPSCallActivity;

public interface ConversationCallbacks {
    void addFragmentListener(GPSCallActivity.SessionListener sessionListener);

    void addActivityListener(GPSCallActivity.AudioRouteListener audioRouteListener);

    void setMicEnabled(boolean micEnabled);

    void removeFragmentListener(GPSCallActivity.SessionListener sessionListener);

    void removeActivityListener(GPSCallActivity.AudioRouteListener audioRouteListener);

    void hangUp();

    void toggleSpeaker();
}
