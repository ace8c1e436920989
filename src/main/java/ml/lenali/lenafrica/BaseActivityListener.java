/*
 * Actions a host activity offers: messages, release and refreshing lists.
 */
package ml.lenali.lenafrica;

/**
 * What fragments and helpers ask of their host activity.
 */
public interface BaseActivityListener {
    void showMessage(int textResource);

    void release();

    void refreshLists();
}
