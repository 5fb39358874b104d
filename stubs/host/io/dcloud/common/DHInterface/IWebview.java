package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the hybrid-app host's webview, which no registry serves. Whoever implements it is
 * the page: JSUtil hands every answer to it through evalJS.
 */
public interface IWebview {
    Activity getActivity();

    Context getContext();

    void evalJS(String script);
}
