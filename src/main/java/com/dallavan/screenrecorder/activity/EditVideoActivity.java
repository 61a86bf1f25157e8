/*
 * Hosts the editing screen for one recorded video: it previews the file, lets the user pick a
 * range on a timeline, and runs ffmpeg to trim that range, put a chosen song over the whole video,
 * or turn the range (1 to 20 seconds) into a GIF. Each action goes from onClick through a confirm
 * dialog to cutVideo, mergeAudio or makeGif, which build an output path and an ffmpeg argument
 * array. A matching run*Command method then drives the shared progress dialog and, if the output
 * file exists at the end, opens a share screen and finishes this one. outputPath, outputFile,
 * processedSec and progressCount are shared by all three jobs, and a job is refused while ffmpeg
 * reports a command running. Playback stays inside the timeline handles through a Handler that
 * polls the position every half second.
 */
package com.dallavan.screenrecorder.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.core.AdLoader;
import com.dallavan.screenrecorder.constants.AppConstants;
import com.dallavan.screenrecorder.helper.manager.AppManager;
import com.dallavan.screenrecorder.util.ToastUtils;
import com.dallavan.screenrecorder.util.MediaStoreUtil;
import com.dallavan.screenrecorder.util.DebugLog;
import com.dallavan.screenrecorder.util.DialogUtils;
import com.dallavan.screenrecorder.util.FileUtils;
import com.dallavan.screenrecorder.videoview.MyVideoView_Old;
import com.dallavan.screenrecorder.videoview.VideoControllerView;
import com.dallavan.screenrecorder.videoview.VideoTimelineView;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the click listener for the trim, music, merge and GIF controls, and as the controller's
 * listener, so play and pause taps on VideoControllerView arrive in onPlayClicked and
 * onPauseClicked.
 */
