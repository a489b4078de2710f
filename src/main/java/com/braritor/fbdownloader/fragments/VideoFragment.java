/*
 * Lists the video files found in a download folder on external storage, newest first, in a
 * RecyclerView. Each row shows the file name, its modification date and a thumbnail, and opens
 * VideoPlayerActivity when tapped. Rows at positions divisible by seven also load a banner ad. The
 * vidFiles array is the state shared by the fragment and its adapter: getAllVideoFiles fills it,
 * and the adapter reads it for both the item count and each row. The refresh image reloads the
 * array and then tells the adapter that its data changed.
 */
package com.braritor.fbdownloader.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.braritor.fbdownloader.R;
import com.braritor.fbdownloader.activities.VideoPlayerActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class VideoFragment extends Fragment {

    RecyclerView recyclerView;
    VideosAdapter adapter;
    ImageView refreshImage;
    /**
     * Static, so it is shared by every instance; each onCreate overwrites it with that fragment's
     * context.
     */
    static Context appContext;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Filled by getAllVideoFiles and read by the adapter by position; null means no rows are
     * shown.
     */
    private File[] vidFiles;


    public VideoFragment() {
    }

    /**
     * The two strings travel in the argument bundle so that onCreate can read them back, including
     * after the system recreates the fragment.
     */
    public static VideoFragment newInstance(String param1, String param2) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the folder if it is absent, then replaces vidFiles with its listing and sorts it in
     * place. Sorting the Arrays.asList view reorders the array itself. A null listing leaves
     * vidFiles null, and the adapter then reports zero rows.
     */
    public void getAllVideoFiles() {
        try {
            File facebookDownloaderDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FacebookDownloader");
            if (!facebookDownloaderDirectory.exists()) {
                facebookDownloaderDirectory.mkdirs();
            }
            if (facebookDownloaderDirectory != null) {
                vidFiles = facebookDownloaderDirectory.listFiles();
            }
            // Zero or one file needs no sorting.
            if (vidFiles != null && vidFiles.length > 1) {
                // Newest files first
                Collections.sort(Arrays.asList(vidFiles), new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        long millis1 = f1.lastModified();
                        long millis2 = f2.lastModified();
                        // A descending order: if f1 was modified at 2000 ms and f2 at 1000 ms,
                        // millis2 < millis1 returns -1, so f1 comes first.
                        if (millis2 < millis1) {
                            return -1;
                        } else if (millis2 > millis1) {
                            return 1;
                        }
                        return 0;
                    }
                });
            }
        } catch (Exception e) {
            // A failure is only logged, and vidFiles keeps whatever it last held.
            Log.d("VideoFrag", e.toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e("check_onAttach", "check_onCreateView");
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("check_onCreate", "check_onCreate");

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        appContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e("check_onCreateView", "check_onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_video, container, false);

        NotificationManager nManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each time the view is created, it clears any notification that was posted with id 0.
        nManager.cancel(0);

        refreshImage = rootView.findViewById(R.id.imgRefresh);

        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click does nothing until onCreateView has created the adapter. The reload
                // must happen before notifyDataSetChanged, or the list would redraw the old array.
                if (adapter != null) {
                    getAllVideoFiles();
                    adapter.notifyDataSetChanged();
                }
            }
        });


        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Loading happens before the adapter is attached, so the first getItemCount already sees
        // the files.
        getAllVideoFiles();

        adapter = new VideosAdapter(getActivity());
        if (adapter != null)
            recyclerView.setAdapter(adapter);
        else {
            Log.d("DownsFrag", "Video Adapter is NULL");
        }


        return rootView;
    }

    /**
     * Holds no list of its own and reads the fragment's vidFiles directly, so it must be notified
     * after that array is replaced.
     */
    public class VideosAdapter extends RecyclerView.Adapter<CustomViewHolder> {
        Context context;

        public VideosAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Each file gives exactly one row.
            return (vidFiles == null) ? 0 : vidFiles.length;
        }

        @Override
        public void onBindViewHolder(CustomViewHolder holder, int position) {
            // An ad is shown on the first item and every seventh one after it
            if (position == 0 || position % 7 == 0) {
                // Each qualifying bind starts a new ad request; the listener hides the view if
                // that request fails to load. For example, positions 0, 7 and 14 request an ad,
                // and 15 does not.
                holder.adView.setVisibility(View.VISIBLE);
                AdRequest request = new AdRequest.Builder().build();
                holder.adView.loadAd(request);
                holder.adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        holder.adView.setVisibility(View.GONE);
                    }
                });
            } else {
                // Holders are recycled, so a row that had shown an ad must be hidden again
                // explicitly.
                holder.adView.setVisibility(View.GONE);
            }

            // The position is used as an index into vidFiles, so it relies on getItemCount having
            // matched the current array.
            final String videofile = vidFiles[position].getAbsolutePath();
            final String videoName = vidFiles[position].getName();
            String dateTime = new Date(vidFiles[position].lastModified()).toString();

            holder.textVideoName.setText(videoName);
            holder.textDate.setText(dateTime);


            // The thumbnail is decoded from the file on the main thread every time a row binds.
            final Bitmap b = ThumbnailUtils.createVideoThumbnail(videofile,
                    MediaStore.Video.Thumbnails.MINI_KIND);
            holder.videoView.setImageBitmap(b);

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Passes the file's absolute path to the player under the "videofilename" key.
                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("videofilename", videofile);
                    intent.putExtras(bundle);
                    startActivity(intent);

                }
            });
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates without attaching, so the RecyclerView controls where the row is added.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
            return new CustomViewHolder(v);
        }


    }

    /**
     * Looks up each row's views once per holder so that binding only sets their values; the row
     * layout must contain all five ids.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView textVideoName, textDate;
        public ImageView videoView;
        public LinearLayout layout;
        public AdView adView;

        public CustomViewHolder(View view) {
            super(view);
            this.textVideoName = view.findViewById(R.id.text_video_name);
            this.textDate = view.findViewById(R.id.text_date);
            this.videoView = view.findViewById(R.id.videoView);
            this.adView = view.findViewById(R.id.adView);
            this.layout = view.findViewById(R.id.layout_video_item);

        }
    }

}
