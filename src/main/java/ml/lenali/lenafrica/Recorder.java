/*
 * Holds only the callback contract for a recording; every callback names the purpose, so one
 * listener can tell several recordings apart.
 */
package ml.lenali.lenafrica;

import android.net.Uri;

/**
 * A voice recording made for one purpose (a profile field, a post, a message).
 */
public class Recorder {

    public interface RecorderListener {
        void onSetupDone(Recorder recorder, String purpose, Object mode);

        void onStartDone(Recorder recorder, String purpose, Object mode);

        void onRecordMode(Recorder recorder, String purpose, String mode);

        /**
         * onRecordDone hands over the recorded file as a Uri; onRecordCancelled gives a tag
         * instead.
         */
        void onRecordDone(Recorder recorder, String purpose, Uri fileUri);

        void onRecordCancelled(Recorder recorder, String purpose, String tag);
    }
}
