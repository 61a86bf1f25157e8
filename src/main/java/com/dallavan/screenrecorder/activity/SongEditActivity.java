/*
 * Lists music tracks from MediaStore and lets the user pick one, returning its file path to the
 * caller under "song_uri". onCreate inflates the layout and starts LoadSongsTask. That task runs
 * the query in the background behind a progress dialog and binds the list only when at least one
 * track was found. Tapping a row checks it in SongAdapter and stores it in selectedSong. OK
 * returns that song with RESULT_OK, or shows a toast when nothing is picked. Cancel and the
 * toolbar back icon finish without a result. onDestroy stops the player and, when tempPath is set,
 * removes that file and the tempUri row.
 */
package com.dallavan.screenrecorder.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.adapter.ItemCallback;
import com.dallavan.screenrecorder.data.MusicData;
import com.dallavan.screenrecorder.util.DialogUtils;
import com.dallavan.screenrecorder.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

public class SongEditActivity extends AppCompatActivity implements View.OnClickListener, ItemCallback {

    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private ArrayList<MusicData> songs;
    private SongAdapter adapter;
    private TextView okButton;
    private TextView cancelButton;

    /**
     * "record" means no songs were found; otherwise it holds the first song's path. onPostExecute
     * compares against this value.
     */
    private String currentTitle = "record";

    private MediaPlayer player = null;
    private MusicData firstSong;
    /**
     * Written by the adapter's row click and read by the OK button; null until a row is tapped.
     */
    private MusicData selectedSong;
    private String tempPath;
    private Uri tempUri;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset at creation, so onDestroy only cleans up a temporary file once one has been
        // recorded here.
        tempPath = null;
        tempUri = null;
        setupLayout();
        loadSongs();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_music);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Finishes without setting a result, the same as the Cancel button.
        toolbar.setNavigationOnClickListener(v -> finish());
        recyclerView = findViewById(R.id.rvMusicList);
        okButton = findViewById(R.id.ok_btn);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
    }


    private void loadSongs() {
        new LoadSongsTask().execute();
    }

    private void setupRecyclerView() {
        adapter = new SongAdapter(songs, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs on the background thread from LoadSongsTask. It returns only rows flagged IS_MUSIC=1,
     * sorted by title ascending, and an empty list when the cursor is null.
     */
    private ArrayList<MusicData> queryMusic() {
        ArrayList<MusicData> songs = new ArrayList<>();
        Cursor cursor;
        Uri uriExternal = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Base URI for album art; each row's album id is appended to it below.
        Uri songCover = Uri.parse("content://media/external/audio/albumart");
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATE_MODIFIED,
        };
        final String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        String selection = MediaStore.Audio.Media.IS_MUSIC + "=1";
        cursor = getContentResolver().query(uriExternal, projection, selection, null, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String songArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                // A missing or zero duration is recomputed from the file with
                // DialogUtils.getDuration. For example, a row whose duration is null is filled in
                // from the file itself.
                if (duration == null) {
                    duration = String.valueOf(DialogUtils.getDuration(path));
                } else if (Integer.parseInt(duration) == 0) {
                    duration = String.valueOf(DialogUtils.getDuration(path));
                }
                int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String date = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                Uri albumArt = ContentUris.withAppendedId(songCover, albumId);
                String albumArtWork = albumArt.toString();
                MusicData content = new MusicData(id, title, path, Long.parseLong(duration));
                // Tracks whose duration is still zero or negative after the fallback are dropped.
                // A track with duration 0 and a fallback of 185000 is kept with 185000.
                if (Integer.parseInt(duration) > 0) {
                    songs.add(content);
                }
            }
        }
        // Closed after the loop so the cursor is released whether or not any rows matched.
        if (cursor != null) {
            cursor.close();
        }
        return songs;
    }

    /**
     * Null or empty paths return false, and the suffix check is case-sensitive, so "song.MP3" is
     * false.
     */
    private boolean isMp3(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return path.endsWith(".mp3");
    }

    @Override
    protected void onDestroy() {
        // The player is stopped only while playing, then the reference is dropped in either case.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        player = null;
        // Any exception while deleting is printed, so super.onDestroy still runs.
        if (tempPath != null) {
            try {
                File file = new File(tempPath);
                file.delete();
                getContentResolver().delete(tempUri, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    private void setupLayout() {
        setContentView(R.layout.activity_add_music);
        initViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * False both before loading finishes, while songs is still null, and when the query found
     * nothing.
     */
    private boolean hasSongs() {
        return songs != null && songs.size() > 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                finish();
                break;
            case R.id.ok_btn:
                // With no row tapped, the activity stays open and only shows a toast.
                if (selectedSong != null) {
                    Intent returnIntent = new Intent();
                    // The extra is named "song_uri" but carries the file path from the DATA
                    // column.
                    returnIntent.putExtra("song_uri", selectedSong.getPath());
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else {
                    ToastUtils.show(this, R.string.input_path);
                }
                break;
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public Void onItemIndex(int index) {
        return null;
    }

    /**
     * Keeps one selection at a time, both in selectedPosition and in each MusicData's checked
     * flag, and reports the picked song through the outer selectedSong.
     */
    public class SongAdapter extends RecyclerView.Adapter {

        private ArrayList<MusicData> songs;
        private ItemCallback listener;


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSong((SongViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public SongAdapter(ArrayList<MusicData> songs, ItemCallback listener) {
            this.songs = songs;
            this.listener = listener;
        }

        public SongViewHolder createHolder(ViewGroup parent, int viewType) {
            return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music_list, parent, false));
        }

        /**
         * -1 means no row has been tapped yet, so the first click has no previous row to clear.
         */
        private int selectedPosition = -1;

        public void bindSong(SongViewHolder holder, final int position) {
            final MusicData song = songs.get(position);

            holder.nameText.setText(song.getTitle());
            holder.durationText.setText(DialogUtils.formatDuration(song.getDuration()));
            // The radio state comes from the model rather than the view, so recycled rows show the
            // correct check.
            holder.radioButton.setChecked(song.checked);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping row 2 and then row 5 clears checked on row 2 and redraws it, then
                    // sets selectedPosition to 5 and checks row 5.
                    if (selectedPosition >= 0) {
                        songs.get(selectedPosition).checked = false;
                        notifyItemChanged(selectedPosition);
                    }
                    selectedPosition = position;
                    songs.get(selectedPosition).checked = true;
                    selectedSong = song;
                    notifyItemChanged(selectedPosition);
                }
            });
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        public class SongViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;
            private TextView durationText;
            private RadioButton radioButton;

            public SongViewHolder(View view) {
                super(view);
                nameText = view.findViewById(R.id.tv_name_song);
                durationText = view.findViewById(R.id.tv_time);
                radioButton = view.findViewById(R.id.iv);
            }
        }
    }

    /**
     * Loads songs off the main thread and shows a progress dialog until the query returns.
     */
    public class LoadSongsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SongEditActivity.this);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // songs and currentTitle are written here on the background thread and read in
            // onPostExecute on the main thread after this returns.
            songs = queryMusic();
            if (hasSongs()) {
                firstSong = songs.get(0);
                currentTitle = firstSong.getPath();
            } else {
                currentTitle = "record";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // The RecyclerView gets an adapter only when songs were found; with an empty result it
            // stays without one.
            if (!currentTitle.equals("record")) {
                setupRecyclerView();
                supportInvalidateOptionsMenu();
            } else if (songs != null) {
                int size3 = songs.size();
            }
        }
    }
}
