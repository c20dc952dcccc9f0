/*
 * Shows one album's photos and videos full screen in a HorizontalGallery built from the list that
 * MyListManager hands over, and loads the images in two sizes with two ImagesPreloader instances.
 * Gallery scroll and view-change listeners drive a single refresh path (header counter, legend,
 * loading spinner, video controls, Cast), so navigation, the slideshow and broadcasts all update
 * the screen the same way. Timer tasks run off the UI thread and post Runnables through
 * runOnUiThread before touching views. Each photo map in infoList counts as loaded once it has a
 * value under the typePhoto key; the slideshow and the spinner both test that value. onCreate
 * builds everything, onResume and onPause attach and detach the Cast listeners, and onStop stops
 * the preloaders, which onResume restarts.
 */
package org.evletro.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.MediaQueue;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.BraviRa.LoaderActivity;
import org.BraviRa.R;
import org.evletro.Config;
import org.evletro.MyListManager;
import org.evletro.cache.CacheFile;
import org.evletro.download.DownloadFile;
import org.evletro.download.DownloadManager;
import org.evletro.library.adapter.ImageAdapterCallback;
import org.evletro.library.api.xmlrpc.XMLRPCMethod;
import org.evletro.library.api.xmlrpc.XMLRPCMethodCallback;
import org.evletro.library.cache.ImagesPreloader;
import org.evletro.library.cache.ImagesPreloaderCallback;
import org.evletro.library.download.DownloadFileUtils;
import org.evletro.library.gallery.HorizontalGallery;
import org.caltetec.android.XMLRPCAborded;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

/**
 * Implements OnGestureListener so that mGestureDetector, fed from dispatchTouchEvent, can report
 * each touch-down to onDown, which pauses the slideshow and toggles the header.
 */
public class GalleryActivity extends FragmentActivity implements GestureDetector.OnGestureListener {
	/**
	 * Action of the broadcast sent after the server confirms a deletion; it carries "albumid" and
	 * "fileid" extras so receivers outside this activity can drop the same file.
	 */
	public static final String ACTION_DELETE_PHOTO_GALLERY = "DeletePhotoGallery";
	
	/**
	 * Dialog id handled by onCreateDialog and shown when the video format request fails; dialog
	 * ids are separate from the permission request code that shares the value 2.
	 */
	protected static final int NO_NETWORK = 2;
	/**
	 * Static so the video-format callback can reach refreshImage through the class; every onCreate
	 * overwrites these four with the views of the newest instance.
	 */
	public static TextView headerLabel;
	public static TextView legend;
	public static ProgressBar refreshImage;
	public static RelativeLayout relativeLegend;
	//Contient la galerie
	private HorizontalGallery horizontalGallery;

	//Contient la liste des photos de l'album
	protected List<Map<String, Object>> infoList;
	/**
	 * Progress dialog shared by the delete and print flows; each completion path cancels it only
	 * when it is non-null.
	 */
	private ProgressDialog dialog;
	
	private RelativeLayout headerLayout;
	private Button backButton;
	private Button menuButton;
	private Button playButton;
	private Button pauseButton;
	private Button HQOffButton;
	private Button HQOnButton;
	private Button videoButton;
	/**
	 * Holds whichever timer drives the slideshow at the moment: slideForward and checkLoad switch
	 * it between a 3000 ms advance schedule and a 500 ms load check, cancelling the old timer
	 * first so that only one runs.
	 */
	protected Timer slideshowTimer;
	/**
	 * Replaced on every hideHeader call; the previous instance is cancelled first so that only one
	 * hide is pending.
	 */
	protected Timer hideHeaderTimer;
	private ImageView playImg;
	private ImageView pauseImg;
	//identifiant de sessions
	private String sessionid;
	private String albumid;
	
	/**
	 * Index to open at, taken from saved state or the intent's "position"; the preloaders also
	 * start their queues from it, and slideForward resets it to 0 when it restarts loading from
	 * the first photo.
	 */
	private Integer initPosition;

	/**
	 * The persisted caption preference; showLegend(boolean) shows a caption only when both this
	 * flag and its argument are true.
	 */
	private boolean showLegend;   //afficher la légende des photos
	protected SharedPreferences preference; //fichier de préférence 
	private Context context; //le context courant
	
	private RelativeLayout videoContener;
	private VideoView videoView;
	
	private MediaController mMediaController;
	
	private GestureDetector mGestureDetector;
	
	//Permet de définir la qualité de la photo que l'on affiche
	//differentiation des tablettes des smartphones
	protected String typePhoto;
	
	//permet de mettre a jour les informations (position)
	private Integer currentPlayPosition;

	/**
	 * Loads the typePhoto-size images that the gallery shows full screen.
	 */
	private ImagesPreloader galleryPreloader;
	/**
	 * Loads the "small" images; its onLoad refreshes the gallery only for the neighbours of the
	 * active view.
	 */
	private ImagesPreloader smallGalleryPreloader;

	// logs
	private static final String TAG = "Slideshow";

	// chromecast
	private MediaRouteButton mMediaRouteButton;
	private MediaRouter.Callback mMediaRouterCallback;
	private CastContext mCastContext;
	private CastSession mCastSession;

	private MediaRouteSelector mMediaRouteSelector;
	private SessionManager mSessionManager;
	private final SessionManagerListener mSessionManagerListener = new SessionManagerListenerImpl();
	private final CastStateListener mCastStateListener = new CastStateListenerImpl();
	private int mRouteCount = 0;
	private CastDevice mSelectedDevice;
	/**
	 * Non-null once castMediaQueue has built a queue; castMedia then jumps inside that queue
	 * instead of loading one item.
	 */
	private MediaQueueItem[] mMediaQueueItems;
	/**
	 * Index of the item last sent to Cast; -1 means none, so the next castMedia call always sends,
	 * which is why disableCast resets it.
	 */
	private int mCastLastIndex = -1;
	
	/**
	 * Cleared when setCastContext throws; initCast, pauseCast, destroyCast and castEnabled all
	 * check it, so Cast stays off for this instance.
	 */
	private boolean isCastSupported = true;
	//type de session (album partage, session complete ...)
	protected Integer sessionType = null;
	
	//Permet de definir si la video joué en streaming etait en etat de pause avant une annulation quelconque
	private boolean videoWasPlaying = false;
	
	//Permet de defenir si le lecteur video est prêt ou non
	private boolean videoIsReady = false;

	/**
	 * Toggled by the HQ buttons; getBestVideoFormat then picks one entry higher in the format
	 * list.
	 */
	private boolean HQAvailable = false;

	//permet de connaître la rotation de l'image lorsque l'on est en mode portrait ou paysage
	private int orientation;

	private static final int MENU_HOME = 0;

	/**
	 * Intent extras that default to 0; createMainMenu offers download or print when the value is 1
	 * or when sessionType is 0.
	 */
	protected Integer allowDownload;
	protected Integer allowPrintOrder;

