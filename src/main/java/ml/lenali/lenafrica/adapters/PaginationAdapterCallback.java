/*
 * Lets a pagination adapter ask its owner to retry a page load.
 */
package ml.lenali.lenafrica.adapters;

public interface PaginationAdapterCallback {

    void retryPageLoad();

}
