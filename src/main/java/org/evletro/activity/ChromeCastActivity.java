/*
 * Drives a Cast receiver as a remote viewer for a list of gallery items. It connects a
 * GoogleApiClient to the device passed in the intent, launches the receiver app, and then loads
 * photos or videos from infoList by building file URLs and handing them to a RemoteMediaPlayer.
 * Navigation, a timed slideshow, play/pause, seeking and a quality toggle all update
 * currentPosition and a shared set of boolean flags. The player's status callbacks read those same
 * flags to decide what to load next, and each move is broadcast back to the gallery with its new
 * position. teardown stops the receiver app, disconnects and finishes; it runs on lifecycle stops,
 * connection failure and receiver disconnection, while the route callback and the quit dialog
 * disconnect and finish directly.
 */
package org.evletro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.MyListManager;
import org.evletro.library.Config;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class ChromeCastActivity extends FragmentActivity
{
	private static final String TAG = "ChromeCastActivity";
    /**
     * Slideshow period in milliseconds: after each photo load succeeds, the next advance is
     * scheduled 4000 ms later.
     */
    public static final int INTERVAL = 4000;
	/**
	 * Broadcast action sent after every position change, carrying the new index in the "position"
	 * extra so the gallery can follow along.
	 */
	public static final String intentChromecastActivity = "broadcastToSwitchInGallery";
    /**
     * typePhoto is only ever assigned one of these two constants, which is why
     * isVideoFormatAllowHQ and getBestVideoFormat can compare it with ==.
     */
    private static final String typeMedium = "medium";
    private static final String typeLarge = "large";
    /**
     * Either "large" or "medium", chosen in onCreate from the layout, the network and a stored
     * preference; it steers which video quality getBestVideoFormat picks, while photo URLs always
     * ask for type=large.
     */
    private String typePhoto;
    /**
     * Gate for the next and previous buttons; it is cleared while displayVideo loads and set again
     * by player status updates or by load exceptions.
     */
    boolean touchAvailable = false;
    /**
     * True while the receiver reports PLAYING; the play/pause button, the HQ toggles and the IDLE
     * handler all branch on it.
     */
    private boolean isPlayingVideo = false;
    /**
     * Set while the user drags the seek bar so the self-advancing progress timer stops overwriting
     * the thumb; the next PLAYING status clears it.
     */
    private boolean isTrackingCursor = false;
    /**
     * Starts true, so teardown tries to stop the receiver app whenever the client is connected,
     * even before a launch result has arrived.
     */
    private boolean mApplicationStarted = true;
    /**
     * Slideshow mode: while true, each successful photo load schedules the next advance on
     * diapoTimer.
     */
    private boolean diapoMode = false;
    /**
     * The user's quality choice; true makes getBestVideoFormat pick the higher of the available
     * formats.
     */
    private boolean HQAvailable = true;
    /**
     * Marks a quality toggle in progress, so the IDLE status that follows stopVideo reloads the
     * video instead of showing the photo, and a failed photo load does not show the retry overlay.
     */
    private boolean onHQTouch = false;
    /**
     * Set when playback is stopped on purpose (by navigation, a quality switch or a successful
     * stop), so the next IDLE status is not taken as the end of the video.
     */
    private boolean videoStopped = false;
    private boolean passThroughIdle = false;
    /**
     * Set when the format list comes back empty or its request fails; displayVideo then shows a
     * toast instead of loading, until displayPhoto clears the flag.
     */
    private boolean videoOnError = false;
    /**
     * Set in onPause and cleared at the end of onStop; onStop tears the session down only while it
     * is false.
     */
    private boolean onPause = false;
    /**
     * Id passed to showDialog and handled in onCreateDialog for the disconnect confirmation.
     */
    private static final int DIALOG_QUIT_CAST = 0;


    /**
     * The last MediaInfo built by displayPhoto or displayVideo and handed to the player.
     */
    private MediaInfo mediaInfo;
    private String mSessionId;
    private CastDevice mSelectedDevice;
    private GoogleApiClient mApiClient;
    /**
     * Set to null by teardown, which is why dispatchKeyEvent checks it before touching the volume.
     */
    private RemoteMediaPlayer mRemoteMediaPlayer;
    private MediaRouteButton mMediaRouteButton;
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MyMediaRouterCallback mMediaRouterCallback;

    private Button nextButton;
    private Button previousButton;
    private RelativeLayout backButton;
    private RelativeLayout refreshLayout;
    private Button playPauseButton;
    private Button HQOffButton;
    private Button HQOnButton;

    private ProgressBar loader;
    private SeekBar seekCast;
    private RelativeLayout seekLayout;
    private TextView textProgress;
    private TextView textDuration;
    private TextView textCount;
    private RelativeLayout translucentLayout;
    private RelativeLayout layoutControle;

    /**
     * Index into infoList of the item on the receiver; it wraps at both ends on navigation and
     * during the slideshow.
     */
    private int currentPosition;
    /**
     * Replaced by a fresh Timer on each successful slideshow photo load, because a cancelled Timer
     * cannot schedule again.
     */
    private Timer diapoTimer;
    /**
     * Drives the one-second self-advance of the seek bar while a video plays.
     */
    private Timer videoTimer;
    /**
     * Delays navigation loads by 500 ms; each tap cancels the pending load, so only the last
     * position in a burst of taps is loaded.
     */
    private Timer navTimer;
    /**
     * Items from MyListManager, each a map read by key: "evletro_type", "rotation", "fileid",
     * "albumid", "filename", "type_mime" and "format_list", which loadVideoFormat writes when it
     * is missing.
     */
    private ArrayList<Map<String, Object>> infoList;
    
    // Variable for ChromeCast
    private ConnectionCallbacks mConnectionCallbacks;
    private ConnectionFailedListener mConnectionFailedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        
        // Determine device: Tablet or Phone ?
        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics feed Config.tab, which picks the tablet or the phone layout and starts
        // typePhoto at large or medium.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if(Config.tab(metrics, getApplicationContext()))
        {
        	typePhoto = typeLarge;
        	setContentView(R.layout.chrome_cast_activity_tablet);
        }
        else
        {
        	typePhoto = typeMedium;
            // If connect on Wi-Fi, load the best quality
			if(Config.internet(ChromeCastActivity.this))
			{
				if(Config.IS_WIFI && Config.IS_BIG_SCREEN)
				{
					typePhoto = typeLarge;
				}
				else
				{
					typePhoto = typeMedium;
				}
			}
			
			setContentView(R.layout.chrome_cast_activity);
        }
        
        // if define the size to display
        SharedPreferences preferences = getSharedPreferences("params", 0);
        // A stored sizeIndex of 1 forces medium and 2 forces large; the default of 0 keeps the
        // choice made above.
        int sizeIndex = preferences.getInt("sizeIndex", 0);
        
        if(sizeIndex == 1)
        {
        	typePhoto = typeMedium;
        }
        else if(sizeIndex == 2)
        {
        	typePhoto = typeLarge;
        }
        
        // Setup route to ChromeCast
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        // The selector matches only routes for the receiver app whose id is R.string.app_id, so
        // the route button lists only those devices.
        mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(getString(R.string.app_id))).build();
        mMediaRouterCallback = new MyMediaRouterCallback();
        
        mMediaRouteButton = (MediaRouteButton) findViewById(R.id.chromecast_button);
        mMediaRouteButton.setRouteSelector(mMediaRouteSelector);
        
        // Created before the client connects; its message callbacks are attached later in
        // ConnectionCallbacks, once the receiver app is running.
        mRemoteMediaPlayer = new RemoteMediaPlayer();

        // Status updates are where the UI follows the receiver: PLAYING enables the controls,
        // PAUSED flips the button, and IDLE decides between reloading at a new quality and
        // returning to the item's photo.
        mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {

            @Override
            public void onStatusUpdated()
            {
                MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                if(mediaStatus != null)
                {
                    int state = mediaStatus.getPlayerState();

                    switch(state)
                    {
                        case MediaStatus.PLAYER_STATE_PLAYING:
                            seekCast.setAlpha(1.0f);
        					seekCast.setEnabled(true);
                            playPauseButton.setEnabled(true);
                            playPauseButton.setAlpha(1.0f);
                            loader.setVisibility(View.GONE);

                            // The HQ toggle is offered only when the item has at least two
                            // formats; HQOn shows while the higher quality is selected and HQOff
                            // while the lower one is.
                            if(isVideoFormatAllowHQ(String.valueOf(infoList.get(currentPosition).get("format_list"))))
                            {
                            	if(HQAvailable)
            	                {
            	                    HQOffButton.setVisibility(View.INVISIBLE);
            	                    HQOnButton.setVisibility(View.VISIBLE);
            	                }
            	                else
            	                {
            	                    HQOffButton.setVisibility(View.VISIBLE);
            	                    HQOnButton.setVisibility(View.INVISIBLE);
            	                }
                            }
                        	else
                        	{
                        		HQOffButton.setVisibility(View.INVISIBLE);
                				HQOnButton.setVisibility(View.INVISIBLE);
                        	}
                            
                            isTrackingCursor = false;
                            isPlayingVideo = true;
                            touchAvailable = true;
                            videoStopped = false;
                            loader.setVisibility(View.GONE);
                            playPauseButton.setBackgroundResource(R.drawable.chromecast_pause_button);
                            // Stream duration and position are in milliseconds, so the seek bar's
                            // range and progress are too, matching displayDuration and the 1000 ms
                            // steps in onProgressChanged.
                            seekCast.setMax((int) mRemoteMediaPlayer.getStreamDuration());
                            seekCast.setProgress((int) mRemoteMediaPlayer.getApproximateStreamPosition());
                            textDuration.setText(displayDuration((int) mRemoteMediaPlayer.getStreamDuration()));

                            break;

                        case MediaStatus.PLAYER_STATE_PAUSED:
                            playPauseButton.setBackgroundResource(R.drawable.chromecast_play_button);
                            isPlayingVideo = false;

                            break;

                        case MediaStatus.PLAYER_STATE_IDLE:
                            seekCast.setAlpha(0.5f);
                            seekCast.setEnabled(false);

                            // A deliberate stop: the flag is consumed here, and a pending quality
                            // switch reloads the same index so that getBestVideoFormat picks the
                            // newly chosen format.
                            if(videoStopped)
            	            {
                            	playPauseButton.setBackgroundResource(R.drawable.chromecast_play_button);
                            	videoStopped = false;
                            	
                            	if(onHQTouch)
								{
                            		onHQTouch = false;
                            		displayVideo(currentPosition);
								}
            	            }
            	            else if(isPlayingVideo)
            	            {
            	            	playPauseButton.setBackgroundResource(R.drawable.chromecast_play_button);

            	            	displayPhoto(currentPosition);
            	            }

                            touchAvailable = true;
                            isPlayingVideo = false;

                            break;
                    }

                }
            }
        });

        mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {

            @Override
            public void onMetadataUpdated()
            {
                mRemoteMediaPlayer.getMediaInfo();
            }
        });


        refreshLayout = (RelativeLayout) findViewById(R.id.refreshLayout);
        HQOffButton = (Button) findViewById(R.id.buttonHQOff);
		HQOnButton = (Button) findViewById(R.id.buttonHQOn);
		nextButton = (Button) findViewById(R.id.buttonNext);
		previousButton = (Button) findViewById(R.id.buttonPrevious);
		playPauseButton = (Button) findViewById(R.id.buttonPlayPause);
		backButton = (RelativeLayout) findViewById(R.id.backButton);
		seekCast = (SeekBar) findViewById(R.id.seekCast);
		seekLayout = (RelativeLayout) findViewById(R.id.seekLayout);
		textProgress = (TextView) findViewById(R.id.textProgress);
        textDuration = (TextView) findViewById(R.id.textDuration);
        textCount = (TextView) findViewById(R.id.labelCount);
        loader = (ProgressBar) findViewById(R.id.loader);
        translucentLayout = (RelativeLayout) findViewById(R.id.translucentLayout);
        layoutControle = (RelativeLayout) findViewById(R.id.layoutControle);
                

		// The seek bar starts disabled, at half opacity and with a zero range, until a video
		// reports PLAYING.
		seekCast.setAlpha(0.5f);
		seekCast.setEnabled(false);
		seekCast.setMax(0);
        
        // create a new Timer for the photo slideshow
        diapoTimer = new Timer();

        infoList = new ArrayList<Map<String, Object>>();
        // The list from MyListManager replaces the empty one just created; the intent's "position"
        // picks the starting item (default 0) and "castdevice" picks the device to connect to.
        infoList = (ArrayList<Map<String, Object>>) new MyListManager().getList();
        currentPosition = getIntent().getIntExtra("position", 0);
        mSelectedDevice = getIntent().getParcelableExtra("castdevice");

        // display the number of video or picture vs the total of the gallery
        String counter = (currentPosition+1) + "/" + infoList.size();
        textCount.setText(counter);

        // if item is video, display the SeekBar else hide
        if(infoList.get(currentPosition).get("evletro_type").toString().equals("video"))
		{
        	seekLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			seekLayout.setVisibility(View.INVISIBLE);

			seekCast.setAlpha(0.5f);
			seekCast.setEnabled(false);
			seekCast.setMax(0);
			
			seekCast.setProgress(0);
	        textDuration.setText(displayDuration(0));
		}

        // Setup listener for ChromeCast
        mConnectionCallbacks = new ConnectionCallbacks();
        mConnectionFailedListener = new ConnectionFailedListener();

        // mCastClientListener is a field initializer, so it is already set when onCreate runs even
        // though it is declared further down.
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);

        mApiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(Cast.API, apiOptionsBuilder.build()).addConnectionCallbacks(mConnectionCallbacks).addOnConnectionFailedListener(mConnectionFailedListener).build();
        // connect() returns at once; the receiver app is launched and the first item displayed
        // later, from ConnectionCallbacks.onConnected.
        mApiClient.connect();

        // Receivers
        IntentFilter filter = new IntentFilter("evletro_account_created");
        // One receiver handles all three actions and is unregistered in onDestroy.
        registerReceiver(broadcastReceiver, filter);
        IntentFilter filter2 = new IntentFilter(LoaderActivity.intentLaunchFromFriend);
        registerReceiver(broadcastReceiver, filter2);
        IntentFilter filter3 = new IntentFilter("launch_from_upload");
        registerReceiver(broadcastReceiver, filter3);

        // Listeners are wired last, after every view field they touch has been looked up.
        setEvents();

    }
    
    /**
     * These listeners share flags with the status listener. Navigation sets videoStopped so that a
     * following IDLE status counts as a deliberate stop, and the HQ buttons rely on that IDLE
     * status to reload the video.
     */
    public void setEvents()
	{
		// Turn HQ on
		HQOffButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Selecting the higher quality: if a video plays, stopVideo leads to an IDLE
				// status that reloads it; otherwise it loads right away. Both paths read
				// HQAvailable in getBestVideoFormat.
				HQAvailable = true;
				onHQTouch = true;
				videoStopped = true;
				loader.setVisibility(View.VISIBLE);
				HQOffButton.setVisibility(View.GONE);
				HQOnButton.setVisibility(View.GONE);

				if(isPlayingVideo)
				{
					stopVideo();
				}
				else
				{
					displayVideo(currentPosition);
				}
			}
		});
		
		// Turn HQ off
		HQOnButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same flow as the other toggle, but with HQAvailable false so that the lower
				// format is picked.
				HQAvailable = false;
				onHQTouch = true;
				videoStopped = true;
				loader.setVisibility(View.VISIBLE);
				HQOffButton.setVisibility(View.GONE);
				HQOnButton.setVisibility(View.GONE);

				if(isPlayingVideo)
				{
					stopVideo();
				}
				else
				{
					displayVideo(currentPosition);
				}
			}
		});
		
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the confirmation built in onCreateDialog; the back key goes the same way.
				showDialog(DIALOG_QUIT_CAST);
			}
		});

		nextButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignore touches while a video is loading
				if(touchAvailable)
				{
					// A pending delayed load from an earlier tap is cancelled, so quick taps only
					// load the final position.
					if(navTimer != null)
					{
						navTimer.cancel();
					}
					
					videoStopped = true;
					// Leaving slideshow mode stops the timer so it cannot advance past the item
					// the user picked.
					stopDiapo();
					currentPosition ++;

					// Wraps past the end: with 5 items, index 4 goes to 0.
					if(currentPosition >= infoList.size())
					{
						currentPosition = 0;
					}
					
					HQOffButton.setVisibility(View.INVISIBLE);
					HQOnButton.setVisibility(View.INVISIBLE);
					loader.setVisibility(View.VISIBLE);
					
					String counter = (currentPosition+1) + "/" + infoList.size();
					textCount.setText(counter);

					// Tell the gallery to switch to the new position
					Intent broadcastIntent = new Intent(intentChromecastActivity);
					broadcastIntent.putExtra("position", currentPosition);
					sendBroadcast(broadcastIntent);
					
					// After 500 ms the load runs on the UI thread, and the timer is then
					// cancelled.
					navTimer = new Timer();
					navTimer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									displayPhoto(currentPosition);
									navTimer.cancel();
								}
							});
						}
					}, 500);
				}
			}
		});
		
		previousButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignore touches while a video is loading
				if(touchAvailable)
				{
					if(navTimer != null)
					{
						navTimer.cancel();
					}
					
					videoStopped = true;
					stopDiapo();
					currentPosition --;

					// Wraps below zero: with 5 items, index 0 goes to 4.
					if(currentPosition < 0)
					{
						currentPosition = (infoList.size()-1);
					}
					
					HQOffButton.setVisibility(View.INVISIBLE);
					HQOnButton.setVisibility(View.INVISIBLE);

					loader.setVisibility(View.VISIBLE);
					
					String counter = (currentPosition+1) + "/" + infoList.size();
					textCount.setText(counter);

					// Tell the gallery to switch to the new position
					Intent broadcastIntent = new Intent(intentChromecastActivity);
					broadcastIntent.putExtra("position", currentPosition);
					sendBroadcast(broadcastIntent);
					
					navTimer = new Timer();
					navTimer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									displayPhoto(currentPosition);
									navTimer.cancel();
								}
							});
							
						}
					}, 500);
				}
			}
		});
		
		playPauseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// For a video outside slideshow mode, the button resumes a paused stream, pauses a
				// playing one, or loads the video when the player is in another state; for a photo
				// it starts or stops the slideshow. In slideshow mode it stops the slideshow.
				if(((Map<String, Object>) infoList.get(currentPosition)).get("evletro_type").toString().equals("video"))
				{
					if(!diapoMode)
					{
						if(!isPlayingVideo)
						{
							// With no media status yet, pressing the button on a stopped video
							// does nothing.
							if((mRemoteMediaPlayer != null) && (mRemoteMediaPlayer.getMediaStatus() != null))
							{
								if(mRemoteMediaPlayer.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED)
								{
									resumeVideo();
								}
								else
								{
									displayVideo(currentPosition);
								}
							}
						}
						else
						{
							pauseVideo();
						}
					}
					else
					{
						stopDiapo();
					}
				}
				else
				{
					if(!diapoMode)
					{
						launchDiapo();
					}
					else
					{
						stopDiapo();
					}
				}
			}
		});
		
		seekCast.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {
			@Override
			public void onStopTrackingTouch(SeekBar sb)
			{
                // Progress is in milliseconds, the same unit the seek bar got from
                // getStreamDuration.
                mRemoteMediaPlayer.seek(mApiClient, sb.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb)
			{
				// isPlayingVideo is cleared too, so onProgressChanged stops scheduling ticks while
				// the user drags; a later PLAYING status sets both flags back.
				isTrackingCursor = true;
				isPlayingVideo = false;
			}

			@Override
			public void onProgressChanged(SeekBar sb, final int progress, boolean arg2)
			{
				textProgress.setText(displayProgress(progress));
				
				// SeekBar go +1 seconde like a player
				if((progress < seekCast.getMax()) && (!isTrackingCursor) && isPlayingVideo)
				{
					if(videoTimer != null)
					{
						videoTimer.cancel();
					}
					
					videoTimer = new Timer();
					videoTimer.schedule(new TimerTask()
					{
						public void run()
						{
							seekCast.setProgress(progress+1000);
						}
					}, 1000);
				}
			}
		});
	}

    /**
     * Formats milliseconds as mm:ss: 125000 ms is 125 s, which gives "02:05". Minutes are not
     * wrapped into hours, so 3723000 ms gives "62:03".
     */
    public String displayDuration(long millis)
	{
	    int minutes_duration = (int) (millis/1000)/60;
	    int seconds_duration = (int) (millis/1000)%60;
	    
	    String duration = String.format("%02d:%02d", minutes_duration, seconds_duration);
	    return duration;
    }

    /**
     * Same mm:ss formatting as displayDuration, used for the current-position label while the seek
     * bar moves.
     */
    public String displayProgress(long millis)
	{
	    int minutes_duration = (int) (millis/1000)/60;
	    int seconds_duration = (int) (millis/1000)%60;

	    String duration = String.format("%02d:%02d", minutes_duration, seconds_duration);
	    return duration;
    }

    /**
     * The slideshow starts by loading the current photo; because diapoMode is already true, the
     * success callback in displayPhoto then schedules the advance.
     */
    public void launchDiapo()
	{
		diapoMode = true;

    	// Display photo
    	displayPhoto(currentPosition);
    	
    	// Display loader
    	loader.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Cancelling diapoTimer ends the advance chain, and clearing diapoMode makes any tick already
	 * queued on the UI thread return early.
	 */
	public void stopDiapo()
	{
		// Hide loader
		loader.setVisibility(View.GONE);

    	// Set the image of the button
		playPauseButton.setBackgroundResource(R.drawable.chromecast_play_button);
		
		// Stop the diaporamaTimer
		diapoTimer.cancel();
		
		// Set diapoMode to false
		diapoMode = false;
	}

    /**
     * Loads the item at index onto the receiver as a JPEG photo, using the large image even for
     * videos. On success it schedules the next slideshow step, readies the video controls, or just
     * enables play; on failure it shows the retry overlay or ends the slideshow. A result that
     * arrives for an old index reloads the current one.
     */
    public void displayPhoto(final int index)
	{
		// Clearing the error flag lets a video that failed earlier be tried again after the user
		// returns to it.
		videoOnError = false;

		HQOffButton.setVisibility(View.GONE);
		HQOnButton.setVisibility(View.GONE);

		// Display loader
		new Handler(getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				loader.setVisibility(View.VISIBLE);
			}
		});

    	// Outside slideshow mode the controls are reset: play is disabled until the load succeeds,
    	// and the seek bar is shown only for videos, emptied and set to 00:00.
    	if(!diapoMode)
		{
    		playPauseButton.setBackgroundResource(R.drawable.chromecast_play_button);
    		playPauseButton.setEnabled(false);
    		playPauseButton.setAlpha(0.5f);
    		
    		if(infoList.get(index).get("evletro_type").toString().equals("video"))
			{
    			seekLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				seekLayout.setVisibility(View.INVISIBLE);
			}
    		
    		seekCast.setAlpha(0.5f);
    		seekCast.setEnabled(false);
			seekCast.setMax(0);
			
			seekCast.setProgress(0);
	        textDuration.setText(displayDuration(0));
		}

        int rotation = Integer.parseInt(infoList.get(index).get("rotation").toString());

        // The stored rotation is brought into 0 to 359 and then subtracted from 360, so any
        // non-zero value ends up between 1 and 360. For example, 90 gives floor(0.25)=0, stays 90
        // and becomes 270; -90 gives floor(-0.25)=-1, becomes 270 and then 90; 720 becomes 0 and
        // then 360. A value of 0 is sent unchanged.
        if(rotation != 0)
        {
            rotation = 360 - (rotation - (360 * ((int) StrictMath.floor(rotation/360d))) < 0 ? 360 + (rotation - (360 * ((int) StrictMath.floor(rotation/360d)))) : rotation - (360 * ((int) StrictMath.floor(rotation/360d))));
        }

        // Photos always request type=large with the computed rotation; Config supplies the API
        // base, the key and the session.
        String url = Config.URL_API+"file.php?apikey="+Config.APIKEY+"&sessionid="+Config.SESSION_ID+"&fileid="+infoList.get(index).get("fileid").toString()+"&albumid="+infoList.get(index).get("albumid").toString()+"&type=large&rotation="+String.valueOf(rotation);

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, infoList.get(index).get("filename").toString());

        mediaInfo = new MediaInfo.Builder(url).setContentType("image/jpg").setStreamType(MediaInfo.STREAM_TYPE_NONE).setMetadata(mediaMetadata).build();

        // Skipped when the user has already moved on, since a newer call does the load.
        if(index == currentPosition)
        {
            try
            {
                mRemoteMediaPlayer.load(mApiClient, mediaInfo, true).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
                {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult)
                    {
                        if(mediaChannelResult.getStatus().isSuccess())
                        {
                        	// Covers a result that arrives after currentPosition changed: the
                        	// current item is loaded instead of updating the controls for a stale
                        	// one.
                        	if(index != currentPosition)
                            {
                                displayPhoto(currentPosition);
                            }
                            else
                            {
                                refreshLayout.setVisibility(View.GONE);

                                // If diapoTimer exists we delete it
                                if(diapoTimer != null)
                                {
                                    // Cancelling on every success leaves at most one slideshow
                                    // timer alive; in slideshow mode a new one is created just
                                    // below.
                                    diapoTimer.cancel();
                                }

                                if(diapoMode)
                                {
                                    // Hide the loader
                                    loader.setVisibility(View.GONE);

                                    // Reinitialize the SeekBar
                                    seekCast.setAlpha(0.5f);
                                    seekCast.setEnabled(false);
                                    seekCast.setMax(0);
                                    seekCast.setProgress(0);
                                    textDuration.setText(displayDuration(0));

                                    // Set the button in play mode
                                    playPauseButton.setBackgroundResource(R.drawable.chromecast_pause_button);

                                    // Although it is scheduled at a fixed period, each tick calls
                                    // displayPhoto, whose success cancels and recreates this
                                    // timer. In practice, each advance therefore comes INTERVAL
                                    // after the previous photo finished loading.
                                    diapoTimer = new Timer();
									diapoTimer.schedule(new TimerTask()
									{
										@Override
										public void run()
										{
											runOnUiThread(new Runnable(){
												public void run()
												{
													if(!diapoMode)
													{
														return;
													}

													// This runs on the UI thread. The position wraps
													// from the last item back to 0, so with 5 items,
													// position 4 moves to 0.
													currentPosition ++;

													if(currentPosition == infoList.size())
													{
														currentPosition = 0;
													}

													String counter = (currentPosition+1) + "/" + infoList.size();
													textCount.setText(counter);

													// Tell the gallery to switch to the new position
													Intent broadcastIntent = new Intent(intentChromecastActivity);
													broadcastIntent.putExtra("position", currentPosition);
													sendBroadcast(broadcastIntent);

													// Display the new content
													displayPhoto(currentPosition);
												}
											});
										}
									}, INTERVAL, INTERVAL);
                                }
                                else if(infoList.get(index).get("evletro_type").toString().equals("video"))
                                {
                                    // When format_list is already known, the HQ toggle is set from
                                    // it; otherwise loadVideoFormat fetches the list and updates
                                    // the controls when it answers.
                                    Boolean isHQAvailable = isVideoFormatAllowHQ(String.valueOf(infoList.get(index).get("format_list")));
                                    
                                    if(infoList.get(index).get("format_list") != null)
                                    {
                                        if(isHQAvailable)
                                        {
                                            if(HQAvailable)
                                            {
                                                HQOffButton.setVisibility(View.INVISIBLE);
                                                HQOnButton.setVisibility(View.VISIBLE);
                                            }
                                            else
                                            {
                                                HQOffButton.setVisibility(View.VISIBLE);
                                                HQOnButton.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                        else
                                        {
                                            HQOffButton.setVisibility(View.INVISIBLE);
                                            HQOnButton.setVisibility(View.INVISIBLE);
                                        }

                                        // Hide loader, set the video button and set enabled true
                                        playPauseButton.setEnabled(true);
                                        playPauseButton.setAlpha(1.0f);
                                        loader.setVisibility(View.INVISIBLE);
                                    }
                                    else
                                    {
                                        loadVideoFormat(index);
                                    }
                                }
                                else
                                {
                                    // Set the video button and set enabled true
                                    playPauseButton.setEnabled(true);
                                    playPauseButton.setAlpha(1.0f);

                                    // Hide the loader
                                    loader.setVisibility(View.GONE);
                                }
                            }
                        }
                        else if(index == currentPosition)
                        {
                            // The retry overlay appears only for a manual view; in slideshow mode
                            // or during a quality switch, the failure ends the slideshow instead.
                            if((!diapoMode) && (mRemoteMediaPlayer != null) && (!onHQTouch))
                            {
                                loader.setVisibility(View.GONE);
                                showRetryOverlay();
                            }
                            else
                            {
                                stopDiapo();
                            }
                        }
                    }
                });
            }
            catch(Exception e)
            {
                // Posted so it runs after the loader post above.
                new Handler(getMainLooper()).post(new Runnable()
                {
                    public void run()
                    {
                        loader.setVisibility(View.GONE);

                        if(diapoMode)
                        {
                            stopDiapo();
                            return;
                        }

                        showRetryOverlay();
                    }
                });
            }
        }
    }

    /**
     * Shows the tap-to-retry overlay over a photo that failed to load.
     */
    private void showRetryOverlay()
    {
        refreshLayout.setVisibility(View.VISIBLE);
        // Tapping reloads the current item and then leaves slideshow mode, so the retried photo
        // stays on screen.
        refreshLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                refreshLayout.setVisibility(View.GONE);

                // Display photo
                displayPhoto(currentPosition);

                // Stop diapo
                stopDiapo();
            }
        });
    }

    /**
     * Tells whether the format list offers a choice of quality. It splits on commas, and in both
     * typePhoto branches it returns true for two or more entries and false for one; a null
     * argument returns false. For example, "240p,480p" gives true and "240p" gives false.
     */
    public Boolean isVideoFormatAllowHQ(String formati_list)
	{
        if((formati_list == null) || (formati_list == "null") || (formati_list == ""))
        {
            return false;
        }
        else
        {
            String[] quality_array = formati_list.split(",");

            if(typePhoto == typeLarge)
            {
                if(quality_array.length >= 3)
                {
                    return true;
                }
                else
                {
                    if(quality_array.length >= 2)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            else
            {
                if(quality_array.length >= 2)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
    }

    /**
     * Loads the video at index onto the receiver as a buffered stream, in the format picked by
     * getBestVideoFormat and with the item's stored MIME type. Touches are blocked and play is
     * greyed out until a status update or an exception restores them; a failed load result calls
     * stopVideo.
     */
    public void displayVideo(int index)
	{
    	if(!videoOnError)
    	{
	    	touchAvailable = false;
	    	
	    	HQOffButton.setVisibility(View.GONE);
			HQOnButton.setVisibility(View.GONE);

			loader.setVisibility(View.VISIBLE);
			
			playPauseButton.setEnabled(false);
	        playPauseButton.setAlpha(0.5f);
	
	        String videoFormat = String.valueOf(getBestVideoFormat(String.valueOf(infoList.get(index).get("format_list"))));
	        
	    	// Unlike photos, the type parameter carries the chosen video format, such as "720p",
	    	// and no rotation is sent.
	    	String url = Config.URL_API+"file.php?apikey="+Config.APIKEY+"&sessionid="+Config.SESSION_ID+"&fileid="+infoList.get(index).get("fileid").toString()+"&albumid="+infoList.get(index).get("albumid").toString()+"&type="+videoFormat;

	        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
	        mediaMetadata.putString(MediaMetadata.KEY_TITLE, infoList.get(index).get("filename").toString());

	        mediaInfo = new MediaInfo.Builder(url).setContentType(infoList.get(index).get("type_mime").toString()).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaMetadata).build();

	        if(index == currentPosition)
            {
                try
                {
                    mRemoteMediaPlayer.load(mApiClient, mediaInfo, true).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
                    {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult)
                        {
                            if(mediaChannelResult.getStatus().isSuccess())
                            {
                            	refreshLayout.setVisibility(View.GONE);
        						// Clearing onHQTouch ends the quality switch; the PLAYING status
        						// then re-enables the controls.
        						onHQTouch = false;
                            }
                            else
                            {
                            	stopVideo();
                            }
                        }
                    });
                }
                catch(IllegalStateException e)
                {
					// When the load throws, navigation and touches are restored so the user can
					// move on, since no status update will come to restore them.
					nextButton.setAlpha(1.0f);
					previousButton.setAlpha(1.0f);
					nextButton.setEnabled(true);
					previousButton.setEnabled(true);
					loader.setVisibility(View.GONE);
					touchAvailable = true;
					onHQTouch = false;
                }
	        	catch(Exception e)
	        	{
	        		nextButton.setAlpha(1.0f);
					previousButton.setAlpha(1.0f);
					nextButton.setEnabled(true);
					previousButton.setEnabled(true);
					loader.setVisibility(View.GONE);
					touchAvailable = true;
					onHQTouch = false;
	        	}
            }
    	}
    	else
    	{
    		Toast.makeText(this, getString(R.string.alt_problem_video_encoding), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Asks the server for the file's video formats over XML-RPC, joins their labels into
     * format_list on the item, then sets the HQ toggle and re-enables play. For example, labels
     * 240p, 480p and 720p give "240p,480p,720p". An empty answer, a fault or an exception sets
     * videoOnError, so a later play press shows a toast.
     */
    public void loadVideoFormat(final int activeView)
	{
    	XMLRPCMethod method = new XMLRPCMethod("evletro.user.file.getVideoFormatList", new XMLRPCMethodCallback()
		{
            @Override
            public void callFinished(Object result)
            {
                Object[] resultArray = (Object[]) result;
                String video_format_list = "";

                // Labels are appended in the order the server returns them, and getBestVideoFormat
                // picks by position, so it treats later entries as higher quality.
                for(Integer i = 0; i < resultArray.length; i++)
                {
                    Map<String, Object> obj = (Map<String, Object>) resultArray[i];

                    if(video_format_list.equals(""))
                    {
                        video_format_list += obj.get("label");

                    }

                    else
                    {
                        video_format_list += ","+obj.get("label");
                    }
                }

                // Add the new parameter format_list
                if(video_format_list.equals(""))
                {
                	videoOnError = true;
                }
                else
                {
	                // Stored on the item's map, so displayPhoto and the status listener find it
	                // later without another request.
	                infoList.get(activeView).put("format_list", video_format_list);
	
	                if(isVideoFormatAllowHQ(String.valueOf(infoList.get(activeView).get("format_list"))))
					{
	                	if(HQAvailable)
	                	{
							HQOffButton.setVisibility(View.INVISIBLE);
							HQOnButton.setVisibility(View.VISIBLE);
	                	}
	                	else
	                	{
	                		HQOffButton.setVisibility(View.VISIBLE);
							HQOnButton.setVisibility(View.INVISIBLE);
	                	}
					}
					else
					{
						HQOffButton.setVisibility(View.INVISIBLE);
						HQOnButton.setVisibility(View.INVISIBLE);
					}
                }
                
                // Show video button, set Enable and hide loader
                playPauseButton.setEnabled(true);
                playPauseButton.setAlpha(1.0f);
                loader.setVisibility(View.INVISIBLE);
            }
            
            @Override
            public void callXMLRPCFault(XMLRPCFault error)
		    {
                videoOnError = true;
				
				// Show video button, set Enable and hide loader
                playPauseButton.setEnabled(true);
                playPauseButton.setAlpha(1.0f);
                loader.setVisibility(View.INVISIBLE);
		    }
		    
		    @Override
		    public void callXMLRPCException(XMLRPCException error)
			{
		        videoOnError = true;
				
				// Show video button, set Enable and hide loader
                playPauseButton.setEnabled(true);
                playPauseButton.setAlpha(1.0f);
                loader.setVisibility(View.INVISIBLE);
			}

            // An aborted call changes no state.
            @Override
            public void callXMLRPCAborded(XMLRPCAborded error)
		    {

		    }
        });
        
        Map<String, Object> requestMap = new HashMap<String, Object>();
        
        // Add apikey and sessionid
		requestMap.put("apikey", Config.APIKEY);
		requestMap.put("sessionid", Config.SESSION_ID);
		// fileid is sent as a string.
		requestMap.put("fileid", String.valueOf(infoList.get(activeView).get("fileid")));

        // Get the video formats list
		method.call(new Object[]{requestMap});
    }

    /**
     * True whenever getActiveNetworkInfo returns an object.
     */
    public boolean isConnected()
	{
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return (connectivityManager.getActiveNetworkInfo()) != null;
	}
	
	/**
	 * Asks the receiver to stop. On success, the play icon and videoStopped are set here, and the
	 * IDLE status that follows completes any pending quality switch.
	 */
	public void stopVideo()
	{
		try
		{
			mRemoteMediaPlayer.stop(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
			{
				@Override
				public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult)
				{
					if(mediaChannelResult.getStatus().isSuccess())
					{
						playPauseButton.setBackgroundResource(R.drawable.chromecast_play_button);
						videoStopped = true;
						isPlayingVideo = false;
					}
				}
			});
		}
		catch(Exception e)
		{
			// No IDLE update will follow, so a quality switch reloads here.
			if(onHQTouch)
			{
				onHQTouch = false;
				videoStopped = false;
				isPlayingVideo = false;
				displayVideo(currentPosition);
			}
		}
	}
	
	/**
	 * A failed result or an exception leaves isPlayingVideo unchanged, so the button keeps its
	 * state.
	 */
	public void pauseVideo()
	{
		try
		{
			mRemoteMediaPlayer.pause(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
			{
				@Override
				public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult)
				{
					if(mediaChannelResult.getStatus().isSuccess())
					{
						playPauseButton.setBackgroundResource(R.drawable.chromecast_play_button);
						isPlayingVideo = false;
					}
				}
		    });
		}
		catch(Exception e) {}
	}
	
	/**
	 * isPlayingVideo becomes true only when the play request succeeds; the PLAYING status then
	 * restores the pause icon.
	 */
	public void resumeVideo()
	{
		try
		{
			mRemoteMediaPlayer.play(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
		    {
		        @Override
		        public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult)
		        {
		            if(mediaChannelResult.getStatus().isSuccess())
		            {
		                isPlayingVideo = true;
		            }
		        }
			});
		}
		catch(Exception e) {}
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back opens the disconnect dialog instead of closing the activity, and the event is
        // consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            showDialog(DIALOG_QUIT_CAST);
            return true;
        }
        else
        {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Registered in onResume and removed in onPause, so route changes are seen only while the
     * activity is in the foreground.
     */
    private class MyMediaRouterCallback extends MediaRouter.Callback
    {
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info)
        {
            // Unselecting the route ends the session: the client is disconnected, the slideshow
            // stopped and the activity closed.
            mApiClient.disconnect();
        	
        	if(diapoTimer != null)
            {
                diapoTimer.cancel();
            }
            
            finish();
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {}

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {}

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {}
    }

    /**
     * Receives connection results for mApiClient: a fresh connection launches the receiver app,
     * while a resumed one only clears the reconnect flag.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks
    {

        @Override
        public void onConnected(Bundle connectionHint)
        {
            if(mApiClient == null)
            {
                // Already torn down
                return;
            }

            try
            {
                // After a suspension the receiver app is taken to be still running, so it is not
                // launched again.
                if(mWaitingForReconnect)
                {
                    mWaitingForReconnect = false;

                    // Application is already running
                }
                else
                {
                    // Launch the CastPlayer Application
                    Cast.CastApi.launchApplication(mApiClient, getString(R.string.app_id), false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>()
                    {
                        @Override
                        public void onResult(Cast.ApplicationConnectionResult result)
                        {
                            Status status = result.getStatus();

                            if(status.isSuccess())
                            {
                                ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
                                mApplicationStarted = true;
                                mSessionId = result.getSessionId();
                                String applicationStatus = result.getApplicationStatus();
                                boolean wasLaunched = result.getWasLaunched();

                                try
                                {
                                    // Routes receiver messages on the media namespace to the
                                    // player, which its status and load callbacks depend on.
                                    Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
                                }
                                catch(IOException e) {}

                                // The first status reply enables the controls and loads the item
                                // the user opened.
                                mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
                                {
                                    @Override
                                    public void onResult(RemoteMediaPlayer.MediaChannelResult result)
                                    {
                                        if(result.getStatus().isSuccess())
                                        {
                                            // Hide loader
                                            loader.setVisibility(View.GONE);
                                            
                                            // Set buttons enable true
                                            previousButton.setEnabled(true);
                                            previousButton.setAlpha(1.0f);
                                            nextButton.setEnabled(true);
                                            nextButton.setAlpha(1.0f);
                                            playPauseButton.setEnabled(true);
                                            playPauseButton.setAlpha(1.0f);

                                            // Display chromecast button
                                            mMediaRouteButton.setVisibility(View.VISIBLE);

                                            // Launch the content
                                            displayPhoto(currentPosition);
                                        }
                                    }
                                });
                            }
                            else
                            {
                            	// A failed launch ends the session and closes the activity.
                            	teardown();
                            }
                        }
                    });
                }
            }
            catch(Exception e) {}
        }

        @Override
        public void onConnectionSuspended(int cause)
        {
            // Makes the next onConnected skip the launch.
            mWaitingForReconnect = true;
        }
    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener
    {

        @Override
        public void onConnectionFailed(ConnectionResult result)
        {
            // Any connection failure ends the session and closes the activity.
            teardown();
        }
    }
    
    /**
     * Set by onConnectionSuspended and cleared by onConnected and by teardown.
     */
    boolean mWaitingForReconnect;

    /**
     * Tear down the connection to the receiver
     */
    private void teardown()
    {
        // Stops the receiver app only when it is marked started and the client is still connected;
        // the player is dropped and the client nulled, so later calls see no session. Every path
        // ends by cancelling the slideshow and finishing. A repeated call finds mApiClient null
        // and goes straight to the reset.
        if(mApiClient != null)
        {
            if(mApplicationStarted)
            {
                if(mApiClient.isConnected())
                {
                    try
                    {
                        Cast.CastApi.stopApplication(mApiClient, mSessionId);
                        if(mRemoteMediaPlayer != null)
                        {
                            Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace());
                            mRemoteMediaPlayer = null;
                        }
                    }
                    catch(IOException e) {}
                    mApiClient.disconnect();
                }
                mApplicationStarted = false;
            }
            mApiClient = null;
        }
        mSelectedDevice = null;
        mWaitingForReconnect = false;
        mSessionId = null;
        
        diapoTimer.cancel();
        
        finish();
    }

    /**
     * Called when a video needs to be displayed
     *
     * @param tablet_prod comma-separated list of the available video formats
     * @return format_option
     */
    public String getBestVideoFormat(String tablet_prod)
	{
    	String format_option = "720p";
    	
    	if((tablet_prod == null) || (tablet_prod == "null") || (tablet_prod == ""))
        {
            return format_option;
        }
        else
        {
            // Picks by position in the list: large with HQ takes the third entry, or the second if
            // there are only two; large without HQ and medium with HQ take the second; medium
            // without HQ takes the first. For "240p,480p,720p" those cases give 720p, 480p, 480p
            // and 240p. A single entry is used as it is.
            String[] quality_array = tablet_prod.split(",");

            if(quality_array.length >= 2)
            {
                if(typePhoto == typeLarge)
                {
                    if(HQAvailable)
                    {
                        if(quality_array.length >= 3)
                        {
                            format_option = quality_array[2];
                        }
                        else
                        {
                            format_option = quality_array[1];
                        }

                    }
                    else
                    {
                        format_option = quality_array[1];
                    }
                }
                else
                {
                    if(HQAvailable)
                    {
                        format_option = quality_array[1];
                    }
                    else
                    {
                        format_option = quality_array[0];
                    }
                }
            }
            else
            {
                if(quality_array.length == 1)
                {
                    format_option = quality_array[0];
                }
                else
                {
                    format_option = "";
                }
            }

            // An empty pick falls back to 240p.
            if(format_option == "")
            {
                format_option = "240p";
            }
        }

        return format_option;
    }

    /**
     * Registered for three actions in onCreate. Account creation sends the user back to
     * LoaderActivity with "move_to_back" and result 1, while the other two actions just close this
     * screen.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
            if(intent.getAction().equals("evletro_account_created"))
            {
                Intent intentToLoader = new Intent(getApplicationContext(), LoaderActivity.class);
                // CLEAR_TOP removes the activities above an existing LoaderActivity; NEW_TASK is
                // required because the start goes through the application context.
                intentToLoader.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLoader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentToLoader.putExtra("move_to_back", true);
                getApplicationContext().startActivity(intentToLoader);

                ChromeCastActivity.this.setResult(1);
                finish();
            }
            else if(intent.getAction().equals(LoaderActivity.intentLaunchFromFriend) || intent.getAction().equals("launch_from_upload"))
            {
                finish();
            }
		}
	};

    /**
     * Volume keys change the receiver's volume instead of the phone's, in steps of 0.02 clamped to
     * the range 0 to 1: 0.99 up becomes 1.0 and 0.01 down becomes 0.0. Both key down and key up
     * are consumed, but only key down changes the volume.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if((action == KeyEvent.ACTION_DOWN) && (mRemoteMediaPlayer != null))
                {
                    try
                    {
                        double volume = Cast.CastApi.getVolume(mApiClient);
                        if(volume < 1.0)
                        {
                            Cast.CastApi.setVolume(mApiClient, Math.min(volume + 0.02, 1.0));
                        }
                    }
                    catch(Exception e) {}
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if((action == KeyEvent.ACTION_DOWN) && (mRemoteMediaPlayer != null))
                {
                    try
                    {
                        double volume = Cast.CastApi.getVolume(mApiClient);
                        if(volume > 0.0)
                        {
                            Cast.CastApi.setVolume(mApiClient, Math.max(volume - 0.02, 0.0));
                        }
                    }
                    catch(Exception e) {}
                }
                return true;

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Only a receiver disconnection acts, by tearing the session down; the other two callbacks
     * check mApiClient and do nothing.
     */
    private Cast.Listener mCastClientListener = new Cast.Listener()
    {
        @Override
        public void onApplicationStatusChanged()
        {
        	if(mApiClient != null)
            {
            	
            }
        }

        @Override
        public void onVolumeChanged()
        {
        	if(mApiClient != null)
            {
            	
            }
        }

        @Override
        public void onApplicationDisconnected(int errorCode)
        {
        	teardown();
        }
    };

    /**
     * Re-lays out the controls for the new orientation in dp, converted to pixels with the display
     * density; an 88 dp button on a 2.0 density screen becomes 176 px.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params_seekbar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params_stop_play_button = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        boolean isTablet = Config.tab(metrics, getApplicationContext());

        float PREV_NEXT_LAND_WIDTH = 130;
        float PREV_NEXT_LAND_HEIGHT = 130;
        float PREV_NEXT_PORT_WIDTH = 88;
        float PREV_NEXT_PORT_HEIGHT = 88;
        float MARGINS = 20;
        float TRANSLUCENT_PADDING = 60;
        float MARGIN_TOP = 160;
        float MARGIN_BOTTOM = 40;
        
        // Phones get smaller sizes: 80 dp landscape and 44 dp portrait buttons against 130 and 88
        // on tablets, with halved margins and padding.
        if(!isTablet)
        {
        	MARGINS = 10;
        	TRANSLUCENT_PADDING = 30;
        	MARGIN_TOP = 80;
        	MARGIN_BOTTOM = 20;
        	PREV_NEXT_LAND_WIDTH = 80;
            PREV_NEXT_LAND_HEIGHT = 80;
            PREV_NEXT_PORT_WIDTH = 44;
            PREV_NEXT_PORT_HEIGHT = 44;
        }

        int height, width;
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PREV_NEXT_LAND_WIDTH, getResources().getDisplayMetrics());
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PREV_NEXT_LAND_HEIGHT, getResources().getDisplayMetrics());
            previousButton.getLayoutParams().width = width;
            previousButton.getLayoutParams().height = height;
            nextButton.getLayoutParams().width = width;
            nextButton.getLayoutParams().height = height;
            playPauseButton.getLayoutParams().width = width;
            playPauseButton.getLayoutParams().height = height;

            // Landscape: the overlay fills the space below the header on an opaque black
            // background, the seek bar sits at the bottom with margins, and the controls are
            // centred.
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	        params.addRule(RelativeLayout.BELOW, R.id.headerLayoutTop);
	        
	        translucentLayout.setPadding(0, 0, 0, 0);
			translucentLayout.setBackgroundColor(Color.parseColor("#000000"));
			params_seekbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			params_seekbar.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGINS, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGINS, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGINS, getResources().getDisplayMetrics()));
			params_stop_play_button.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        }
        else
        {
        	width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PREV_NEXT_PORT_WIDTH, getResources().getDisplayMetrics());
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PREV_NEXT_PORT_HEIGHT, getResources().getDisplayMetrics());
            previousButton.getLayoutParams().width = width;
            previousButton.getLayoutParams().height = height;
            nextButton.getLayoutParams().width = width;
            nextButton.getLayoutParams().height = height;
            playPauseButton.getLayoutParams().width = width;
            playPauseButton.getLayoutParams().height = height;

            // Portrait: the overlay hugs the bottom with translucent black and bottom padding, the
            // seek bar sits under the controls, and the controls sit MARGIN_TOP below the top.
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            
            translucentLayout.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TRANSLUCENT_PADDING, getResources().getDisplayMetrics()));
			translucentLayout.setBackgroundColor(Color.parseColor("#CC000000"));
			params_seekbar.addRule(RelativeLayout.BELOW, R.id.layoutControle);
	        params_seekbar.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGINS, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGINS, getResources().getDisplayMetrics()), 0);
			params_stop_play_button.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	        params_stop_play_button.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
	        params_stop_play_button.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_TOP, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_BOTTOM, getResources().getDisplayMetrics()));
        }

        layoutControle.setLayoutParams(params_stop_play_button);
        translucentLayout.setLayoutParams(params);
        seekLayout.setLayoutParams(params_seekbar);
    }
    
    /**
     * Builds only DIALOG_QUIT_CAST; any other id returns null.
     */
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	
    	switch(id)
		{
			case DIALOG_QUIT_CAST:
	            AlertDialog.Builder builder = new AlertDialog.Builder(ChromeCastActivity.this);
	            
	            builder.setMessage(getString(R.string.alt_disconnect_chromecast));
	            
	            builder.setPositiveButton(getString(R.string.btn_apply), new DialogInterface.OnClickListener()
	    		{
	    			@Override
	    			public void onClick(DialogInterface dialog, int which)
	    			{
	    				// Confirming disconnects the client, stops the slideshow and closes the
	    				// activity; onDestroy then runs teardown.
	    				mApiClient.disconnect();
	    				
	    				if(diapoTimer != null)
	                    {
	                        diapoTimer.cancel();
	                    }
	    				
	    				finish();
	    			}
	    		});
	            
	            builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
	    		{
	    			@Override
	    			public void onClick(DialogInterface dialog, int which)
	    			{
	    				dialog.cancel();
	    			}
	    		});
	            
	            dialog = builder.create();
				break;
		}
    	
    	return dialog;
    }

    @Override
    protected void onStop()
	{
        // While the flag is false, the route is reset to the default and the session torn down;
        // the flag is cleared each time so the next stop is judged afresh.
        if(!onPause)
        {
            mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());

            // Tear down cast application
            teardown();
        }
        onPause = false;
		super.onStop();
	}
    
    /**
     * Deselects the route, unregisters the receiver from onCreate and runs teardown, which does
     * little when onStop already cleared the session.
     */
    @Override
    public void onDestroy()
    {
        // De-select the current route
        mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());

        // Receiver
        unregisterReceiver(broadcastReceiver);

        // Tear down cast application
        teardown();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        onPause = true;
        mMediaRouter.removeCallback(mMediaRouterCallback);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Active scanning keeps discovering devices that match the selector while the activity is
        // in the foreground.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }
}
