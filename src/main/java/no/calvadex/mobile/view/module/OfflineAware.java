/*
 * Contract for views that can show an OfflinePanel, refresh themselves and track an in-progress
 * flag.
 */
package no.calvadex.mobile.view.module;

public interface OfflineAware {

    int getId();

    void setOfflinePanel(OfflinePanel panel);

    Object getTag();

    void refresh();

    boolean isShowingOffline();

    void setInProgress(boolean inProgress);

    boolean getInProgress();

}
