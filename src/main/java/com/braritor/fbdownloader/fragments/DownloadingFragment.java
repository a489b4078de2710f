package com.braritor.fbdownloader.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The downloading screen: each video id that DownloaderService reports, with its progress bar.
 */
public class DownloadingFragment extends Fragment {
    /**
     * Progress per video id, in the order the downloads were first reported. Static, because the
     * receiver is a new object for each broadcast and the screen may not be showing.
     */
    static Map<String, Integer> progressByVideo = new LinkedHashMap<>();
    /** The screen showing now, if any. */
    static DownloadingFragment shownFragment;

    LinearLayout layoutDownloads;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layoutDownloads = new LinearLayout(getContext());
        layoutDownloads.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        layoutDownloads.setPadding(padding, padding, padding, 0);
        shownFragment = this;
        showDownloads();
        return layoutDownloads;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (shownFragment == this)
            shownFragment = null;
    }

    void showDownloads() {
        layoutDownloads.removeAllViews();
        for (Map.Entry<String, Integer> entry : progressByVideo.entrySet()) {
            TextView textVideo = new TextView(getContext());
            textVideo.setText(entry.getKey() + (entry.getValue() >= 100 ? " done" : " " + entry.getValue() + "%"));
            ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            progressBar.setProgress(entry.getValue());
            layoutDownloads.addView(textVideo);
            layoutDownloads.addView(progressBar);
        }
    }

    /**
     * Receives DownloaderService's reports: "video" (the id), "progress" (a percentage as text) and
     * "doStop" when that download was stopped.
     */
    public static class CustomBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String video = intent.getStringExtra("video");
            if (intent.getBooleanExtra("doStop", false)) {
                progressByVideo.remove(video);
            } else {
                progressByVideo.put(video, Integer.parseInt(intent.getStringExtra("progress")));
            }
            if (shownFragment != null)
                shownFragment.showDownloads();
        }
    }
}