	/**
	 * Tracks the header state for showHeader's toggle; rHideHeader clears it when the fade-out
	 * starts.
	 */
	protected boolean isHeaderShown = true;
	/**
	 * True while the slideshow runs; setVideoPlayer then starts videos by itself and the
	 * completion listener resumes advancing.
	 */
	protected boolean onPlay = false;

	
    /**'
     * This method is called when the activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    { 
        super.onCreate(savedInstanceState);
		
		// Charge la configuration
		if (Config.SESSION_ID == null) {
			deconnect();
		}
		
        // Config is initialised after that check, so the check reads whatever SESSION_ID already
        // held.
        Config.init(getApplicationContext());
        
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        //hide the title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Tablets get the tablet layout and "large" images; phones get "medium", raised to "large"
        // only when Config reports an internet connection over Wi-Fi on a big screen.
        if(Config.tab(dm,this.getApplicationContext())){
        	this.typePhoto = "large";
        	this.setContentView(R.layout.gallery_activity_tablet);
        }else {
        	this.typePhoto = "medium";
			if (Config.internet(this)) {
				if (Config.IS_WIFI && Config.IS_BIG_SCREEN) {
					this.typePhoto = "large";
				} else {
					this.typePhoto = "medium";
				}
			}
        	this.setContentView(R.layout.gallery_activity);
        }
        
		SharedPreferences preferenceClientParams = getSharedPreferences("params", 0);
		
		// A saved "sizeIndex" overrides the screen-based choice: 1 forces "medium", 2 forces
		// "large", and the default 0 keeps what was picked above.
		int sizeparams = preferenceClientParams.getInt("sizeIndex", 0);
		if(sizeparams == 1){
			//smartphone
			this.typePhoto = "medium";
		}else if (sizeparams == 2){
			//tablette
			this.typePhoto = "large";
		}
        
        RelativeLayout galleryLayout  = (RelativeLayout)findViewById(R.id.galleryContener);
        RelativeLayout galleryLayoutCopy = (RelativeLayout)findViewById(R.id.galleryContener);
        
        final Configuration configuration = this.getResources().getConfiguration();

        // Both branches store the current display size in Config before the gallery is built; the
        // gallery is re-notified in onConfigurationChanged.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
          //Portrait Mode
			Config.SCREEN_HEIGHT = this.getWindowManager().getDefaultDisplay().getHeight();
			Config.SCREEN_WIDTH = this.getWindowManager().getDefaultDisplay().getWidth();
        }else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          //Landscape Mode
			Config.SCREEN_HEIGHT = this.getWindowManager().getDefaultDisplay().getHeight();
			Config.SCREEN_WIDTH = this.getWindowManager().getDefaultDisplay().getWidth();
        }

		// Gesture detection
		mGestureDetector = new GestureDetector(this);

        // Integer.parseInt throws when the "sessionType" extra is missing or not numeric; a value
        // of 0 enables delete and unconditional download and print in the menu, and makes both
        // preloaders run with isSession false.
        this.sessionType = Integer.parseInt(getIntent().getStringExtra("sessionType"));
   	 	this.sessionid = getIntent().getStringExtra("sessionid");
   	 	
   	 	this.preference = getSharedPreferences("gallery",0);
   	 	this.showLegend = preference.getBoolean(SHOWLEGEND, false);
   	 	this.context = this.getApplicationContext();
   	 	
   	 	Bundle bundleRes = getIntent().getExtras();
   	 	this.albumid = bundleRes.getString("albumid");
   	 	this.allowDownload = getIntent().getIntExtra("allowdownload",0);
   	 	this.allowPrintOrder = getIntent().getIntExtra("allowprintorder",0);
   	 	
		// Saved state wins over the intent for the photo index; "positionPlay" is present only if
		// a video was playing when the state was saved.
		if (savedInstanceState != null) {
			//Choppe l'index de la photo actuelle
			this.initPosition = savedInstanceState.getInt("position");
			
			if (savedInstanceState.containsKey("positionPlay")) {
				this.currentPlayPosition = savedInstanceState.getInt("positionPlay");
			}
		}

		//initialisation de l'index de la photo actuelle
		if (this.initPosition == null) {
			this.initPosition = bundleRes.getInt("position");
		}

		// The photo list comes from MyListManager rather than from the intent; without one the
		// activity finishes and none of the views, listeners or receivers below are set up.
		infoList = new MyListManager().getList();

		if (infoList == null) {
			 finish();
		} else {
            //hide the status bar
			this.setFullScreen(true);

			//Crée le layout de la galerie
			RelativeLayout.LayoutParams galleryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
			                
			//on definit la liste des photos en session (ou albums partages)
			horizontalGallery = new HorizontalGallery(this,new ImageAdapterCallback(){
				//gestion en cas d'erreur lors du telechargement de photos
				public void onURLError(Map<String, Object> picture, int position, String format) throws Exception {
					preloadAfterError(picture, position, format);
				}
			},this.sessionType,this.typePhoto);
			
			horizontalGallery.setScrollingEnabled(true);
			
			galleryLayout.addView(horizontalGallery, galleryParams);

			relativeLegend = (RelativeLayout)this.findViewById(R.id.relativeLegend);
			legend = (TextView)this.findViewById(R.id.legend);
			
			playImg = (ImageView) this.findViewById(R.id.playImg);
			pauseImg = (ImageView) this.findViewById(R.id.pauseImg);

			refreshImage = (ProgressBar)this.findViewById(R.id.progress);

			headerLayout = (RelativeLayout)this.findViewById(R.id.headerLayout);
			headerLabel = (TextView)this.findViewById(R.id.HeaderLabel);
			
			backButton = (Button)this.findViewById(R.id.BackButton);
			menuButton = (Button)this.findViewById(R.id.MenuButton);
			playButton = (Button)this.findViewById(R.id.PlayButton);
			pauseButton = (Button)this.findViewById(R.id.PauseButton);			
			// Pause, both HQ buttons and the video button start hidden; the slideshow and
			// setVideoPlayer reveal them when they apply.
			pauseButton.setVisibility(View.INVISIBLE);
			HQOffButton = (Button)this.findViewById(R.id.HQOffButton);
			HQOffButton.setVisibility(View.INVISIBLE);
			HQOnButton = (Button)this.findViewById(R.id.HQOnButton);
			HQOnButton.setVisibility(View.INVISIBLE);
			videoButton = (Button)this.findViewById(R.id.VideoButton);
			videoButton.setVisibility(View.GONE);

			// Both preloaders start before the gallery receives the list, and each reorders its
			// queue so that loading begins at initPosition.
			this.preloadGalleryPreviews(infoList.toArray());
			this.preloadGallerySmallPreviews(infoList.toArray());
			    
			horizontalGallery.setList(infoList);
			//position
			horizontalGallery.goToWithRefresh(this.initPosition);
			
			// Passes the stored preference, so the caption shows at start only if the user left
			// captions on.
			this.showLegend(this.showLegend);

			this.setEvents();

			// Fires when the gallery settles on a different item: the video player is reset for
			// that item and the header, legend, spinner and Cast are refreshed.
			horizontalGallery.setOnChangeViewListener(new HorizontalGallery.OnChangeViewListener() {
		        public void onChangeView(int activeView, int targetView)
		        {
		        	GalleryActivity.this.setVideoPlayer(activeView);
					GalleryActivity.this.showActiveViewInformation();
		        }
			});

			// A scroll hides the header text and caption and pauses a visible video, leaving its
			// container INVISIBLE so that onEndScroll can bring it back.
			horizontalGallery.setOnStartScrollListener(new HorizontalGallery.OnStartScrollListener() {
		        public void onStartScroll()
		        {
		        	GalleryActivity.this.hideActiveViewInformation();
		        	GalleryActivity.this.hideVideoPlayer();
		        }
			});

			horizontalGallery.setOnEndScrollListener(new HorizontalGallery.OnEndScrollListener() {
		        public void onEndScroll()
		        {
		        	GalleryActivity.this.showActiveViewInformation();
		        	GalleryActivity.this.showVideoPlayer();
		        }
			});

			// Starts the auto-hide timer, so the header fades out HEADER_INTERVAL ms after launch.
			this.hideHeader();
			
			//Init streaming Video
					
			mMediaController = new MediaController(this);
			
			videoContener = (RelativeLayout) findViewById(R.id.videoContener);
			videoView = (VideoView) findViewById(R.id.video);
			videoView.setMediaController(mMediaController);
			videoView.setVisibility(View.GONE);
			videoContener.setVisibility(View.GONE);
			
			// Every video feature depends on AlbumActivity.streamingVideo being 1; otherwise no
			// player listeners are set and setEvents disables the video button.
			if (AlbumActivity.streamingVideo == 1) {  

				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
			        	// Preparation is asynchronous, so the spinner that playVideo showed stays
			        	// up until the stream is ready to play.
			        	videoIsReady = true;
				        refreshImage.setVisibility(View.GONE);
						videoView.setVisibility(View.VISIBLE);
					}
				});
				
				// When a video ends during the slideshow, its container must become GONE because
				// slideForward does nothing while it is showing; the new timer has a 0 ms delay,
				// so the next item follows at once and then every INTERVAL ms.
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						if (onPlay) {
							videoContener.setVisibility(View.GONE);
							slideshowTimer.cancel();
							slideshowTimer = new Timer();
							slideshowTimer.schedule(new TimerTask(){
								public void run(){
									GalleryActivity.this.beginSlideShow();
								}
							}, 0, GalleryActivity.INTERVAL);
							horizontalGallery.setKeepScreenOn(true);
						}
					}
				});
			}

			//***************** Broadcast receiver *****************//
		    IntentFilter intentFilter;
		    
			// intent filter pour la deconnection
			intentFilter = new IntentFilter("evletro_account_deleted");
			registerReceiver(broadcastReceiver,intentFilter);
			
			intentFilter = new IntentFilter(LoaderActivity.intentLaunchFromFriend);
			registerReceiver(broadcastReceiver,intentFilter);
			
			intentFilter = new IntentFilter("org.evletro.upload.UploadFile.addPhoto");
			registerReceiver(broadcastReceiver,intentFilter);
			
			intentFilter = new IntentFilter("launch_from_upload");
			registerReceiver(broadcastReceiver,intentFilter);
			
			intentFilter = new IntentFilter(ChromeCastActivity.intentChromecastActivity);
			registerReceiver(broadcastReceiver,intentFilter);
			
			isBroadcastReceiverRegistered = true;
			//***************** Fin Broadcast receiver *****************//
			
			//Reprend la lecture d'une video si elle était en cours
			if(currentPlayPosition != null){
				this.onPlay = true;
				this.videoButton.setVisibility(View.GONE);
				this.playVideo(this.horizontalGallery.getMActiveView());
			}

