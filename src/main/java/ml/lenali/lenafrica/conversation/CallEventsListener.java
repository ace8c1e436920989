/*
 * Answer and decline callbacks that an incoming-call screen sends to its host.
 */
package ml.lenali.lenafrica.conversation;

/**
 * What the incoming-call screens ask of their host activity when the user answers.
 */
public interface CallEventsListener {
    void onAcceptCall();

    void onRejectCall();
}
