/*
 * Contract for showing a progress indicator, with an optional text or resource-id message, and for
 * hiding it.
 */
package com.velrerio.activity.shared;

public interface ProgressManager {

    public void showProgress(String message);

    public void showProgress();

    public void showProgress(int textId);

    public void hideProgress();

}