public class EditVideoActivity extends AppCompatActivity implements
		View.OnClickListener, VideoControllerView.ControllerListener {
	/**
	 * Matched in onActivityResult to pick out the song picker's result.
	 */
	private static final int SONG_REQUEST_CODE = 10001;
	/**
	 * Set when a timeline handle is dragged or playback reaches the right handle; the next play
	 * click then seeks to the left handle and clears it.
	 */
	private boolean seeking;
	private Toolbar toolbar;
	TabLayout tabLayout;

	private MyVideoView_Old videoView;
	private VideoTimelineView timelineView;
	private VideoControllerView controllerView;
	String videoPath = "";
	private Uri videoUri;
	private TextView trimVideoView;
	private TextView convertGifView;
	private LinearLayout addMusicLayout;

	private AdLoader adManager = null;
	/**
	 * Whole seconds, from FileUtils.getDuration divided by 1000 with truncation, so 59500 gives
	 * 59. Every edit path refuses to start while this is below 1, which keeps it nonzero as the
	 * divisor in the progress handlers.
	 */
	private long videoDurationSec = 0;

	private ProgressDialog progressDialog;

	private FFmpeg ffmpeg;

	/**
	 * Null until the song picker returns a file a MediaPlayer can prepare; the merge button
	 * refuses to run while it is null.
	 */
	private String musicPath;
	/**
	 * outputFile and outputPath name the file of the latest job; the ffmpeg handlers read
	 * outputFile to register, delete or share it.
	 */
	File outputFile;
	private String outputPath;

	/**
	 * Seconds of output reported so far, passed back to DialogUtils.getProcessedTime as the
	 * previous value; progressCount is that value as a percent of videoDurationSec.
	 */
	private int processedSec = 0;
	int trimStartTimeSec = 0, trimEndTimeSec = 0;
	private int progressCount = 0;

	/**
	 * Created on the first play click by startProgressChecker, so it stays null until then;
	 * onPause checks for that.
	 */
	private Handler handler;
	ImageView addMusicButton;
	ImageView mergeButton;

	/**
	 * Order must match the tab positions handled in setupTabs: 0 trim, 1 music, 2 GIF.
	 */
	private int[] tabIcons = { R.drawable.icon_cut, R.drawable.icon_add_music,
			R.drawable.icon_gif };

	public void cancelNotification(int id) {
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	public void loadAdBanner() {
		AdView mAdView = findViewById(R.id.admob_banner);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * Built with auto-show off, so the interstitial appears only through showFullAd, which does
	 * nothing until this has run.
	 */
	private void loadFullAd() {
		adManager = AdLoader.with(this).setAutoShow(false)
				.build(getString(R.string.full_ad_id));
		adManager.load();
	}

	private void showFullAd() {
		if (adManager != null)
			adManager.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_video);
		setupToolbar();
		tabLayout = findViewById(R.id.tabs);

		Intent intent = getIntent();
		// The extra holds a URI string; its path becomes the file used for preview, duration and
		// every ffmpeg input.
		if (intent.hasExtra("edit_video")) {
			cancelNotification(5002);
			videoUri = Uri.parse(intent
					.getStringExtra("edit_video"));
			videoPath = videoUri.getPath();
			videoDurationSec = FileUtils.getDuration(videoPath) / 1000;
			Log.d("videoUri111=", "" + videoUri);
			// A missing file, like a missing extra below, finishes the activity and returns before
			// tabs, ffmpeg and views are set up, so those fields stay null.
			if (!new File(videoUri.getPath()).exists()) {
				Toast.makeText(EditVideoActivity.this,
						getResources().getString(R.string.video_not_found), Toast.LENGTH_SHORT)
						.show();
				finish();
				DebugLog.log("VIDEO_EDIT_URI_KEY", "2222222");
				return;
			}
		} else {
			Toast.makeText(EditVideoActivity.this,
					getResources().getString(R.string.video_not_found), Toast.LENGTH_SHORT)
					.show();
			finish();
			DebugLog.log("VIDEO_EDIT_URI_KEY", "1111111");
			return;
		}
		// Reached only when the source file exists; initFFmpeg loads the binary that every later
		// job needs.
		setupTabs();
		initFFmpeg();
		initViews();
	}

	private void initViews() {
		loadAdBanner();
		videoView = (MyVideoView_Old) findViewById(R.id.video_view);
		timelineView = findViewById(R.id.video_timeline);
		controllerView = findViewById(R.id.foreground_video);

		// Handing the controller the player and this listener is what routes its play and pause
		// taps here.
		controllerView.setViewVideoView(videoView);
		controllerView.setListener(this);

		setupVideoView();
		setupTimeline();

		trimVideoView = findViewById(R.id.trim_video);
		trimVideoView.setOnClickListener(this);
		addMusicLayout = findViewById(R.id.line_add_music);

		convertGifView = findViewById(R.id.convert_gif);
		convertGifView.setOnClickListener(this);

		addMusicButton = findViewById(R.id.add_music);
		mergeButton = findViewById(R.id.meger);

		addMusicButton.setOnClickListener(this);
		mergeButton.setOnClickListener(this);

		convertGifView = findViewById(R.id.convert_gif);
		convertGifView.setOnClickListener(this);

		// One dialog serves all three jobs; each job's onStart sets its message and cancel button
		// before showing it, and its horizontal bar uses the default 0 to 100 range for
		// progressCount.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(null);
		progressDialog.setCancelable(false);
		progressDialog.setProgress(0);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	private void setupTimeline() {
		// Cleared before the new path is set so thumbnails and handle positions start fresh.
		timelineView.reset();

		timelineView.setVideoPath(videoPath);
		timelineView
				.setOnProgressChangeListener((thumb, progress) -> {
						seeking = true;
						if (videoView.isPlaying()) {
							videoView.pause();
							controllerView.setPausedState();
						}
						// The reported progress is passed straight to seekTo, which takes
						// milliseconds.
						videoView.seekTo((int) (progress));
				});

		// A handle fraction times the video length, divided by 1000 and rounded, gives seconds:
		// 0.25 of 60000 becomes round(15000 / 1000) = 15.
		trimStartTimeSec = Math.round(timelineView.getLeftProgress()
				* timelineView.getVideoLength() / 1000);
		trimEndTimeSec = Math.round(timelineView.getRightProgress()
				* timelineView.getVideoLength() / 1000);
	}

	private void setupVideoView() {
		videoView.setVideoPath(videoPath);
		videoView
				.setMediaListener(new MyVideoView_Old.MediaListener() {
					@Override
					public void onProgress(long milliseconds) {
					}

					@Override
					public void onPlaybackStarted() {
					}

					@Override
					public void onPlaybackStopped() {
					}
				});

		videoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					// With the handle listener off, the player is started and paused at once,
					// leaving the video paused at its start; the flag is turned back on
					// afterwards.
					public void onPrepared(MediaPlayer mediaPlayer) {
						videoView.setHandleListener(false);
						videoView.start();
						videoView.pause();
						videoView.setHandleListener(true);
					}
				});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			// Returning true marks the error as handled, so VideoView shows no error dialog and no
			// completion callback follows.
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				return true;
			}
		});
	}

	private void setupTabs() {
		tabLayout.addTab(tabLayout.newTab().setIcon(tabIcons[0]));
		tabLayout.addTab(tabLayout.newTab().setIcon(tabIcons[1]));
		tabLayout.addTab(tabLayout.newTab().setIcon(tabIcons[2]));

		tabLayout
		.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Each position shows one action panel and hides the other two with INVISIBLE,
				// which keeps their layout space.
				switch (tabLayout.getSelectedTabPosition()) {
				case 0: {
					trimVideoView.setVisibility(View.VISIBLE);
					addMusicLayout.setVisibility(View.INVISIBLE);
					convertGifView.setVisibility(View.INVISIBLE);
					break;
				}
				case 1: {
					addMusicLayout.setVisibility(View.VISIBLE);
					trimVideoView.setVisibility(View.INVISIBLE);
					convertGifView.setVisibility(View.INVISIBLE);
					break;
				}
				case 2: {
					convertGifView.setVisibility(View.VISIBLE);
					trimVideoView.setVisibility(View.INVISIBLE);
					addMusicLayout.setVisibility(View.INVISIBLE);
					break;
				}
				}
			};

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.trim_video: {
			// The handle positions are read when the button is tapped, not when the dialog is
			// confirmed, and the dialog callbacks use these captured values.
			if (videoPath == null) {
				return;
			}

			int startTimeSec = Math.round(timelineView.getLeftProgress()
					* timelineView.getVideoLength() / 1000);
			int endTimeSec = Math.round(timelineView.getRightProgress()
					* timelineView.getVideoLength() / 1000);

			// Playback is paused so the poll loop and player stay still while the dialog is open.
			if (videoView != null && controllerView != null) {
				videoView.pause();
				controllerView.setPausedState();
			}
			new AlertDialog.Builder(EditVideoActivity.this)
					.setTitle(getResources().getString(R.string.trim_video))
					.setMessage(
							getResources()
									.getString(R.string.trim_video_message))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// A video shorter than one whole second cannot be trimmed.
									if (videoDurationSec < 1) {
										ToastUtils
												.showToast(EditVideoActivity.this,
														R.string.cut_fail);
										return;
									} else {
										// Handles at 15 s and 42 s give a length of 27; rounding
										// can make the length 0 when the handles are close, and
										// anything below 1 fails.
										int lengthSec = endTimeSec - startTimeSec;
										if (lengthSec >= 1) {
											// Only one ffmpeg command runs at a time, so a second
											// job is refused with a message rather than started.
											if (ffmpeg.isFFmpegCommandRunning()) {
												ToastUtils
														.showToast(EditVideoActivity.this,
																R.string.video_edit_running);
												return;
											}
											cutVideo(startTimeSec, lengthSec);
										} else {
											ToastUtils
													.showToast(EditVideoActivity.this,
															R.string.cut_fail);
											return;
										}
									}
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Do nothing
								}
							}).show();
			break;
		}
		case R.id.add_music: {
			// The chosen song comes back through onActivityResult under SONG_REQUEST_CODE.
			Intent intent = new Intent(EditVideoActivity.this,
					SongEditActivity.class);
			startActivityForResult(intent, SONG_REQUEST_CODE);
			break;
		}
		case R.id.meger: {
			// Both inputs must be set; musicPath is still null here until a playable song has been
			// picked.
			if (videoPath == null || musicPath == null) {
				ToastUtils.showToast(EditVideoActivity.this, R.string.input_path);
				return;
			}
			if (videoView != null && controllerView != null) {
				videoView.pause();
				controllerView.setPausedState();
			}
			new AlertDialog.Builder(EditVideoActivity.this)
					.setTitle(getResources().getString(R.string.add_music))
					.setMessage(
							getResources()
									.getString(R.string.add_music_message))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (videoDurationSec < 1) {
										ToastUtils
												.showToast(EditVideoActivity.this,
														R.string.video_duration_conver);
										return;
									} else {
										if (ffmpeg.isFFmpegCommandRunning()) {
											ToastUtils
													.showToast(EditVideoActivity.this,
															R.string.video_edit_running);
											return;
										}
										// The merge takes the whole video, not the timeline range.
										mergeAudio(videoPath, musicPath);
									}
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			break;
		}
		case R.id.convert_gif: {
			if (videoPath == null){
				return;
			}
			int startTimeSec = Math.round(timelineView.getLeftProgress()
					* timelineView.getVideoLength() / 1000);
			int endTimeSec = Math.round(timelineView.getRightProgress()
					* timelineView.getVideoLength() / 1000);

			int lengthSec = endTimeSec - startTimeSec;
			// GIF ranges are limited to 20 seconds, and the check below also rejects ranges under
			// 1 second or a video under 1 second.
			if (lengthSec > 20) {
				ToastUtils.showToast(EditVideoActivity.this,
						R.string.video_duration_convert);
				return;
			}
			if(videoDurationSec<1||lengthSec<1){
				ToastUtils.showToast(EditVideoActivity.this,
						R.string.video_duration_conver);
				return;
			}
			if (videoView != null && controllerView != null) {
				videoView.pause();
				controllerView.setPausedState();
			}
			new AlertDialog.Builder(EditVideoActivity.this)
					.setTitle(
							getResources().getString(R.string.convert_gif))
					.setMessage(
							getResources().getString(
									R.string.conver_gif_message))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (ffmpeg.isFFmpegCommandRunning()) {
										ToastUtils
												.showToast(EditVideoActivity.this,
														R.string.video_edit_running);
										return;
									}
									makeGif(startTimeSec, endTimeSec);
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			break;
		}
		}
	}

	/**
	 * Writes a GIF of the range into the screenshot folder under external storage, named with a
	 * prefix, a timestamp and the GIF extension.
	 */
	private void makeGif(int start, int end) {
		File dirImg = new File(Environment.getExternalStorageDirectory()
				+ AppConstants.SCREENSHOT_FOLDER);

		boolean mkdirs = true;
		// mkdir creates only the last folder level; if it fails, no command runs and no message is
		// shown.
		if (!dirImg.exists()) {
			mkdirs = dirImg.mkdir();
		}
		if (mkdirs) {
			// The timestamp has one-second resolution, so runs in different seconds get different
			// names.
			String timeStamp = new SimpleDateFormat("yyyy_MMdd_HHmmss")
					.format(new Date());
			File file = new File(dirImg, AppConstants.GIF_IMAGE_PREFIX + timeStamp
					+ AppConstants.GIF_EXTENSION);

			outputPath = file.getAbsolutePath();

			// -ss and -t before -i seek the input to start and keep end - start seconds;
			// scale=300:-1 makes the width 300 and keeps the aspect ratio; -r 10 writes ten frames
			// per second; -y overwrites an existing file.
			String[] command = { "-ss", "" + start, "-t", "" + (end - start),
					"-y", "-i", videoPath, "-vf", "scale=300:-1", "-r", "10",
					outputPath };
			runGifCommand(command);
			outputFile = new File(outputPath);
		}
	}

	/**
	 * Writes a new MP4 into the recorder folder with the video of mediaPath and the audio of
	 * dubPath; like makeGif, it does nothing if the folder cannot be made.
	 */
	private void mergeAudio(String mediaPath, String dubPath) {
		String outputFolder = Environment.getExternalStorageDirectory()
				+ AppConstants.RECORDER_FOLDER;
		File dir = new File(outputFolder);
		boolean dirReady = true;
		if (!dir.exists()) {
			dirReady = dir.mkdir();
		}
		if (dirReady) {
			String timeStamp = new SimpleDateFormat("yyyy_MMdd_HHmmss")
					.format(new Date());
			File file = new File(dir, AppConstants.MERGE_VIDEO_PREFIX
					+ timeStamp + AppConstants.MP4_EXTENSION);

			outputPath = file.getAbsolutePath();

			// Create Command
			String[] command = { "-i", mediaPath, "-i", dubPath, "-c:v", "copy",
					"-c:a", "aac", "-map", "0:v:0", "-map", "1:a:0",
					"-shortest", outputPath };

			// The arguments take the first video stream of the first input and the first audio
			// stream of the second, copy the video without re-encoding, encode audio as AAC, and
			// with -shortest stop at the end of the shorter input.
			runMergeCommand(command);
			outputFile = new File(outputPath);
		}
	}

	/**
	 * The handler registers the merged video on success, updates the dialog from ffmpeg's progress
	 * lines, and on finish opens the share screen; a command already running is ignored silently.
	 */
	private void runMergeCommand(String[] command) {
		try {
			ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

				@Override
				public void onSuccess(String message) {

					if (EditVideoActivity.this != null) {
						ToastUtils.showToast(getApplicationContext(),
								R.string.add_music_done);
						// The file is added to the media store only if ffmpeg actually left it on
						// disk.
						if (outputFile != null && outputFile.exists()) {
							MediaStoreUtil.addVideo(getContentResolver(),
									getApplicationContext(),
									outputFile.getPath());
						}
					}
				}

				@Override
				public void onProgress(String message) {
					// processedSec and videoDurationSec give a percent: 30 of 60 seconds makes 30
					// * 100 / 60 = 50.
					processedSec = (int) DialogUtils.getProcessedTime(message,
							videoDurationSec, processedSec);
					try {
						// If the division fails, the bar shows 0 and this update is dropped.
						progressCount = (int) (processedSec * 100 / videoDurationSec);
					} catch (Exception e) {
						progressCount = 0;
						return;
					}
					if (progressDialog != null) {
						progressDialog.setProgress(progressCount);
					}

				}

				@Override
				public void onFailure(String message) {
					// The partly written output is deleted, so onFinish opens no screen for it.
					deleteOutputFile();
					ToastUtils.showToast(getApplicationContext(), R.string.audio_faild);
				}

				@Override
				public void onStart() {
					// The cancel button is set again for each job, so it always kills and deletes
					// for the job now running.
					progressDialog
							.setMessage(getString(R.string.creat_video));
					progressDialog.setCancelable(false);
					progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
							getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The process is killed before the partial file is deleted;
									// with the file gone, the exists check in onFinish opens no
									// share screen.
									ffmpeg.killRunningProcesses();
									deleteOutputFile();
									ToastUtils.showToast(getApplicationContext(),
											R.string.cancel_creat_file);
								}
							});
					progressDialog.show();

				}

				@Override
				public void onFinish() {
					// onFinish follows onSuccess or onFailure, so the dialog is closed here in
					// both cases. The share screen then opens with outputFile's path, unless a
					// failure deleted it.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (!outputFile.exists()) return;
					Intent returnIntent = new Intent(getApplicationContext(),
							ShareVideoAcitivity.class);
					returnIntent.putExtra("edit_video",
							outputFile.getPath());
					startActivity(returnIntent);
					finish();
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e1) {
			// Do nothing
		}
	}

	/**
	 * Writes the trimmed MP4 into the recorder folder; mkdirs creates any missing parent levels,
	 * and its result is not checked.
	 */
	private void cutVideo(int start, int length) {
		File dir = new File(Environment.getExternalStorageDirectory()
				+ AppConstants.RECORDER_FOLDER);
		String timeStamp = new SimpleDateFormat("yyyy_MMdd_HHmmss")
				.format(new Date());
		dir.mkdirs();
		File file = new File(dir, AppConstants.CUT_VIDEO_PREFIX + timeStamp
				+ AppConstants.MP4_EXTENSION);

		// Output file path
		outputPath = file.getAbsolutePath();

		// Create Command
		String[] command = { "-ss", "" + start, "-y", "-i", videoPath, "-t",
				"" + length, "-c", "copy", outputPath };
		// -ss before -i seeks the input to start, -t keeps length seconds, -c copy copies all
		// streams without re-encoding, and -y overwrites an existing file.
		runCutCommand(command);
		outputFile = new File(outputPath);
	}

	/**
	 * Same flow as the cut job, but the result is added as an image, scanned, and shared through
	 * ShareImageActivity under the "image_video" extra.
	 */
	private void runGifCommand(String[] command) {
		try {
			ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

				@Override
				public void onSuccess(String message) {
					if (outputFile != null) {
						ToastUtils.showToast(getApplicationContext(),
								R.string.convert_gift_done);
						DebugLog.log("DONE 11111111111");
						MediaStoreUtil.addImage(getContentResolver(),
								getApplicationContext(), outputFile.getPath());
						scanMediaFile();
					}
				}

				@Override
				public void onProgress(String message) {
					processedSec = (int) DialogUtils.getProcessedTime(message,
							videoDurationSec, processedSec);
					// The 1-second minimum checked in onClick keeps videoDurationSec nonzero here.
					progressCount = (int) (processedSec * 100 / videoDurationSec);
					if (progressDialog != null) {
						progressDialog.setProgress(progressCount);
					}
				}

				@Override
				public void onFailure(String message) {
					// The partly written output is deleted, so onFinish opens no screen for it.
					deleteOutputFile();
					ToastUtils.showToast(getApplicationContext(), R.string.convert_gif_fail);
				}

				@Override
				public void onStart() {
					progressDialog.setMessage(getString(R.string.creat_gif));
					progressDialog.setCancelable(false);
					progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
							getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ffmpeg.killRunningProcesses();
									ToastUtils.showToast(getApplicationContext(),
											R.string.cancel_convert);
									deleteOutputFile();
								}
							});
					progressDialog.show();
				}

				@Override
				public void onFinish() {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// A deleted or unwritten GIF ends the job here, with the dialog closed and no
					// share screen.
					if (!outputFile.exists()) return;
					Intent returnIntent = new Intent(getApplicationContext(),
							ShareImageActivity.class);
					returnIntent.putExtra(
							"image_video",
							outputFile.getPath());
					startActivity(returnIntent);
					finish();
					// After the share screen starts, the AppManager callback is told that files
					// changed.
					AppManager.getInstance().getCallback().notifyChanged();
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			// Do nothing
		}
	}

	/**
	 * Same flow as the merge job; here the done toast is shown in onFinish, only once the trimmed
	 * file is known to exist.
	 */
	private void runCutCommand(String[] command) {
		try {
			ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

				@Override
				public void onSuccess(String message) {
					// Registers the trimmed video with the media store and the media scanner.
					if (outputFile != null) {
						DebugLog.log("DONE 11111111111");
						MediaStoreUtil.addVideo(getContentResolver(),
								getApplicationContext(), outputFile.getPath());
						scanMediaFile();
					}
				}

				@Override
				public void onProgress(String message) {
					processedSec = (int) DialogUtils.getProcessedTime(message,
							videoDurationSec, processedSec);
					progressCount = (int) (processedSec * 100 / videoDurationSec);
					if (progressDialog != null) {
						progressDialog.setProgress(progressCount);
					}
				}

				@Override
				public void onFailure(String message) {
					// The partly written output is deleted, so onFinish opens no screen for it.
					deleteOutputFile();
					ToastUtils.showToast(getApplicationContext(), R.string.trim_fail);
				}

				@Override
				public void onStart() {
					progressDialog
							.setMessage(getString(R.string.creat_video));
					progressDialog.setCancelable(false);
					progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
							getString(android.R.string.cancel),
							(dialog, which) -> {
							ffmpeg.killRunningProcesses();
							ToastUtils.showToast(getApplicationContext(),
							R.string.cancel_creat_file);
							deleteOutputFile();
							});
					progressDialog.show();
				}

				@Override
				public void onFinish() {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					DebugLog.log("DONE 222222222222");
					// A deleted or unwritten file ends the job here, so only a real output reaches
					// the share screen.
					if (!outputFile.exists()) return;
					ToastUtils.showToast(getApplicationContext(), R.string.trim_done);

					Intent intent = new Intent(getApplicationContext(),
							ShareVideoAcitivity.class);
					intent.putExtra("edit_video",
							outputFile.getPath());
					startActivity(intent);

					finish();
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			// Do nothing
		}
	}

	/**
	 * Removes the current job's output; on failure and on cancel, this keeps a partial file off
	 * disk and away from the share screen.
	 */
	private void deleteOutputFile() {
		if (outputFile != null && outputFile.exists()) {
			outputFile.delete();
		}
	}

	/**
	 * Back navigation simply finishes the activity; the interstitial is prepared here too, without
	 * being shown.
	 */
	private void setupToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.edit_video);
		toolbar.setNavigationIcon(R.drawable.ic_back);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadFullAd();
	}

	/**
	 * The ffmpeg instance is fetched once and the binary is loaded; a load failure or an
	 * unsupported device shows a dialog, while the activity stays open.
	 */
	private void initFFmpeg() {
		try {
			if (ffmpeg == null) {
				ffmpeg = FFmpeg.getInstance(this);
			}
			ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
				@Override
				public void onFailure() {
					showUnsupportedDialog();
				}

				@Override
				public void onSuccess() {
				}
			});
		} catch (FFmpegNotSupportedException e) {
			showUnsupportedDialog();
		} catch (Exception e) {
		}
	}

	/**
	 * Only informs the user; the OK button dismisses the dialog and the screen stays open.
	 */
	private void showUnsupportedDialog() {
		new android.app.AlertDialog.Builder(EditVideoActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.trim_fail))
				.setMessage(getString(R.string.devide_not_support))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void scanMediaFile() {

		// Tell the media scanner about the new file so that it is
		// immediately available to the user.

		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(outputFile.getPath());
		// Passing null MIME types lets the scanner infer the type from the file extension; the
		// completion callback does nothing.
		MediaScannerConnection.scanFile(
				EditVideoActivity.this,
				arrayList.toArray(new String[arrayList.size()]),
				null,
				(path, uri) -> {

				});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result that carries data is handled; the path is checked by preparing a MediaPlayer
		// on it.
		if (requestCode == SONG_REQUEST_CODE && data != null) {
			musicPath = data.getStringExtra("song_uri");
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(musicPath);
				player.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtils.showToast(getApplicationContext(), R.string.audio_faild);
				// An unplayable file clears musicPath, so the merge button asks for input again.
				musicPath = null;
			}
			// The probe player is released whether or not prepare succeeded.
			player.release();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen pauses playback and sets the controller's icon to match.
		if (videoView != null && controllerView != null) {
			videoView.pause();
			controllerView.setPausedState();
		}
		// The paused video never reaches the right handle, so the poll loop stops here. The next
		// play click starts it again.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onControllerHidden() {

	}

	@Override
	public void onPlayClicked() {
		// After a drag or after reaching the right handle, playback restarts at the left handle;
		// otherwise it resumes where it stopped.
		if (videoView != null && controllerView != null) {
			if (seeking) {
				// The left fraction times the duration gives milliseconds: 0.5 of 10000 seeks to
				// 5000.
				videoView.seekTo((int) ((timelineView.getLeftProgress() * 100 * videoView
						.getDuration()) / 100));
				videoView.start();
				controllerView.setPlayingState();
				seeking = false;
			} else {
				videoView.start();
				controllerView.setPlayingState();
			}
		}
		// The poll loop starts on every play click, so playback is stopped again at the right
		// handle.
		startProgressChecker();
	}

	/**
	 * Polls twice a second and stops playback once it reaches the right handle.
	 */
	private void startProgressChecker() {

		if (handler == null) {
			handler = new Handler();
		}

		// Pending checks are cleared first, so repeated play clicks leave only one loop running.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The right fraction times the duration is the stop point: 0.8 of 10000 stops at
				// 8000 ms; reaching it marks seeking so the next play starts from the left handle.
				if (videoView.getCurrentPosition() >= (timelineView
						.getRightProgress() * 100 * videoView.getDuration()) / 100) {
					seeking = true;
					pauseVideo();
					handler.removeCallbacksAndMessages(null);
				} else {
					// Still inside the range, so the next check is scheduled 500 ms later.
					handler.postDelayed(this, 500);
				}
			}
		}, 500);
	}

	/**
	 * Pauses the player and sets the controller to its paused state, as the poll loop does at the
	 * right handle.
	 */
	public void pauseVideo() {
		if (videoView != null && controllerView != null) {
			videoView.pause();
			controllerView.setPausedState();
		}
	}

	@Override
	public void onPauseClicked() {
		if (videoView != null && controllerView != null) {
			videoView.pause();
			controllerView.setPausedState();
		}
	}

}