			// Chromecast
			this.setCastContext();
		  }
    }

    /**
     * Set element's events
     */
    private void setEvents() {
		// Back finishes without setting a result, unlike quit, home and deconnect.
		this.backButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	GalleryActivity.this.finish();
		    }
		});

		// openContextMenu works only because the button is registered just below;
		// onCreateContextMenu then builds the items.
		this.menuButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	GalleryActivity.this.openContextMenu(v);
		    }
		});
		registerForContextMenu(this.menuButton);
			
		// Turning HQ on reloads the video with the higher format from getBestVideoFormat;
		// playVideo sets a new URI, so playback starts again from the beginning.
		this.HQOffButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	GalleryActivity.this.HQAvailable = true;
		    	GalleryActivity.this.playVideo();
		    }
		});
		
		// Turning HQ off reloads the stream at the lower format, again from the start.
		this.HQOnButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	GalleryActivity.this.HQAvailable = false;
		    	GalleryActivity.this.playVideo();
		    }
		});
		
		this.playButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	GalleryActivity.this.HandleSlideShow(true);
		    }
		});
		
		this.pauseButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	GalleryActivity.this.HandleSlideShow(false);
		    }
		});
		
		// When streaming is off the button is only disabled; setVideoPlayer keeps it GONE in that
		// case anyway.
		if (AlbumActivity.streamingVideo == 1) {
			this.videoButton.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	GalleryActivity.this.playVideo();
			    }
			});
		} else {
			this.videoButton.setEnabled(false);
		}
	}

	/**
	 * Active ou désactive les boutons de l'en-tête
	 * Mettre a true pour activer
	 * Mettre a false pour désactiver
	 */
    private void enableHeaderAction (boolean block)	{
    	// The buttons are disabled while the header is hidden, so taps where the faded header was
    	// do nothing.
    	this.backButton.setEnabled(block);
    	this.menuButton.setEnabled(block);
    	this.playButton.setEnabled(block);
    	this.pauseButton.setEnabled(block);
    }
    
    /**
     * Hide or show the notification bar at the top of the screen
     *
     * @param fullscreen Boolean to hide or show the status bar
     */
	private void setFullScreen(boolean fullscreen) {
		// The opposite flag is cleared before the new one is added so that the two never stay set
		// together.
		if (fullscreen) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}
	
	/**
	 * Show or hide the header
	 */
	public void showHeader()
	{
		// Acts as a toggle: a hidden header is made visible, faded from half to full opacity over
		// 300 ms, and the auto-hide timer restarts when the fade ends; a header already shown only
		// has its 3 s timer restarted, so each tap keeps it up longer.
		if (!this.isHeaderShown)
		{	        
			this.enableHeaderAction(true);

			this.isHeaderShown = true;
			this.headerLayout.setVisibility(View.VISIBLE);

			AlphaAnimation alpha = new AlphaAnimation(0.5F, 1.0F);
			alpha.setStartTime(0);
			alpha.setDuration(300);
			alpha.setFillAfter(true);
			alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
		        public void onAnimationEnd(Animation anim) {
		        	GalleryActivity.this.hideHeader();
		        }
		        public void onAnimationRepeat(Animation anim) {}
		        public void onAnimationStart(Animation anim) {}
			});
			
			this.headerLayout.startAnimation(alpha);
		}else {
			this.hideHeader();
		}
	}
	
	/**
	 * Hide the header during 3 seconds
	 */
	protected static final int HEADER_INTERVAL = 3000;
	/**
	 * Timer's loop
	 */
	public void hideHeader() {
		if (this.hideHeaderTimer != null) {
			this.hideHeaderTimer.cancel();
		}
		
		this.hideHeaderTimer = new Timer();
		this.hideHeaderTimer.schedule(new TimerTask(){
			public void run(){
				GalleryActivity.this.runHideHeader();
			}
		}, HEADER_INTERVAL, HEADER_INTERVAL);
	}
	
	/**
	 * Timer callbacks run on the timer's thread, so the hide is posted to the UI thread before any
	 * view changes.
	 */
	public void runHideHeader(){
		this.runOnUiThread(this.rHideHeader);
	}
	
	/**
	 * Manage the displaying of the slideshow
	 * @param startslideshow
	 */
	public void HandleSlideShow(boolean startslideshow) {
		// The onPlay checks make repeated calls harmless, which matters because onDown calls this
		// with false on every touch; starting moves to the first new item after INTERVAL ms and
		// then every INTERVAL ms.
		if (startslideshow && !onPlay)
		{
			this.onPlay = true;
			this.playButton.setVisibility(View.INVISIBLE);
			this.pauseButton.setVisibility(View.VISIBLE);
			this.showPlayImg();
			
			this.slideshowTimer = new Timer();
			this.slideshowTimer.schedule(new TimerTask() {
				public void run() {
					GalleryActivity.this.beginSlideShow();
				}
			}, INTERVAL, INTERVAL);
						
			this.horizontalGallery.setKeepScreenOn(true);
			// A video that is showing but paused is resumed; slideForward does not advance while
			// its container is visible, so the completion listener moves the slideshow on.
			if (this.videoContener.getVisibility() == View.VISIBLE
					&& !this.videoView.isPlaying()) {
				this.videoView.start();
			}
        }
		else if (!startslideshow && onPlay)
		{
        	this.onPlay = false;
        	this.pauseButton.setVisibility(View.INVISIBLE);
        	this.playButton.setVisibility(View.VISIBLE);
        	this.showPauseImg();
			// Stopping the slideshow also refreshes the gallery items and lets the screen turn off
			// again.
			this.horizontalGallery.refreshItems();
        	    
			if (this.slideshowTimer != null) {
				this.slideshowTimer.cancel();
			}
			this.horizontalGallery.setKeepScreenOn(false);
		}    	
	}
	
	/**
	 * The play and pause icons never show together; the one shown fades from opaque to transparent
	 * over one second and is then set to GONE.
	 */
	public void showPauseImg() {
		this.playImg.setVisibility(View.GONE);
		this.pauseImg.setVisibility(View.VISIBLE);
		Animation alpha = new AlphaAnimation(1.0f,0.0f);
		alpha.setStartTime(0);
		alpha.setDuration(1000);
		alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
	        public void onAnimationEnd(Animation anim) {
	        	GalleryActivity.this.pauseImg.setVisibility(View.GONE);
	        }
	        public void onAnimationRepeat(Animation anim) {}
	        public void onAnimationStart(Animation anim) {}
		});

		this.pauseImg.setAnimation(alpha);
		alpha.startNow();
	}

	public void showPlayImg() {
		this.pauseImg.setVisibility(View.GONE);
		this.playImg.setVisibility(View.VISIBLE);
		Animation alpha = new AlphaAnimation(1.0f,0.0f);
		alpha.setStartTime(0);
		alpha.setDuration(1000);
		alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
					public void onAnimationEnd(Animation anim) {
						GalleryActivity.this.playImg.setVisibility(View.GONE);
					}

					public void onAnimationRepeat(Animation anim) {
					}

					public void onAnimationStart(Animation anim) {
					}
				});

		this.playImg.setAnimation(alpha);
		alpha.startNow();
	}
	
    /*
     * Timer's tasks
     */
	/**
	 * Intervalle time between two images (pictures)
	 */
	protected static final int INTERVAL = 3000;

	//Task for hiding the header
    private Runnable rHideHeader = new Runnable() 
    {
		// The header is set VISIBLE just before the fade so the 500 ms animation can be seen;
		// fillAfter keeps it transparent until onAnimationEnd sets it to GONE.
		public void run() {
	    	GalleryActivity.this.isHeaderShown = false;
			GalleryActivity.this.enableHeaderAction(false);
			
			if (hideHeaderTimer != null)
			{
				hideHeaderTimer.cancel();
			}
			
			GalleryActivity.this.headerLayout.setVisibility(View.VISIBLE);

			Animation alpha = new AlphaAnimation(1.0f,0.0f);
			alpha.setStartTime(0);
			alpha.setDuration(500);
			alpha.setFillAfter(true);
			alpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
				public void onAnimationEnd(Animation anim) {
					GalleryActivity.this.headerLayout.setVisibility(View.GONE);
				}
				
				public void onAnimationRepeat(Animation anim) {}
				
				public void onAnimationStart(Animation anim) {}
			});
						
			GalleryActivity.this.headerLayout.startAnimation(alpha);
		}
    };

    
    //Task for managing the slideshow
    private Runnable slideForward = new Runnable() 
    {
		// Advances only when the video container is GONE; a visible or INVISIBLE one means a video
		// is on screen and the tick is ignored.
		public void run() {
			if (GalleryActivity.this.videoContener.getVisibility() == View.GONE) {
				int nextPosition = GalleryActivity.this.horizontalGallery.getMActiveView() + 1;
				// Past the last item the slideshow wraps to 0; for example with 5 photos and
				// active index 4, nextPosition 5 becomes 0.
				if (nextPosition >= GalleryActivity.this.horizontalGallery.getList().size()) {
					//Stop le téléchargement des images et recommence en ordre
					if(GalleryActivity.this.infoList.get(0).get(GalleryActivity.this.typePhoto) ==  null){
						GalleryActivity.this.galleryPreloader.stopToPreload();
						GalleryActivity.this.galleryPreloader = null;
						
						GalleryActivity.this.initPosition = 0;
						GalleryActivity.this.preloadGallerySmallPreviews(GalleryActivity.this.infoList.toArray());
						GalleryActivity.this.preloadGalleryPreviews(GalleryActivity.this.infoList.toArray());
					}

					nextPosition = 0;
				}
				//verifie que le prochain slieshow a bien ete recu
				if (GalleryActivity.this.infoList.get(nextPosition).get(GalleryActivity.this.typePhoto) == null) {
					GalleryActivity.this.slideshowTimer.cancel();
					GalleryActivity.this.slideshowTimer = new Timer();
					GalleryActivity.this.slideshowTimer.schedule(new TimerTask() {
						public void run(){
							GalleryActivity.this.beginCheckLoad();
						}
					}, 500, 500);
				} else {
					GalleryActivity.this.horizontalGallery.moveNext();
				}
			}
		}
    };
    
	//Task for the image preloading state checking - rechargement d'une image si elle n'a pas été reçue
    private Runnable checkLoad = new Runnable() 
    {
		// Computes the next index the same way slideForward does, wrapping the last item to 0.
		public void run() {
	    	int nextPosition = GalleryActivity.this.horizontalGallery.getMActiveView() + 1;
			if (nextPosition >= GalleryActivity.this.horizontalGallery.getList().size()) {
				nextPosition = 0;
			}
			
			final Map<String, Object> photoToReload = GalleryActivity.this.infoList.get(nextPosition);
			final int positionToReload = nextPosition;

			// Once the photo has arrived, the normal schedule returns, so the move happens
			// INTERVAL ms after this check rather than immediately.
			if (photoToReload.get(GalleryActivity.this.typePhoto) != null) {
				//3 secs interval - relance le timer du slideshow - appel beginSlideShow
				GalleryActivity.this.slideshowTimer.cancel();
				GalleryActivity.this.slideshowTimer = new Timer();
				GalleryActivity.this.slideshowTimer.schedule(new TimerTask() {
					public void run(){
						GalleryActivity.this.beginSlideShow();
					}
				}, INTERVAL, INTERVAL);
							
			} else {
				//relance la requete pour le telechargement de la photo - appel preloadAfterError
				GalleryActivity.this.preloadAfterError(photoToReload, positionToReload, GalleryActivity.this.typePhoto);
			}
		}
    };
    
    /**
     * Begin slideshow
     */
	public void beginSlideShow() {
		// Called from timer threads; the actual advance runs on the UI thread.
		this.runOnUiThread(this.slideForward);
	}

	/**
	 * Begin checkload
	 */
	public void beginCheckLoad() {
		this.runOnUiThread(this.checkLoad);
	}
	
	/**
	 * Preload gallery small previews
	 * @param data
	 */
	public void preloadGallerySmallPreviews(Object[] data) {
		// Only one small preloader exists at a time: while one is alive the call returns without
		// queuing anything, including a single photo sent from preloadAfterError.
		if(this.smallGalleryPreloader == null || !this.smallGalleryPreloader.isAlive()) {
			Boolean isSession = this.sessionType == 0 ? false : true;

			CacheFile preloaderCacheFile = new CacheFile(context, 0);
			this.smallGalleryPreloader = new ImagesPreloader(
					context,
					new ImagesPreloaderCallback() {
							
						public void onLoad(Uri uri, Map<String, Object> data) {
		    	    		// The photo's slot comes from its "position" entry, which deletePhoto
		    	    		// renumbers after a removal so that these callbacks still land on the
		    	    		// right index.
		    	    		int currentPosition = Integer.parseInt(data.get("position").toString());

							GalleryActivity.this.horizontalGallery.putUriAt(uri,"small", currentPosition);

							// Small images matter only next to the current photo, so the gallery
							// refreshes only when the loaded index is active plus or minus one.
							if ((currentPosition == GalleryActivity.this.horizontalGallery.getMActiveView()+1) ||
									(currentPosition == GalleryActivity.this.horizontalGallery.getMActiveView()-1)) {
								GalleryActivity.this.horizontalGallery.refreshSmallItems();
							}
						}

						public void callQueueIsEmpty(LinkedList<Object> url_on_error) throws Exception {
						}
						
						public void callFinished(LinkedList<Object> url_on_error) {
						}

						public void callStopped() {
						}

					}, 
					Config.APIKEY, 
					this.sessionid,
					isSession,
					"small",
					true,
					preloaderCacheFile
				);

			ArrayList<Object> tmpData;
			tmpData = new ArrayList<Object>(Arrays.asList(data));
			
			//deplace les elements precedant la photo actuelle a la fin de la liste
			if (this.initPosition > 1 && this.initPosition <= tmpData.size()) {
			    for (int i = this.initPosition - 1 ; i >= 0; i--) {
			        Object o = tmpData.remove(i);
			            tmpData.add(o);
			        }
			    tmpData.trimToSize();
			}
			
			this.smallGalleryPreloader.preload(tmpData);
		}
	}
	
	/**
	 * Preload gallery previews
	 * @param data
	 */
	public void preloadGalleryPreviews(Object[] data) {
		// A live preloader that is not stopping gets the data added to its current queue; while it
		// is stopping the call queues nothing.
		if(this.galleryPreloader != null && this.galleryPreloader.isAlive()) {
			if (!(boolean)this.galleryPreloader.getStopNow())
			{
				this.galleryPreloader.preload(data, false);
			}
		}else {
			// sessionType 0 is passed as isSession false, and any other value as true.
			Boolean isSession = this.sessionType == 0 ? false : true;

			CacheFile preloaderCacheFile = new CacheFile(context, 0);
			this.galleryPreloader = new ImagesPreloader(
					context,
					new ImagesPreloaderCallback() {

						public void callFinished(LinkedList<Object> url_on_error) {
						}

						public void callQueueIsEmpty(LinkedList<Object> url_on_error) throws Exception {
						}

						public void onLoad(Uri uri, Map<String, Object> data) {
		    	    		int currentPosition = Integer.parseInt(data.get("position").toString());

							GalleryActivity.this.horizontalGallery.putUriAt(uri,GalleryActivity.this.typePhoto, currentPosition);

							// Only a load for the active item changes what the user sees, so only
							// then are the items refreshed and the spinner re-evaluated.
							if (currentPosition == GalleryActivity.this.horizontalGallery.getMActiveView()) {
								GalleryActivity.this.horizontalGallery.refreshItems();
								GalleryActivity.this.showRefresh();
							}
						}

						public void callStopped() {  
						}

					},
					Config.APIKEY,
					this.sessionid,
					isSession,
					this.typePhoto,
					true,
					preloaderCacheFile
				);
					
			ArrayList<Object> tmpData;
			tmpData = new ArrayList<Object>(Arrays.asList(data));

			// Uses the same rotation as the small preloader so both sizes load outward from the
			// same photo.
			if(this.initPosition > 1 && this.initPosition <= tmpData.size()){
			    for (int i = this.initPosition - 1 ; i >= 0; i--){
			        Object o = tmpData.remove(i);
			            tmpData.add(o);
			        }
			    tmpData.trimToSize();
			}
			
			this.galleryPreloader.preload(tmpData, false);
		}
	}
	
	/**
	 * Photos whose failed format is typePhoto go back to the main preloader, and every other
	 * format to the small one.
	 */
	private void preloadAfterError(Map<String, Object> pic,int position, String format){
    	Object[] data = {pic};
    	if(format.equals(GalleryActivity.this.typePhoto)){
    		this.preloadGalleryPreviews(data);
    	}else{
			this.preloadGallerySmallPreviews(data);
    	}
	}

	/**
	 * Delete a photo from the gallery
	 * @param albumid
	 * @param fileid
	 */
	public void deletePhoto(final String albumid, final String fileid) {
		// The index is captured when the request is sent, so the item removed on success is the
		// one that was visible then, even if the user has moved since.
		final int finalActiveView = this.horizontalGallery.getMActiveView();
		XMLRPCMethod method = new XMLRPCMethod("evletro.user.album.deleteFile",
			new XMLRPCMethodCallback() {
	    		@SuppressWarnings("rawtypes")
				public void callFinished(Object result) {	    	 		
	    			int activeView = finalActiveView;
	    			Map response = (Map)result;
	    			int success = ((Integer) response.get("success")).intValue();
	    			
	    			// Only a "success" of 1 changes anything; any other value just closes the
	    			// progress dialog.
	    			if (success == 1) {
	    				GalleryActivity.this.infoList.remove(activeView);	    				
	    				// Renumbers "position" from 0 so that preloader callbacks keep mapping
	    				// onto the shortened list.
	    				for (int i = 0; i < GalleryActivity.this.infoList.size(); i++) {
	    					GalleryActivity.this.infoList.get(i).put("position",i);
	    				}
	    
	    				//Update Galerie
	    				GalleryActivity.this.horizontalGallery.setList(GalleryActivity.this.infoList);
	    				
	    				//rafraichis et deplace la vue vers la dernière image si on etait sur la dernière
	    				int newActiveView = GalleryActivity.this.horizontalGallery.getMActiveView();
	    				// Clamps the index to the new last item: with 3 photos and the last one
	    				// (index 2) deleted, an index still at 2 becomes 1.
	    				if(newActiveView >= GalleryActivity.this.infoList.size() - 1){
	    					newActiveView = GalleryActivity.this.infoList.size() - 1;
	    				}
	    				// Deleting the only photo closes the gallery; the deletion broadcast below
	    				// is still sent.
	    				if(GalleryActivity.this.infoList.isEmpty()){
	    					GalleryActivity.this.finish();
	    				}else{
	    					GalleryActivity.this.horizontalGallery.goToWithRefreshNow(newActiveView);
	    					GalleryActivity.this.updateOnChangeView(newActiveView, newActiveView);
	    				}
	    				
	    				//Signale la suppression de la photo
	    		        Intent broadcastIntent = new Intent(GalleryActivity.ACTION_DELETE_PHOTO_GALLERY);
	    		    	broadcastIntent.putExtra("albumid", albumid);
	    		    	broadcastIntent.putExtra("fileid", fileid);
	    		    	GalleryActivity.this.context.sendBroadcast(broadcastIntent);
	    				
	    			}

	    			if (dialog != null) {
	    				dialog.cancel();
	    			}
	    		}

	    		// A fault and an exception get the same handling: the dialog closes and the toast
	    		// reads as a network error when no network is active, otherwise as an unknown
	    		// error.
	    		public void callXMLRPCFault(XMLRPCFault fault) {
		            if (dialog != null) {
		            	dialog.cancel();
		            }

		    		Context context = getApplicationContext();
			        Boolean isNetWorkConnected = Boolean.valueOf(isConnected());
			        int duration = Toast.LENGTH_LONG;
					int msgId = !isNetWorkConnected ? R.string.err_network : R.string.err_unknown;
					CharSequence text = getString(msgId);
					Toast.makeText(context, text, duration).show();
	    		}

	    		public void callXMLRPCException(XMLRPCException exception) {
		            if (dialog != null) {
		            	dialog.cancel();
		            }

		    		Context context = getApplicationContext();
			        Boolean isNetWorkConnected = Boolean.valueOf(isConnected());
			        int duration = Toast.LENGTH_LONG;
					int msgId = !isNetWorkConnected ? R.string.err_network : R.string.err_unknown;
					CharSequence text = getString(msgId);
					Toast.makeText(context, text, duration).show();
	    		}

				public void callXMLRPCAborded(XMLRPCAborded exception) {
				}
			}
		);
		    
		@SuppressWarnings("rawtypes")
		Map parameter = new HashMap();
		parameter.put("apikey", Config.APIKEY);
		// Unlike the other requests in this activity, deletion sends Config.SESSION_ID and not the
		// intent's session id.
		parameter.put("sessionid", Config.SESSION_ID);
		parameter.put("albumid", albumid);
		parameter.put("fileid", fileid);
		method.call(new Object[] {parameter});
	}
	
    /**
     * Update gallery header on navigation
     */
	public void updateOnChangeView(int activeView, int targetView) {		
		// Called after a list change; a negative index or an empty list skips the refresh.
		if (activeView >= 0 && !this.infoList.isEmpty()) {
			this.setVideoPlayer(activeView);
			this.showActiveViewInformation();
			this.showRefresh();
		}
	}

    /**
     * Show refresh view
     */
	public void showRefresh() {
		// The spinner stays visible while the active photo has no value under typePhoto yet;
		// preloader callbacks call this again once it arrives.
		int activeView = this.horizontalGallery.getMActiveView();
		if(activeView >= 0){
			if(this.infoList.get(activeView).get(this.typePhoto) == null){
				refreshImage.setVisibility(View.VISIBLE);
			}else{
				refreshImage.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Show information about active view
     */
	public void showActiveViewInformation() {
		// The counter is 1-based: index 0 of a 12-photo list shows "1/12".
		this.headerLabel.setText(String.valueOf(this.horizontalGallery.getMActiveView()+1) + "/" + String.valueOf(this.infoList.size()));
		this.headerLabel.setVisibility(View.VISIBLE);
		// Passing true still leaves the stored preference in control of whether a caption appears.
		this.showLegend(true);
		this.showRefresh();
		// Every settle on an item also pushes that item to Cast when a session exists.
		this.castMedia();
	}

	/**
	 * Hide gallery header
	 */
	public void hideActiveViewInformation() {
		this.headerLabel.setVisibility(View.GONE);
		this.showLegend(false);
	}
	
	/**
	 * Show legend
	 * @param showlegend
	 */
	public void showLegend(boolean showlegend) {
		//recupere la position courante
		int activeView = this.horizontalGallery.getMActiveView();
		
		// A caption shows only when both flags are true and the photo's "legend" entry is present
		// and non-empty; all other cases hide the bar.
		if (showlegend && this.showLegend) {
			if (this.infoList.get(activeView).get("legend") != null && !this.infoList.get(activeView).get("legend").toString().equals("")) {
				//recupere la legende de la phtoto de la vue courant
	    		GalleryActivity.this.legend.setText(this.infoList.get(activeView).get("legend").toString());
	    		GalleryActivity.this.relativeLegend.setVisibility(View.VISIBLE);
	    	}else {
				GalleryActivity.this.relativeLegend.setVisibility(View.GONE);
	    	}
	    }
		else{
			GalleryActivity.this.relativeLegend.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Start video player
	 * @param activeView
	 */
	public void setVideoPlayer(final int activeView) {
		// On each item change any current video is cleared and hidden; when a Cast session is
		// active the local video button stays hidden, since castMedia sends the item to the
		// receiver.
		if (this.videoView != null && AlbumActivity.streamingVideo == 1 &&
				!castEnabled()) {
			this.videoContener.setVisibility(View.GONE);
			this.videoView.setVideoURI(null);
			this.videoView.setVisibility(View.GONE);
			this.HQOffButton.setVisibility(View.INVISIBLE);
			this.HQOnButton.setVisibility(View.INVISIBLE);
			if (String.valueOf(this.infoList.get(activeView).get("evletro_type")).equals("video")) {
				// During the slideshow a video item starts on its own; otherwise the user gets the
				// video button.
				if (this.onPlay) {
					this.videoButton.setVisibility(View.GONE);
					this.playVideo();
				}
				else
				{
					this.videoButton.setVisibility(View.VISIBLE);				
				}
			}
			else
			{
				this.videoButton.setVisibility(View.GONE);				
			}
		}else{
			this.videoButton.setVisibility(View.GONE);
		}
	}
	
	public void playVideo() {
		// Always plays the gallery's active item and does nothing unless streaming is on, the item
		// is a video and Cast is not in use.
		int activeView = this.horizontalGallery.getMActiveView();
		if (this.videoView != null && AlbumActivity.streamingVideo == 1 &&
				String.valueOf(this.infoList.get(activeView).get("evletro_type")).equals("video") &&
				!castEnabled()) {
			this.videoIsReady = false;
			refreshImage.setVisibility(View.VISIBLE);
			this.videoButton.setVisibility(View.GONE);
			// A null format means the item has no "format_list" yet; loadVideoFormat then fetches
			// it and calls back into playVideo.
			String format = this.getBestVideoFormat(String.valueOf(this.infoList.get(activeView).get("format_list")));
			Boolean canHQ = this.isVideoFormatAllowHQ(String.valueOf(this.infoList.get(activeView).get("format_list")));
			if (format != null) {
				// With HQ possible, the "on" button shows while HQAvailable is set and the "off"
				// button otherwise, so each button turns HQ to the other state.
				if (canHQ) {
					if (this.HQAvailable) {
						this.HQOffButton.setVisibility(View.INVISIBLE);
						this.HQOnButton.setVisibility(View.VISIBLE);
					}else {
						this.HQOffButton.setVisibility(View.VISIBLE);
						this.HQOnButton.setVisibility(View.INVISIBLE);
					}
				}else {
					this.HQOffButton.setVisibility(View.INVISIBLE);
					this.HQOnButton.setVisibility(View.INVISIBLE);
				}
				
				// The stream URL carries the same api key, session, album and file ids as the
				// image requests, with the chosen format as "type".
				String streamingUrl = Config.URL_API+"file.php?"+
						"apikey="+Config.APIKEY+
						"&sessionid="+this.sessionid+
						"&albumid="+this.albumid+
						"&fileid="+this.infoList.get(activeView).get("fileid")+
						"&type="+format;
				this.videoView.setVideoURI(Uri.parse(streamingUrl));
				this.videoContener.setVisibility(View.VISIBLE);
				this.videoView.setVisibility(View.VISIBLE);
				
				// A restored position is used once and then cleared, so later plays start at 0.
				if (this.currentPlayPosition != null) {
					this.videoView.seekTo(this.currentPlayPosition);
					this.currentPlayPosition = null;
				}
				
				this.videoView.start();
				this.mMediaController.show();	
			}else {
				this.loadVideoFormat(activeView);
			}
		}
	}
	
	public void playVideo(int activeView) {
		// Drops a late format reply when the user has already moved to another item.
		if(activeView == this.horizontalGallery.getMActiveView()){
			this.playVideo();
		}
	}

	public void showVideoPlayer() {
		int activeView = this.horizontalGallery.getMActiveView();
		if (this.videoView != null && AlbumActivity.streamingVideo == 1 &&
				String.valueOf(this.infoList.get(activeView).get("evletro_type")).equals("video") &&
				!castEnabled()) {
			// INVISIBLE means hideVideoPlayer hid the video during a scroll, so it is shown again
			// and restarted if it had been playing; GONE means it was never started, so the button
			// is offered instead.
			if (this.videoContener.getVisibility() == View.INVISIBLE) {
				this.videoContener.setVisibility(View.VISIBLE);
				if (!this.videoIsReady) {
					this.refreshImage.setVisibility(View.VISIBLE);
				}
				if (this.videoWasPlaying) {
					this.videoView.start();
				}
				this.videoWasPlaying = false;
				this.mMediaController.show();
			}else if(this.videoContener.getVisibility() == View.GONE){
				this.videoButton.setVisibility(View.VISIBLE);			
			}
		}
	}
	
	public void hideVideoPlayer() {
		int activeView = this.horizontalGallery.getMActiveView();
		// Hides only a video container that is currently shown; pausing records whether playback
		// was running so showVideoPlayer can resume it.
		if (this.videoView != null && String.valueOf(this.infoList.get(activeView).get("evletro_type")).equals("video") &&
				this.videoContener.getVisibility() != View.GONE) {
			this.videoContener.setVisibility(View.INVISIBLE);
			if (this.videoView.isPlaying()) {
				this.videoWasPlaying = true;
			}
			this.videoView.pause();
			this.mMediaController.hide();
		}else {
			this.videoButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Load video list format
	 */
	public void loadVideoFormat(final int activeView) {
		final int finalActiveView = activeView;
		XMLRPCMethod method = new XMLRPCMethod(
				"evletro.user.file.getVideoFormatList",
				new XMLRPCMethodCallback() {
					@SuppressWarnings({ "rawtypes" })
					public void callFinished(Object result) {
						// Joins the returned "label" values with commas in the order received, for
						// example three entries give "240p,480p,720p"; getBestVideoFormat later
						// picks from this string by index.
						Object[] response = (Object[])result;
						String formatList = "";
						for (Integer cpt=0; cpt < response.length; cpt++) {
							//recupere le format
							Map video = (Map)response[cpt];
							if (formatList.equals("")) {
								formatList += String.valueOf(video.get("label"));
							}else {
								formatList += ","+String.valueOf(video.get("label"));
							}
						}
						// A non-empty list is stored on the item and playback retried; an empty
						// one means the file has no playable format, so the spinner goes and a
						// toast explains.
						if (!formatList.equals("")) {
							GalleryActivity.this.horizontalGallery.putFormatList(formatList,finalActiveView);
							GalleryActivity.this.playVideo(finalActiveView);
						}else {
							GalleryActivity.refreshImage.setVisibility(View.GONE);
							CharSequence text = getString(R.string.alt_problem_video_encoding);
							Toast.makeText(context, text, Toast.LENGTH_LONG).show();
						}
					}
					
					public void callXMLRPCFault(XMLRPCFault fault) {
						GalleryActivity.this.showDialog(NO_NETWORK);
					}
					
					public void callXMLRPCException(XMLRPCException exception) {
						Context context = GalleryActivity.this.getApplicationContext();
						GalleryActivity.this.showDialog(NO_NETWORK);
					}
					
					public void callXMLRPCAborded(XMLRPCAborded exception) {
					}
				}
			);

		@SuppressWarnings("rawtypes")
		Map parameter = new HashMap();
		parameter.put("apikey", Config.APIKEY);
		parameter.put("sessionid", this.sessionid);
		parameter.put("fileid", String.valueOf(this.infoList.get(activeView).get("fileid")));
		method.call(new Object[] {parameter});
	}
	
	public boolean isConnected() {
		ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfos = connectivity.getActiveNetworkInfo();

		// Counts any active network as connected; it does not test whether the server can be
		// reached.
		if (networkinfos == null) {
			return false;
		}else {
			return true;
		}
	}
	
	public String getBestVideoFormat(String formatList) {
		return getBestVideoFormat(formatList, false);
	}

	/**
	 * Without fetchHighestQuality it picks by index: for "240p,480p,720p" a "large" screen gets
	 * 720p with HQ and 480p without, other screens 480p with HQ and 240p without; a single entry
	 * is used as is. With fetchHighestQuality the last entry wins. A null, "null" or empty list
	 * returns null, or "1080p" when the highest quality was asked for.
	 */
	public String getBestVideoFormat(String formatList, boolean fetchHighestQuality) {
		String bestFormat = fetchHighestQuality ? "1080p" : null;
		if (formatList != null && !formatList.equals("null") && !formatList.equals("")) {
			String[] listFormat = formatList.split(",");
			if(fetchHighestQuality && listFormat.length > 0) {
				bestFormat = listFormat[listFormat.length - 1];
			} else if(listFormat.length >= 2){			
				if (this.typePhoto == "large"){
					if (HQAvailable && listFormat.length >= 3) {
						bestFormat = listFormat[2];
					}else {
						bestFormat = listFormat[1];
					}
				}else {
					if (HQAvailable) {
						bestFormat = listFormat[1];
					}else {
						bestFormat = listFormat[0];
					}
				} 
			}else if(listFormat.length == 1){
				bestFormat = listFormat[0];
			}else {
				bestFormat = "";
			}

			// An empty pick, for example from a list that splits into no entries, falls back to
			// "240p".
			if (bestFormat.equals("")) {
				bestFormat = "240p";
			}
		}
		return bestFormat;
	}
	
	/**
	 * Returns true once the comma-separated list has two or more entries, which is also what the
	 * "large" branch requires.
	 */
	public Boolean isVideoFormatAllowHQ(String formatList){
		Boolean hq = false;
		if (formatList != null && formatList != "null" && formatList != "") {
			String[] listFormat = formatList.split(",");
			if(this.typePhoto == "large" && listFormat.length >= 3){
				hq = true;
			} else if(listFormat.length >= 2){	
				hq = true;
			}
		}
		return hq;
	}
	
	/**
	 * Quit the gallery
	 */
	public void quit() {
		// quit, home and deconnect differ only in the result code they set; each stops the main
		// preloader first.
		if (this.galleryPreloader != null && this.galleryPreloader.isAlive())
		{
			this.galleryPreloader.stopToPreload();
		}
	  
		setResult(Activity.RESULT_FIRST_USER);
		finish();
	}
	
	/**
	 * Home
	 */
	public void home() {
		if (this.galleryPreloader != null && this.galleryPreloader.isAlive())
		{
			this.galleryPreloader.stopToPreload();
		}

		setResult(999);
		finish();
	}
	
	/**
	 * Deconnect
	 */
	public void deconnect() {
		if (this.galleryPreloader != null && this.galleryPreloader.isAlive())
		{
			this.galleryPreloader.stopToPreload();
		}
		
		setResult(2);
		finish();
	}
	
	static final private int DIALOG_DELETE = 1;
    static final private int DIALOG_PRINTORDER = 3;
    static final private int DIALOG_DOWNLOAD_NOT_ALLOWED = 18;

    protected static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_DOWNLOAD = 2;

    @Override
    public AlertDialog onCreateDialog (int id) {
		// These are managed dialogs: each id is built once per activity by showDialog and then
		// reused, so their messages are fixed when first created.
		if (id == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_home))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					GalleryActivity.this.home();
				}
			})
			.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			final AlertDialog alert = builder.create();
			return(alert);
		} else if (id == DIALOG_DELETE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alt_delete_photo));
			builder.setPositiveButton(getString(R.string.btn_apply), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) {
					// Confirming shows a non-cancellable progress dialog and deletes the active
					// photo; deletePhoto's callbacks close it.
					GalleryActivity.this.dialog = ProgressDialog.show(GalleryActivity.this, null, getString(R.string.alt_load_delete_current_file), true);
					GalleryActivity.this.dialog.setCanceledOnTouchOutside(false);
					GalleryActivity.this.dialog.show();
					GalleryActivity.this.deletePhoto(GalleryActivity.this.albumid, GalleryActivity.this.infoList.get(GalleryActivity.this.horizontalGallery.getMActiveView()).get("fileid").toString());
				}
			});
			
			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.create();
			return(alert);
		} else if(id == DIALOG_PRINTORDER) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The print message is formatted with a count of "1" because only the active photo is
			// sent.
			String alertMessage = String.format(getString(R.string.alt_printOrder_selected_file),"1");
			builder.setMessage(alertMessage);
			builder.setPositiveButton(getString(R.string.btn_continue), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					GalleryActivity.this.orderAPrint();
				}
			});
			
			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.create();
			return(alert);

		} else if(id == NO_NETWORK) {
			// Both buttons only dismiss; the dialog just reports the failure.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_network))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			
			final AlertDialog alert = builder.create();
			return(alert);
		} else if(id == DIALOG_DOWNLOAD_NOT_ALLOWED) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.lbl_information));
			builder.setMessage(getString(R.string.err_download_write_not_allowed)).setCancelable(false);
			builder.setPositiveButton(getString(R.string.btn_ok), null);
			return builder.create();
		}
		return null;
    }

    public boolean requestReadWritePermission(int req){
    	// permission request lecture ecriture
        int sdkVersion = Build.VERSION.SDK_INT;

        boolean granted = true;

        // Runtime permissions apply from API 23; below that the method returns true at once.
        if (sdkVersion >= 23) {

            if (ContextCompat.checkSelfPermission(GalleryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(GalleryActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                // When either permission is missing it returns false and asks for both; the answer
                // arrives in onRequestPermissionsResult with req as the request code.
                granted = false;

                ActivityCompat.requestPermissions(GalleryActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        req);

            }
        }

        return granted;
    }

	//Order a print
	public void orderAPrint() {
		this.showSelectedPhotoPrint();
	}
	
	public void showSelectedPhotoPrint() {
		// The dialog stays up until the print worker thread calls endSendFileListToPrint.
		this.dialog = ProgressDialog.show(this, null, getString(R.string.lbl_wait), true);
		this.dialog.show();
		ArrayList<Map<String, Object>> photoSelected = new ArrayList<Map<String, Object>>();
		photoSelected.add(this.infoList.get(this.horizontalGallery.getMActiveView()));
		// SendFileListToPrint starts its own thread in the constructor, so creating it is all that
		// is needed.
		new SendFileListToPrint(this.context,photoSelected);
	}

	private Runnable endSendFileListToPrint = new Runnable() 
	{
		public void run() {
			// Runs on the UI thread because the print worker thread reaches it through
			// runOnUiThread.
			if(GalleryActivity.this.dialog != null){
				GalleryActivity.this.dialog.cancel();
			}
		}
	};

	public void endSendFileListToPrint(){
		this.runOnUiThread(this.endSendFileListToPrint);
	}
	
	/**
	 * Every item uses group 0, and onContextItemSelected rejects other groups; MENU_HOME, declared
	 * earlier, is item id 0 in the same group.
	 */
	protected static final int MENU_GROUP_MAIN = 0;
	protected static final int MENU_PLAY = 1;
	protected static final int MENU_SHOW_LEGEND = 2;
	protected static final int MENU_DOWNLOAD = 3;
	protected static final int MENU_DELETE = 4;
	protected static final int MENU_PRINTORDER = 5;
	protected static final String SHOWLEGEND = "showLegend";
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only the header's menu button has a menu; other views registered for context menus get
		// none from this class.
		if (v == this.menuButton) {
			this.createMainMenu(menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != MENU_GROUP_MAIN) {
			return false;
		}

		return onMenuMainItemSelected(item);
	}

	public void createMainMenu(ContextMenu menu) {
    	// The menu is rebuilt each time it opens, so the caption item always names the opposite of
    	// the current setting.
    	if (this.showLegend) {
    		menu.add(MENU_GROUP_MAIN, MENU_SHOW_LEGEND, 0, getString(R.string.lbl_hide_caption));
    	}else {
    		menu.add(MENU_GROUP_MAIN, MENU_SHOW_LEGEND, 0, getString(R.string.lbl_show_caption));
    	}

		if (this.sessionType == 0 || this.allowDownload == 1) {
			menu.add(MENU_GROUP_MAIN, MENU_DOWNLOAD, 0, getString(R.string.lbl_download));
		}
		if (this.sessionType == 0 || this.allowPrintOrder == 1) {
			menu.add(MENU_GROUP_MAIN, MENU_PRINTORDER, 0, getString(R.string.mnu_printOrder_file));
		}
		if (this.sessionType == 0) {
			menu.add(MENU_GROUP_MAIN, MENU_DELETE, 0, getString(R.string.lbl_delete_photo));
		}
		// The home item appears only while Config.TOKEN is set.
		if (Config.TOKEN != null) {
			menu.add(MENU_GROUP_MAIN, MENU_HOME, 0, getString(R.string.lbl_home));
		}
	}

	private Boolean onMenuMainItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
			case MENU_HOME:
				showDialog(0);
				return true;
    		case MENU_SHOW_LEGEND:
    			//Modifie la préférence
    			SharedPreferences.Editor preferenceEditor = this.preference.edit();
    			if (this.showLegend) {
    				this.showLegend = false;
    				this.showLegend(false);
    			}else {
    				this.showLegend = true;
    				this.showLegend(true);
    			}
    			
    			preferenceEditor.putBoolean(SHOWLEGEND, this.showLegend);
    			preferenceEditor.commit();
    			return true;
    		case MENU_DOWNLOAD:
				this.showConfirmDownloadPhotoDialog();
				return true;
    		case MENU_PRINTORDER:
    			this.showDialog(DIALOG_PRINTORDER);
    			return true;
    		case MENU_DELETE:
    			this.showDialog(DIALOG_DELETE);
    			return true;
    	}  	

		return false;
	}

	/**
	 * Afficher la demande de téléchargement
	 */
	private void showConfirmDownloadPhotoDialog(){

		// Only the active photo is offered, so the count in the message is always 1.
		ArrayList<Map<String, Object>> photosSelected = new ArrayList<Map<String, Object>>();
		photosSelected.add(this.infoList.get(this.horizontalGallery.getMActiveView()));
		
		HashMap<String, Integer> details = new HashMap<String, Integer>();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = String.format(getString(R.string.alt_album_copy_to_gallery), photosSelected.size());
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
				GalleryActivity.this.downloadConfirmed();
			}
		});
		
		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void downloadConfirmed() {
		// Without permission nothing is queued here; onRequestPermissionsResult calls this method
		// again once access is granted.
		if (requestReadWritePermission(MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_DOWNLOAD)) {

			ArrayList<Map<String, Object>> photosSelected = new ArrayList<Map<String, Object>>();
			photosSelected.add(GalleryActivity.this.infoList.get(GalleryActivity.this.horizontalGallery.getMActiveView()));

			// -1 is passed as the group id, which the worker also forwards as "groupidPriority" to
			// the download service.
			new SendFileListToDownload(GalleryActivity.this.context, photosSelected, -1);
			Intent downloadManager = new Intent(GalleryActivity.this.context, DownloadManager.class);
			downloadManager.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(downloadManager);
		}
	}


    @Override
	protected void onPause() {
		// Detaches Cast and stops the slideshow before recording whether a visible video was
		// playing, so that onResume can restart it.
		pauseCast();
		this.HandleSlideShow(false);
		if (this.videoContener.getVisibility() == View.VISIBLE &&
				this.videoView.isPlaying()) {
			this.videoWasPlaying = true;
		}else {
			this.videoWasPlaying = false;
		}

		super.onPause();
	}

	@Override
	protected void onStop() {	
		// Stops both preloaders; onResume starts new ones for any that have died.
		if(this.galleryPreloader != null && this.galleryPreloader.isAlive()){
			this.galleryPreloader.stopToPreload();	
		}

		if(this.smallGalleryPreloader != null && this.smallGalleryPreloader.isAlive()){
			this.smallGalleryPreloader.stopToPreload();
		}
		super.onStop();
	}

	/**
	 * Call when the activity resume
	 */
	@Override
	protected void onResume() {
		// Restarts only preloaders that exist and are no longer alive, queued around initPosition,
		// which holds the opening index rather than the one on screen.
		if (this.galleryPreloader != null && !this.galleryPreloader.isAlive()) {
			this.preloadGalleryPreviews(this.infoList.toArray());	
		}
		
		if (this.smallGalleryPreloader!= null && !this.smallGalleryPreloader.isAlive()) {
			this.preloadGallerySmallPreviews(this.infoList.toArray());
		}

		// Resumes a video that onPause saw running, then clears the flag so it is not resumed
		// twice.
		if (this.videoContener.getVisibility() == View.VISIBLE &&
				this.videoWasPlaying) {
			this.videoView.start();
		}
		this.videoWasPlaying = false;
		// Attaches the Cast listeners again and picks up a session that may have started while
		// paused.
		initCast();
		super.onResume();
	}
	

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() { 
        @Override 
        public void onReceive(Context context, Intent intent) { 
        	// A deleted account finishes with RESULT_FIRST_USER; a launch from a friend or from an
        	// upload finishes without a result.
        	if(intent.getAction().equals("evletro_account_deleted")){
        		GalleryActivity.this.setResult(Activity.RESULT_FIRST_USER);
        		GalleryActivity.this.finish();
        	}else if(intent.getAction().equals(LoaderActivity.intentLaunchFromFriend) ||
        			intent.getAction().equals("launch_from_upload")){
        		GalleryActivity.this.finish();
        	}else if(intent.getAction().equals("broadcastToSwitchInGallery")){
        		int newPosition = intent.getIntExtra("position", 0);
        		// changement de photo 
            	if((newPosition == 0) && (GalleryActivity.this.horizontalGallery.getMActiveView() == (GalleryActivity.this.horizontalGallery.getList().size() -1))){
            		GalleryActivity.this.horizontalGallery.moveNext();
            	}else if((newPosition == (GalleryActivity.this.horizontalGallery.getList().size() -1)) && ( GalleryActivity.this.horizontalGallery.getMActiveView() == 0)){
            		GalleryActivity.this.horizontalGallery.movePrevious();
            	}else if(newPosition > GalleryActivity.this.horizontalGallery.getMActiveView()){
            		GalleryActivity.this.horizontalGallery.setMActiveView(newPosition -1);
            		GalleryActivity.this.horizontalGallery.moveNext();
            	}else if(newPosition < GalleryActivity.this.horizontalGallery.getMActiveView()){
            		GalleryActivity.this.horizontalGallery.setMActiveView(newPosition + 1);
                	GalleryActivity.this.horizontalGallery.movePrevious();
            	}
        	}else if(intent.getAction().equals("org.evletro.upload.UploadFile.addPhoto")){
        		// Re-sets the gallery from infoList and clamps the current index to the last item
        		// before refreshing it as a view change.
        		int position = GalleryActivity.this.horizontalGallery.getMActiveView();
				if (position >= GalleryActivity.this.infoList.size()-1) {
					position = GalleryActivity.this.infoList.size()-1;
				}
				GalleryActivity.this.horizontalGallery.setList(GalleryActivity.this.infoList);
				GalleryActivity.this.horizontalGallery.goToWithRefreshNow(position);
				GalleryActivity.this.updateOnChangeView(position, position);
        	}
        }
    };
    protected boolean isBroadcastReceiverRegistered = false;

	
	 @Override
     public void onDestroy(){
     	// The flag is set only after all five receivers are registered in onCreate. An activity
     	// that finished early therefore does not unregister.
     	if(this.broadcastReceiver != null && this.isBroadcastReceiverRegistered){
     		this.unregisterReceiver(this.broadcastReceiver);
     	}
		 this.isBroadcastReceiverRegistered = false;
		 // Besides removing the listeners, destroyCast ends the current Cast session.
		 destroyCast();
         super.onDestroy();
     }

    /**
     * Call when a configuration change is detected
     */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Updates the stored screen size and lets the gallery re-lay itself out, only when the
		// orientation actually changed.
		if (this.orientation != newConfig.orientation) {

			this.orientation = newConfig.orientation;

			if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
				Config.SCREEN_HEIGHT = this.getWindowManager().getDefaultDisplay().getHeight();
				Config.SCREEN_WIDTH = this.getWindowManager().getDefaultDisplay().getWidth();
			} else if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Config.SCREEN_HEIGHT = this.getWindowManager().getDefaultDisplay().getHeight();
				Config.SCREEN_WIDTH = this.getWindowManager().getDefaultDisplay().getWidth();
			}
			this.horizontalGallery.configurationChanged();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event) {
		// Key code 82 opens the same menu as the header's menu button.
		if (keyCode == 82) {
			openContextMenu(this.menuButton);
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		return this.mGestureDetector.onTouchEvent(event);
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Every event goes through normal dispatch and also to the gesture detector, so a
		// touch-down reaches onDown even when a child view consumes it.
		if (event != null)
		{
			super.dispatchTouchEvent(event);
		}
		return this.mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Any touch stops the slideshow and toggles the header; returning false leaves the event
		// to the rest of the gesture handling.
		this.HandleSlideShow(false);
		this.showHeader();
		
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
 

	//Sauvegarde la position de la photo courante et celle de la video en cours
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the gallery's active index when the gallery exists, otherwise the opening index.
		if (this.horizontalGallery != null)
		{
			outState.putInt("position", this.horizontalGallery.getMActiveView());
		}
		else
		{
			outState.putInt("position", this.initPosition);
		}
		
		// A playback position is saved only while videoWasPlaying is set, for example by onPause
		// when the video was running; onCreate uses it to resume playback.
		if (videoWasPlaying)
		{
			outState.putInt("positionPlay", this.videoView.getCurrentPosition());
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the download request code is handled; the first result in the array decides between
		// retrying the download and showing the refusal dialog.
		if (requestCode != MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_DOWNLOAD) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			this.downloadConfirmed();
		} else {
			this.showDialog(DIALOG_DOWNLOAD_NOT_ALLOWED);
		}
	}

	/**
	 * A worker thread that starts itself in the constructor, adds the photos to the download list
	 * and starts the DownloadFile service with the group id as "groupidPriority".
	 */
	protected class SendFileListToDownload extends Thread{
		protected ArrayList<Map<String, Object>> listPhoto;
		protected Context mContext;
		protected int groupid;

		SendFileListToDownload(Context context, ArrayList<Map<String, Object>> listPhoto, int groupid){
			this.listPhoto = listPhoto;
			this.groupid = groupid;
			this.mContext = context;
			start();
		}

		public void run(){  
			// The thread prepares a Looper so that code run inside it can create Handlers.
			Looper.prepare();  //For Preparing Message Pool for the child Thread  

			DownloadFileUtils tmp = new DownloadFileUtils(mContext);
			if(this.listPhoto != null){
				tmp.addFileToDownloadList(listPhoto, GalleryActivity.this.sessionid, GalleryActivity.this.sessionType, GalleryActivity.this.albumid, this.groupid);

				Intent intentDownloadFile = new Intent(this.mContext,DownloadFile.class);
				intentDownloadFile.putExtra("groupidPriority",this.groupid);
				GalleryActivity.this.startService(intentDownloadFile);
			}
			// The quit is posted after anything already queued, so those messages run first and
			// then the loop ends and the thread exits.
			final Looper downloadLooper = Looper.myLooper();
			new Handler(downloadLooper).post(new Runnable() {
				public void run() {
					downloadLooper.quit();
				}
			});
			Looper.loop(); //Loop in the message queue  
		}
	}
	
	protected class SendFileListToPrint extends Thread{
		protected ArrayList<Map<String, Object>> listPhoto;
		protected Context mContext;
		
		SendFileListToPrint(Context context, ArrayList<Map<String, Object>> listPhoto){
			this.listPhoto = listPhoto;
			this.mContext = context;
			start();
		}

		/**
		 * Joins the file ids with "###", for example 11 and 12 become "11###12", stores them on
		 * the server and opens the print web view with the returned exchange id; the album comes
		 * from the first photo's "albumid".
		 */
		public void run(){  
			Looper.prepare();  //For Preparing Message Pool for the child Thread  
			String listGallery = "";
			String galleryParams = ""; 
			final String paramPhotoPrint;
			final String listPhotoPrint;
			final Looper printLooper = Looper.myLooper();
  
			// An empty list skips the request, closes the wait dialog and ends the loop at once.
			if(this.listPhoto.size() > 0){
				galleryParams = "albumId=" + this.listPhoto.get(0).get("albumid");
				listGallery = "";
				for (int i = 0 ;i < this.listPhoto.size();i++) {
					if (i == 0) {
						listGallery = listGallery.concat(this.listPhoto.get(i).get("fileid").toString());
					}else {
						listGallery = listGallery.concat("###" + this.listPhoto.get(i).get("fileid").toString());
					}
				}

				listPhotoPrint = listGallery;
				paramPhotoPrint = galleryParams;
				XMLRPCMethod method = new XMLRPCMethod(
					"evletro.utils.storeExchangeData",
					new XMLRPCMethodCallback() {
			    		@SuppressWarnings("rawtypes")
						public void callFinished(Object result) {	    	 		
			    			Map response = (Map)result;
			    			String transactionId = (String) response.get("exchangeid");
			    			Intent intentPrint = new Intent(SendFileListToPrint.this.mContext,WebViewActivity.class);
							// The web view gets the gallery's session id when
							// AlbumActivity.onlinestore is 1, and Config.SESSION_ID otherwise.
							if (AlbumActivity.onlinestore == 1) {
								intentPrint.putExtra("sessionid",GalleryActivity.this.sessionid);
							}else {
								intentPrint.putExtra("sessionid",Config.SESSION_ID);
							}
			    			intentPrint.putExtra("exchangeId",transactionId);
			    			intentPrint.putExtra("paramPhotoPrint",paramPhotoPrint);
			    			intentPrint.setAction("print");
			    			GalleryActivity.this.endSendFileListToPrint();
			    			startActivity(intentPrint);
			    			printLooper.quit();
			    		}
			    		
						// When storing fails with a fault, the print page still opens, with the
						// plain id list in "listPhotoPrint" in place of an exchange id.
						public void callXMLRPCFault(XMLRPCFault fault) {
							Intent intentPrint = new Intent(SendFileListToPrint.this.mContext,WebViewActivity.class);
							if (AlbumActivity.onlinestore == 1) {
								intentPrint.putExtra("sessionid",GalleryActivity.this.sessionid);
							}else {
								intentPrint.putExtra("sessionid",Config.SESSION_ID);
							}
							intentPrint.putExtra("listPhotoPrint",listPhotoPrint);
							intentPrint.putExtra("paramPhotoPrint",paramPhotoPrint);
							intentPrint.setAction("print");
							GalleryActivity.this.endSendFileListToPrint();
							startActivity(intentPrint);
							printLooper.quit();
						}

						// An exception only closes the wait dialog; no print page opens.
						public void callXMLRPCException(XMLRPCException exception) {
							GalleryActivity.this.endSendFileListToPrint();
							printLooper.quit();
						}

						public void callXMLRPCAborded(XMLRPCAborded exception) {
							printLooper.quit();
						}
					}
				);
				String encodedText = "";
				try {
					// The id list is Base64-encoded from its UTF-8 bytes before it is sent as
					// "data".
					encodedText = Base64.encodeToString(listGallery.getBytes("UTF-8"), Base64.DEFAULT);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Map parameter = new HashMap();
				parameter.put("apikey", Config.APIKEY);
				parameter.put("data", encodedText);
				method.call(new Object[] {parameter});
			}else{
				GalleryActivity.this.endSendFileListToPrint();
				printLooper.quit();
			}
			// The loop keeps the thread alive until one of the callbacks above calls quit.
			Looper.loop(); //Loop in the message queue 
		}
	}

	/**
	 * Started and resumed sessions turn Cast on; ended and suspended ones turn it off; the other
	 * events are ignored.
	 */
	private class SessionManagerListenerImpl implements SessionManagerListener {

		@Override
		public void onSessionStarted(Session session, String sessionId) {
			enableCast();
		}

		@Override
		public void onSessionResumed(Session session, boolean wasSuspended) {
			enableCast();
		}

		@Override
		public void onSessionEnded(Session session, int error) {
			disableCast();
		}

		@Override
		public void onSessionResumeFailed(Session session, int error) {}

		@Override
		public void onSessionStarting(Session session) {}

		@Override
		public void onSessionStartFailed(Session session, int error) {}

		@Override
		public void onSessionEnding(Session session) {}

		@Override
		public void onSessionSuspended(Session session, int reason) {
			disableCast();
		}

		@Override
		public void onSessionResuming(Session session, String sessionId) {}
	}

	private void castMedia() {
		int activeView = this.horizontalGallery.getMActiveView();
		// Sends only when the active index changed since the last send and a session exists, so
		// repeated refreshes of one item do not reload it on the receiver.
		if (activeView != this.mCastLastIndex && mCastSession != null) {
			this.mCastLastIndex = activeView;
			if (this.mMediaQueueItems != null) {
				RemoteMediaClient client = mCastSession.getRemoteMediaClient();
				MediaQueue queue = client.getMediaQueue();
				// A queue is reused only while its length still matches infoList; after a deletion
				// or an addition the whole queue is rebuilt.
				if (queue.getItemCount() == this.infoList.size()) {
					client.queueJumpToItem(queue.itemIdAtIndex(this.mCastLastIndex), 0, null);
				} else {
					castMediaQueue(this.infoList);
				}
			} else {
				Map mediaDetails = this.infoList.get(activeView);
				MediaInfo mediaInfo = getMediaInfoForCast(mediaDetails);
				if (mediaInfo != null) {
					// A single item is loaded paused at position 0.
					MediaLoadOptions options = new MediaLoadOptions.Builder()
							.setAutoplay(false)
							.setPlayPosition(0)
							.build();
					// Send the media request
					mCastSession.getRemoteMediaClient().load(mediaInfo, options);
				}
			}
		}
	}

	private void castMediaQueue(List<Map<String, Object>> infoList) {
		int startIndex = this.horizontalGallery.getMActiveView();
		// Builds one queue item per photo, starts at the active index and repeats the whole list.
		if (infoList != null && !infoList.isEmpty() && startIndex >= 0) {
			this.mMediaQueueItems = new MediaQueueItem[infoList.size()];
			double PRELOAD_TIME = 5;
			int index = 0;
			for (Map<String, Object> photo : infoList) {
				MediaInfo mediaInfo = getMediaInfoForCast(photo);
				// Create a MediaQueueItem
				MediaQueueItem mediaItem = new MediaQueueItem.Builder(mediaInfo)
						.setAutoplay(false)
						.setPreloadTime(PRELOAD_TIME)
						.build();
				this.mMediaQueueItems[index++] = mediaItem;
			}
			// Load the queue of MediaQueueItems
			mCastSession.getRemoteMediaClient().queueLoad(mMediaQueueItems, startIndex, MediaStatus.REPEAT_MODE_REPEAT_ALL, 0L, null);
		}
	}

	/**
	 * These URLs read the library Config values, and every photo needs "rotation", "fileid",
	 * "albumid", "filename" and "evletro_type" entries.
	 */
	private MediaInfo getMediaInfoForCast(Map mediaDetails) {
		MediaInfo mediaInfo = null;
		if (mediaDetails != null) {
			// A non-zero rotation is brought into 0 to 359 and then mirrored: 90 gives 270, -90
			// gives 270 before mirroring and so 90, and 450 reduces to 90 and gives 270.
			int rotation = Integer.parseInt(mediaDetails.get("rotation").toString());
			if(rotation != 0) {// rotation from the server is the opposite of what is desired
				double rotation_degrees = rotation;
				// bring the rotation degrees between 0:360
				rotation = rotation - ((int) Math.floor(rotation_degrees / 360) * 360);
				rotation = rotation < 0  ?  360 + rotation : rotation;
				rotation = 360 - rotation;
			}
			String stream = org.evletro.library.Config.URL_API + "file.php?"
					+ "apikey=" + org.evletro.library.Config.APIKEY + "&"
					+ "sessionid=" + org.evletro.library.Config.SESSION_ID + "&"
					+ "fileid=" + mediaDetails.get("fileid").toString() + "&"
					+ "albumid=" + mediaDetails.get("albumid").toString();

			String smallPreviewUrl = stream + "&type=small&rotation=" + rotation;
			String mediumPreviewUrl = stream + "&type=medium&rotation=" + rotation;

			MediaMetadata mediaMetadata;
			long _duration = 0;
			// Videos stream in their highest listed format; "duration" is in seconds and the cast
			// to long truncates before the multiply, so "12.7" becomes 12000 ms.
			if (mediaDetails.get("evletro_type").toString().equals("video")) {

				stream += "&type=" + getBestVideoFormat(String.valueOf(mediaDetails.get("format_list")), true);

				mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
				mediaMetadata.putString(MediaMetadata.KEY_TITLE, mediaDetails.get("filename").toString());
				mediaMetadata.addImage(new WebImage(Uri.parse(smallPreviewUrl))); // used in the queue panel
				mediaMetadata.addImage(new WebImage(Uri.parse(mediumPreviewUrl))); // used in the player panel
				if (mediaDetails.containsKey("duration"))
					_duration = (long) Float.parseFloat(String.valueOf(mediaDetails.get("duration"))) * 1000;
				Log.d(TAG, "_duration : " + _duration);
				mediaInfo = new MediaInfo.Builder(stream)
						.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
						.setContentType("video/mp4")
						.setMetadata(mediaMetadata)
						.setStreamDuration(_duration)
						.build();
			} else {
				// Photos are sent as the "large" image with the adjusted rotation and no stream
				// type.
				stream += "&type=large&rotation=" + rotation;
				mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
				mediaMetadata.putString(MediaMetadata.KEY_TITLE, mediaDetails.get("filename").toString());
				mediaMetadata.addImage(new WebImage(Uri.parse(smallPreviewUrl))); // used in the queue panel
				mediaMetadata.addImage(new WebImage(Uri.parse(mediumPreviewUrl))); // used in the player panel
				mediaInfo = new MediaInfo.Builder(stream)
						.setContentType("image/jpg")
						.setStreamType(MediaInfo.STREAM_TYPE_NONE)
						.setMetadata(mediaMetadata)
						.setStreamDuration(_duration)
						.build();
			}
		}
		return mediaInfo;
	}

	private void setCastContext() {
		// Any exception here switches Cast off for this instance through isCastSupported.
		try {
			mMediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
			CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mMediaRouteButton);

			mCastContext = CastContext.getSharedInstance(this);
			mSessionManager = mCastContext.getSessionManager();
			// The route button is shown unless no Cast devices are available;
			// CastStateListenerImpl updates it later.
			if (mCastContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
				mMediaRouteButton.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isCastSupported = false;
		}
	}

	private boolean castEnabled() {
		return isCastSupported && mCastSession != null;
	}

	private void disableCast() {
		// Resets the last index so that a later session receives the current item again.
		if (castEnabled()) {
			this.mCastLastIndex = -1;
			mCastSession = null;
		}
	}

	private void enableCast() {
		// Takes the current session, re-runs setVideoPlayer so the local video controls hide, and
		// sends the active item.
		if (mSessionManager != null) {
			mCastSession = mSessionManager.getCurrentCastSession();
			setVideoPlayer(this.horizontalGallery.getMActiveView());
			castMedia();
		}
	}

	private class CastStateListenerImpl implements CastStateListener {
		@Override
		public void onCastStateChanged(int newState) {
			// Keeps the route button visible in every state except when no devices are available.
			if (newState != CastState.NO_DEVICES_AVAILABLE) {
				if (mMediaRouteButton != null)
					mMediaRouteButton.setVisibility(View.VISIBLE);
			}
			switch(newState){
				case 1: // CastState.NO_DEVICES_AVAILABLE
					if (mMediaRouteButton != null)
						mMediaRouteButton.setVisibility(View.GONE);
					break;
				case 2: // CastState.NOT_CONNECTED
					if (mMediaRouteButton != null)
						mMediaRouteButton.setVisibility(View.VISIBLE);
					break;
				case 3: // CastState.CONNECTING
					if (mMediaRouteButton != null)
						mMediaRouteButton.setVisibility(View.VISIBLE);
					break;
				case 4: // CastState.CONNECTED
					if (mMediaRouteButton != null)
						mMediaRouteButton.setVisibility(View.VISIBLE);
					break;
            }
		}
	}

	private void initCast() {
		// Adds both listeners and takes the current session so that casting continues after a
		// resume.
		if (isCastSupported) {
			if (mCastContext != null && mSessionManager != null) {
				mCastContext.addCastStateListener(mCastStateListener);
				mSessionManager.addSessionManagerListener(mSessionManagerListener);
				mCastSession = mSessionManager.getCurrentCastSession();
			}
		}
	}

	/**
	 * Removes both listeners and forgets the session without ending it, so casting can continue
	 * while paused.
	 */
	private void pauseCast() {
		if (isCastSupported) {
			if (mCastContext != null && mSessionManager != null) {
				mCastContext.removeCastStateListener(mCastStateListener);
				mSessionManager.removeSessionManagerListener(mSessionManagerListener);
				mCastSession = null;
			}
		}
	}

	/**
	 * Like pauseCast, but also ends the current session with casting stopped.
	 */
	private void destroyCast() {
		if (isCastSupported) {
			if (mCastContext != null && mSessionManager != null) {
				mCastContext.removeCastStateListener(mCastStateListener);
				mSessionManager.removeSessionManagerListener(mSessionManagerListener);
				mCastSession = null;
				mSessionManager.endCurrentSession(true);
			}
		}
	}

}
