/*
 * Receives GCM push messages, turns them into recipe notifications, and prefetches recipe data for
 * offline use. onMessage reads the payload extras and drops the message when maxversion is below
 * the installed versionCode. Otherwise it either refreshes the home page (killswitch or
 * updatehomepage) or takes a deeplink, chat or legacy branch that ends in showNotification.
 * showNotification dedupes by message text through repository.pushHistory, prefetches the linked
 * page, builds a notification suited to the SDK level, and posts it under ID 112 or hands it to
 * AlarmManager. The fetch methods download JSON with the helper's secondary HTTP client and store
 * it in repository.recipeStore.
 */
package com.garrivia.chineserecipes;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.garrivia.chineserecipes.util.PathPatterns;
import com.garrivia.chineserecipes.util.ToastUtils;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.models.Recipe;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Shared by onMessage, showNotification and the fetch methods, and created lazily by whichever
	 * of them first finds it null. Once set it is reused for later messages handled by the same
	 * service instance, so its stores are opened and closed per use rather than held.
	 */
	AppHelper repository = null;
	/**
	 * Set once from the ImageLoader singleton after that singleton is initialised in the deeplink
	 * branch, and then reused for later image loads.
	 */
	ImageLoader imageLoader;
	/**
	 * Filled from the application's tracker in onMessage and showNotification, and passed to
	 * AppHelper when the repository is built there; fetchHomePage and fetchPageForUrl build it
	 * with null instead.
	 */
	Tracker tracker ;
	  public GCMIntentService() {
	        // The sender ID handed to the base class is the one the GCM library registers with, so
	        // it must match the sender the server pushes from.
	        super("YOUR_GCM_SENDER_ID");
	   }
	  @Override
	    public void onError(Context context, String errorId) {
	        // Non-recoverable errors are only logged; no retry or state change happens here.
	        Log.i("GCMIntentService", "Received error: " + errorId);
	    }


	 @Override
	 protected boolean onRecoverableError(Context context, String errorId) {
	        Log.i("GCMIntentService", "Received recoverable error: " + errorId);
	        // Defers to the base class, whose boolean result decides whether the library retries
	        // the registration.
	        return super.onRecoverableError(context, errorId); 
	    }
	  @Override   
	    protected void onMessage(Context context, Intent intent) {
	        try {
	            Log.e("GCMIntentService", "Received message");
	            String message = "";
	            boolean allowNotification = true;
	            long eventTime = 0;
	            try {
	                // maxversion caps which app builds show the push. For example, maxversion "5"
	                // with versionCode 7 gives 5 < 7, so nothing is shown; versionCode 5 or lower
	                // still shows it. A non-numeric value is caught and leaves the push allowed.
	                if (intent.hasExtra("maxversion")) {
	                    int maxVersion = Integer.parseInt(intent.getStringExtra("maxversion"));
	                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	                    int version = pInfo.versionCode;
	                    if (maxVersion < version)
	                        allowNotification = false;
	                }
	            } catch (Exception ex) {
					ex.printStackTrace();
				}
	            try{
	            // schedule is read as an absolute time in epoch milliseconds, later compared with
	            // System.currentTimeMillis. Left at 0 when absent or unparsable, which means "post
	            // now".
	            if (intent.hasExtra("schedule")) {
	                eventTime = Long.parseLong(intent.getStringExtra("schedule"));
	            }
	            } catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
	            // Level 0 is passed to the analytics logger before the tracker is fetched; the
	            // cast requires the application object to be AnalyticsApplication, and a failure
	            // here only leaves repository and tracker as they were.
	            GoogleAnalytics.getInstance(this).getLogger().setLogLevel(0);
							tracker = ((AnalyticsApplication) getApplication()).getTracker();
							if (repository == null)
								repository = new AppHelper(context, tracker);
			} catch(Exception ex){
				ex.printStackTrace();
			}
	            // The branches are checked in order, so a payload carrying several keys takes only
	            // the first match: killswitch, updatehomepage, deeplink, chat, then the legacy
	            // default.
	            if (allowNotification) {
	                // killswitch wipes the recipe DB before refetching the home page;
	                // updatehomepage refetches without clearing. Either branch only fetches and
	                // shows nothing.
	                if (intent.hasExtra("killswitch")) {
	                    try {
	                        fetchHomePage(context, true);
	                    } catch (Exception ex) {
							ex.printStackTrace();
						}
	                } else if (intent.hasExtra("updatehomepage")) {
	                    try {
	                        fetchHomePage(context, false);
	                    } catch (Exception ex) {
							ex.printStackTrace();
						}
	                }
	                //Extract the deeplink URL from the message
	                else if (intent.hasExtra("deeplink")) {
	                    // Deeplink pushes carry their own title (category_display), priority,
	                    // optional action label and optional image. Missing extras keep the
	                    // defaults set just below: "", "1" and null.
	                    String deeplink = intent.getExtras().getString("deeplink");
	                    String category_display = "";
	                    String priority = "1";
	                    String calltoaction = null;
	                    Log.i("GCMIntentService", "Received deeplink push");

	                    if (intent.hasExtra("category_display"))
	                        try {
	                            category_display = intent.getExtras().getString("category_display");
	                        } catch (Exception ex) {
								ex.printStackTrace();
							}
	                    if (intent.hasExtra("priority")) {
	                        try {
	                            priority = intent.getExtras().getString("priority");
	                        } catch (Exception ex) {
								ex.printStackTrace();
							}
	                    }
	                    if (intent.hasExtra("calltoaction")) {
	                        try {
	                            calltoaction = intent.getExtras().getString("calltoaction");
	                        } catch (Exception ex) {
								ex.printStackTrace();
							}
	                    }
	                    try {
	                        message = intent.getExtras().getString("message");
	                    } catch (Exception ex) {
							ex.printStackTrace();
						}
	                    String imgURL = "";
	                    try {
	                        imgURL = intent.getExtras().getString("imgURL");
	                    } catch (Exception ex) {
							ex.printStackTrace();
						}
	                    ToastUtils.show(context, "");
	                    try {
	                        Map<String, String> params = new HashMap<String, String>();
	                        params.put("push message", message);
	                        params.put("push category", category_display);
	                        // Logs the receipt to Flurry with the message and category before any
	                        // dedupe, so repeated pushes are counted here even when
	                        // showNotification later suppresses them.
	                        FlurryAgent.logEvent("push notification received", params);
	                    } catch (Exception ex) {
							ex.printStackTrace();
						}

	                    Bitmap bmp = null;
						// The image is downloaded only for immediate pushes; a scheduled push
						// (eventTime != 0) goes through with a null image and so gets the
						// text-only layout.
						if (imgURL != null && !imgURL.isEmpty()&&eventTime==0) {
	                        try {
	                            DisplayImageOptions options = new DisplayImageOptions.Builder()
	                                    .cacheOnDisk(true).cacheInMemory(true)
	                                    .displayer(new FadeInBitmapDisplayer(800, true, false, false))
	                                    .resetViewBeforeLoading(true).showImageForEmptyUri(R.drawable.tile_default)
	                                    .showImageOnFail(R.drawable.tile_default).showImageOnLoading(R.drawable.tile_default).build();
	                            File cacheDir = StorageUtils.getCacheDirectory(context);
	                            try {
	                                // The configuration uses 3 download threads, a 5 s connect and
	                                // 20 s read timeout, and a disk cache capped at 90,000,000
	                                // bytes (about 90 MB). It is built only while the loader has
	                                // none, as init keeps the first and the cache opens its journal.
	                                if (!ImageLoader.getInstance().isInited()) {
	                                    // Display options double as the loader's defaults, so
	                                    // images loaded elsewhere through this loader with no
	                                    // options of their own use the tile_default placeholders
	                                    // and the fade-in.
	                                    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
	                                            context).defaultDisplayImageOptions(options)
	                                            .threadPoolSize(3)
	                                            .imageDownloader(new BaseImageDownloader(context, 5 * 1000,20* 1000))
	                                            .diskCache(new LruDiskCache(cacheDir, new HashCodeFileNameGenerator(), 90000000)).build();
	                                    ImageLoader.getInstance().init(config);
	                                }
	                                // Assigned only inside this try; if building the cache throws
	                                // IOException, imageLoader keeps whatever value it already
	                                // had.
	                                if (imageLoader == null)
	                                    imageLoader = ImageLoader.getInstance();

	                            } catch (IOException e) {
									e.printStackTrace();
								}
	                           // loadImageSync blocks this worker thread until the bitmap is
	                           // downloaded or read from cache, scaled for a 400x300 target. Any
	                           // exception falls to the catch below, which still posts the
	                           // notification without a picture.
	                           bmp = imageLoader.loadImageSync(imgURL,new ImageSize(400, 300));
	                            showNotification(context, message, deeplink, bmp, category_display, priority, calltoaction, eventTime);
	                        } catch (Exception ex) {
	                            ex.printStackTrace();
	                            // Fallback after a failed image load: the same notification is
	                            // posted text-only, so a bad imgURL does not drop the push.
	                            showNotification(context, message, deeplink, null, category_display, priority, calltoaction, eventTime);
	                        }
	                    } else
	                        showNotification(context, message, deeplink, null, category_display, priority, calltoaction, eventTime);
	                } else if (intent.hasExtra("chat")) {
	                    // Chat pushes put their text in the "price" extra and always link to the
	                    // feedback page with priority "1" and no image. The return skips nothing
	                    // further, since this is the last statement of the branch chain.
	                    Log.i("GCMIntentService", "Received chat push");
	                    String price = intent.getExtras().getString("price");
	                    showNotification(context, price, "recipes.example/feedback", null, "", "1", null, eventTime);
	                    return;
	                }
	                //Extract the old message by default
	                else {
	                    // Legacy pushes also take their text from "price", but use "category" for
	                    // the target, "img" for the image URL and "pushtype" for the type, with
	                    // defaults "", "" and 1.
	                    Log.i("GCMIntentService", "Received old push");
	                    String push_message = intent.getExtras().getString("price");
	                    int push_type = 1;
	                    if (intent.hasExtra("pushtype")) {
	                        try {
	                            push_type = Integer.parseInt(intent.getExtras().getString("pushtype"));
	                        } catch (Exception ex) {
								ex.printStackTrace();
							}
	                    }
	                    String category_id = "";
	                    if (intent.hasExtra("category")) {
	                        try {
	                            category_id = intent.getExtras().getString("category");
	                        } catch (Exception ex) {
								ex.printStackTrace();
							}
	                    }
	                    String priority = "1";
	                    if (intent.hasExtra("priority")) {
	                        try {
	                            priority = intent.getExtras().getString("priority");
	                        } catch (Exception ex) {
								ex.printStackTrace();
							}
	                    }
	                    String imgURL = "";
	                    if (intent.hasExtra("img")) {
	                        try {
	                            imgURL = intent.getExtras().getString("img");
	                        } catch (Exception ex) {
								ex.printStackTrace();
							}
	                    }
	                    String category_display = "";
	                    if (intent.hasExtra("category_display"))
	                        try {
	                            category_display = intent.getExtras().getString("category_display");
	                        } catch (Exception ex) {
								ex.printStackTrace();
							}

	                    ToastUtils.show(context, "");
	                    try {
	                        Map<String, String> params = new HashMap<String, String>();
	                        params.put("push message", push_message);
	                        params.put("push category", category_display);
	                        FlurryAgent.logEvent("push notification received", params);
	                    } catch (Exception ex) {
							ex.printStackTrace();
						}

	                    // A legacy push is shown only when it names a category; its deeplink is
	                    // built from the id, e.g. category "12" gives
	                    // "recipes.example/recipecategory/12". Without a category the push is
	                    // logged to Flurry but not displayed.
	                    if (category_id != null && !category_id.isEmpty()) {
	                        showNotification(context, push_message, "recipes.example/recipecategory/" + category_id, null, category_display, priority, null, eventTime);
	                    }
	                }
	            }
	        } catch (Exception ex) {
				ex.printStackTrace();
			}

	    }
	 
	    
		@Override  
	    protected void onDeletedMessages(Context context, int total) {
	        // Only logged; messages the server reports as deleted are not refetched.
	        Log.i("GCMIntentService", "Received deleted messages notification");
	    }

	 @Override
	    protected void onRegistered(Context context, String regId) {
	        try {
	            Log.i("GCMIntentService", "gcm Device registered: regId = " + regId);
	            if (regId != null) {
	                Log.i("GCMIntentService", "Device registered: regId = " + regId);
	                ToastUtils.show(context, "Your device registred with GCM");
	                GcmUtil.register(context, regId);

	            }
	        } catch (Exception ex) {
				ex.printStackTrace();
			}

	    }

	    @Override
	    protected void onUnregistered(Context context, String regId) {
	        try {
	            Log.i("GCMIntentService", "Device unregistered");
	            // Hands the old id to GcmUtil.unregister; a failure is only logged.
	            GcmUtil.unregister(context, regId);

	        } catch (Exception ex) {
				ex.printStackTrace();
			}

	    }


		/**
		 * A notification is posted only if its exact message text is not already in push history;
		 * the text is recorded before posting. With push_toggle off nothing is posted or recorded.
		 * Priority "1" is the default, and null is treated as "1".
		 */
		private void showNotification(Context context,
		                                  String message,
		                                  String deeplink,
		                                  Bitmap image,
		                                  String category_display,
		                                  String priority,
		                                  String calltoAction, long eventTime){

	        boolean allowed = true;
	        try {
	            // Reads the user's push switch from the package-named preferences; it defaults to
	            // true, so pushes are shown until the user turns them off.
	            allowed = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("push_toggle", true);
	        } catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				if (repository == null)
					repository = new AppHelper(context, tracker);
				// The history is opened, checked and written in one step, so two pushes with
				// identical text collapse to one. For example, "New noodle recipes" arriving twice
				// posts only the first. A failure here leaves allowed as computed so far.
				repository.pushHistory.open();
				allowed = allowed && !repository.pushHistory.contains(message);
				if (allowed)
					repository.pushHistory.add(message, deeplink);
				repository.pushHistory.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	        if (allowed) {
				try {
					if (priority == null)
						priority = "1";

					//Queue up the recipes for offline access
					if (deeplink != null && (deeplink.contains("/recipesearch/") || deeplink.contains("/recipecategory/") || deeplink.contains("/recipe/")))
						fetchPageForUrl(context, deeplink);

					long when = System.currentTimeMillis();
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

					Notification notification;
					// The tap opens MainActivity with the deeplink, message and title as extras;
					// CLEAR_TOP reuses an existing activity instead of stacking another.
					Intent notificationIntent = new Intent(context, MainActivity.class);
					notificationIntent.putExtra("deeplinkURL", deeplink);
					notificationIntent.putExtra("message", message);
					notificationIntent.putExtra("tag", category_display);
					notificationIntent.putExtra("notifyID", 112);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
					// PendingIntent whose extras are replaced by the latest push.
					PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					// Three layouts by platform level: NotificationCompat on API 18 and above,
					// framework builder on API 16–17, and the bare Notification constructor below
					// that.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
								.setSmallIcon(R.drawable.ic_stat_notification_bar_icon_coobook) //set icon for notification
								.setContentTitle(category_display)//set title for notification
								.setContentText(message)
								.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(intent);


						// With a picture, the bitmap is both the large icon and the expanded
						// BigPicture body, with the launcher icon as the expanded large icon;
						// without one, the launcher icon is used and the text expands with
						// BigTextStyle.
						if (image != null) {

							mBuilder.setLargeIcon(image);
							// The optional action button reuses the same content intent, so
							// tapping it behaves like tapping the notification itself.
							if (calltoAction != null && !calltoAction.equals("")) {
								try {
									mBuilder.addAction(R.drawable.ic_stat_notification_bar_icon_coobook, calltoAction, intent);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
							s.bigLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)).bigPicture(image).setBigContentTitle(category_display).setSummaryText(message);
							mBuilder.setStyle(s);

						} else {
							try {
								if (calltoAction != null && !calltoAction.equals(""))
									mBuilder.addAction(R.drawable.ic_stat_notification_bar_icon_coobook, calltoAction, intent);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							try {
								mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
							s.setBigContentTitle(category_display).bigText(message);
							mBuilder.setStyle(s);

						}
						if (priority.equals("1")) {
							// DEFAULT_ALL sets every default (sound, vibrate, lights). Any priority other
							// than "1" gets vibration only, with this pattern: 1 ms wait, 100 ms
							// buzz, 1000 ms pause.
							mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
						} else mBuilder.setVibrate(new long[]{1, 100, 1000});

						// The title shown collapsed is category_display, which is "" when the push
						// sent none.
						notification = mBuilder.build();

					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						Notification.Builder mBuilder = new Notification.Builder(context);
						// On API 16–17 the app name is the default title; it is replaced by
						// category_display only in the image branch below.
						mBuilder.setContentTitle(context.getString(R.string.app_name))
								.setContentText(message)
								.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
								.setSmallIcon(R.drawable.ic_stat_notification_bar_icon_coobook)
								.setAutoCancel(true)
								.setContentIntent(intent);

						// Here priority "0" means low; any other value, "1" included, means high
						// priority with sound and vibration added after build.
						if (priority.equals("0")) {
							mBuilder.setPriority(Notification.PRIORITY_LOW);
						} else mBuilder.setPriority(Notification.PRIORITY_HIGH);

						if (image != null) {
							mBuilder.setContentTitle(category_display);
							if (calltoAction != null && !calltoAction.equals("")) {
								try {
									mBuilder.addAction(R.drawable.ic_stat_notification_bar_icon_coobook, calltoAction, intent);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							Notification.BigPictureStyle s = new Notification.BigPictureStyle(mBuilder);
							notification = s.bigPicture(image).setBigContentTitle(category_display).setSummaryText(message).build();
						} else {
							// Without an image this branch adds an action labelled with
							// category_display in all cases, even when the label is empty.
							mBuilder.addAction(R.drawable.ic_stat_notification_bar_icon_coobook, category_display, intent);
							Notification.BigTextStyle s = new Notification.BigTextStyle(mBuilder);
							notification = s.bigText(message).build();
						}

						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						if (!priority.equals("0")) {
							notification.defaults |= Notification.DEFAULT_SOUND;
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						}
					} else {
						// Below API 16 the notification carries only the launcher icon, the
						// message as ticker text and the post time.
						notification = new Notification(R.mipmap.ic_launcher, message, when);

						notification.flags |= Notification.FLAG_AUTO_CANCEL;

						if (!priority.equals("0")) {
							notification.defaults |= Notification.DEFAULT_SOUND;
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						}
					}
					// A scheduled push is handed to AlarmManager only while its time is still
					// ahead. When eventTime is set but already past, neither branch posts it here.
					if (eventTime!=0) {
						try {
							Log.e("notification", "current time " + System.currentTimeMillis());
							if (System.currentTimeMillis() < eventTime) {
								Log.e("notification", "scheduling for " + eventTime);
								AppHelper.trackEvent("Push Notification Scheduled", "url- " + deeplink + " message- " + message, eventTime + " ", true);
								scheduleNotification(notification, eventTime);
							}

						}catch (Exception ex) {
							ex.printStackTrace();
							// If scheduling throws, the notification is posted at once instead.
							notificationManager.notify(112, notification);
						}

					}else
					notificationManager.notify(112, notification);
					try {
						GoogleAnalytics.getInstance(this).getLogger().setLogLevel(0);
						// Refreshes the tracker before logging; if this fails, the method returns
						// before the stores are closed and history pruned below.
						tracker = ((AnalyticsApplication) getApplication()).getTracker();
						if (repository == null)
							repository = new AppHelper(context, tracker);
						AppHelper.trackEvent("Push Notification Received", "url- " + deeplink + " message- " + message, "Country- " + AppHelper.country, true);
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					try {
						// Closes the recipe store opened by fetchPageForUrl and lets pushHistory
						// prune its entries after each posted push.
						repository.recipeStore.close();
						repository.pushHistory.prune();
					} catch (Exception ex) {
						ex.printStackTrace();
					}


				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
	    }
	/**
	 * delay is an absolute wall-clock time in milliseconds, as RTC_WAKEUP expects, and the alarm
	 * wakes the device to deliver it. NotificationPublisher receives the built notification and an
	 * id as extras.
	 */
	private void scheduleNotification(Notification notification, long delay) {

		try {
			Intent notificationIntent = new Intent(this, NotificationPublisher.class);
			// The broadcast request code is drawn from 0–99. Two schedules that draw the same code
			// share one PendingIntent: FLAG_UPDATE_CURRENT replaces its extras and the later set
			// replaces the earlier alarm.
			int notiId=new Random().nextInt(100);
			notificationIntent.putExtra("notification-id", 107);
			notificationIntent.putExtra("notification", notification);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notiId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Makes a GET on the calling thread, as every fetch here does (the service's looper quits once
	 * onMessage returns), and saves the parsed recipes inside one recipeStore transaction. A recipe
	 * missing id, name, ingredients or directions is dropped; img, duration, serves and calorie
	 * default to "". A failed request is ignored.
	 */
	private void fetchRecipeList(String recipeurl){
		try {
			// Uses the helper's secondary client, so this request has whatever timeouts and
			// headers AppHelper configured on it.
			AsyncHttpClient mClient = repository.getSecondaryHttpClient();
			mClient.get(recipeurl, new AsyncHttpResponseHandler() {

				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The body is decoded with the platform default charset before JSON parsing.
					String response = new String(responseBody);
					ArrayList<Recipe> allRecipes = new ArrayList<Recipe>();

					repository.recipeStore.beginTransaction();
					try {
						JSONObject reply = new JSONObject(response);
						JSONArray recipes = reply.getJSONArray("recipes");
						// Each recipe is parsed in its own try, so one bad entry is skipped while
						// the rest of the list is still saved.
						for (int i = 0; i < recipes.length(); i++) {
							JSONObject recipeJson = recipes.getJSONObject(i);
							Recipe recipeObj = new Recipe();
							try {
								recipeObj.setId(recipeJson.getString("id"));
								recipeObj.setName(recipeJson.getString("name"));
								recipeObj.setIngredients(recipeJson.getString("ingredients"));
								recipeObj.setDirections(recipeJson.getString("directions"));
								try {
									recipeObj.setImageUrl(recipeJson.getString("img"));
								} catch (Exception ex) {
									recipeObj.setImageUrl("");
									ex.printStackTrace();
								}
								try {
									recipeObj.setDuration(recipeJson.getString("duration"));
								} catch (Exception ex) {
									recipeObj.setDuration("");
									ex.printStackTrace();
								}
								try {
									recipeObj.setServes(recipeJson.getString("serves"));
								} catch (Exception ex) {
									recipeObj.setServes("");
									ex.printStackTrace();
								}
								try {
									recipeObj.setCalorie(recipeJson.getString("calorie"));
								} catch (Exception ex) {
									recipeObj.setCalorie("");
									ex.printStackTrace();
								}
								allRecipes.add(recipeObj);
							} catch (
									Exception ex) {
								ex.printStackTrace();
							}


						}
						// All parsed recipes are saved in a single call inside the transaction
						// opened above.
						repository.recipeStore.saveRecipes(allRecipes);
						repository.recipeStore.endTransaction();
					} catch (Exception ex) {
						ex.printStackTrace();
						// A failure after beginTransaction still ends it, or it would hold the DB.
						repository.recipeStore.endTransaction();
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				}

				@Override
				public void onRetry(int retryNo) {

				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Returns true once the request has run, whether or not it succeeded. The stored home page
	 * version is sent as hversion only when it is non-empty. killSwitch clears the DB first, so the stored
	 * version is read after the wipe.
	 */
	private boolean fetchHomePage(final Context context, boolean killSwitch ){
		// Stays false only if setup or sending the request throws.
		boolean status=false;
		try {
			if (repository == null)
				repository = new AppHelper(context, null);
			if (killSwitch) {
				// Clearing first also wipes the stored home version, so the request below is made
				// without hversion and the reply is saved in full.
				repository.recipeStore.clear();
			}
			// The version is stored per AppHelper.language, so switching language fetches that
			// language's home page separately.
			final String homepageVersion = repository.recipeStore.getHomeVersion(AppHelper.language);
			// The base endpoint is kept Base64-encoded and decoded at run time;
			// page=home&type=home selects the home payload.
			String homepageURL = new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT)) + "?page=home&type=home";
			if (homepageVersion != null && !homepageVersion.isEmpty())
				homepageURL += "&hversion=" + homepageVersion;

			// getUrlParams is appended last; it must start with its own separator, as nothing here
			// adds one.
			homepageURL += repository.getUrlParams();
			AsyncHttpClient mClient = repository.getSecondaryHttpClient();
			mClient.get(homepageURL, new AsyncHttpResponseHandler() {

				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						String response = new String(responseBody);
						ArrayList<Category> allCategories = new ArrayList<Category>();
						JSONObject jsonObj = new JSONObject(response);
						String new_version = jsonObj.getString("version");
						// Check to see if we need to update the stored HomePage JSONArray
						if (homepageVersion == null || !new_version.equals(homepageVersion)) {
							JSONObject homepage = jsonObj.getJSONObject("home");
							JSONArray categories = jsonObj.getJSONArray("category");
							JSONArray defaultRecipes = jsonObj.getJSONArray("recipelist");

							// A category missing url, name or recipes is skipped rather than
							// failing the whole page.
							for (int i = 0; i < categories.length(); i++) {
								JSONObject jObj = categories.getJSONObject(i);
								Category cat = new Category();
								try {
									cat.setUrl(jObj.getString("category"));
									cat.setName(jObj.getString("name"));
									cat.setRecipes(jObj.getString("recipes"));
									allCategories.add(cat);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							// Home, categories and the missing-recipe lookup run in one
							// transaction, which ends before the follow-up recipe request is made.
							repository.recipeStore.beginTransaction();
							//Save the home page
							repository.recipeStore.saveHome(homepage, new_version, AppHelper.language);
							//Save the categories
							repository.recipeStore.saveCategories(allCategories);
							//Save the recipes
							ArrayList<String> recipeIds = new ArrayList<String>();
							for(int i = 0; i < defaultRecipes.length(); i++)
								recipeIds.add(defaultRecipes.getString(i));
							// findMissingRecipes turns the listed ids into the page value for a
							// recipes request; an empty result means every listed recipe is
							// already stored.
							String downloadRIDs = repository.recipeStore.findMissingRecipes(recipeIds);
							repository.recipeStore.endTransaction();

							if (!downloadRIDs.isEmpty()) {
								String url = new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT)) + "?type=recipes&page=" + downloadRIDs + repository.getUrlParams();
								// Missing recipes are fetched with the same endpoint,
								// type=recipes, and saved by fetchRecipeList.
								fetchRecipeList(url);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						// A failure after beginTransaction still ends it, or it would hold the DB.
						repository.recipeStore.endTransaction();
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				}

				@Override
				public void onRetry(int retryNo) {
				}

			});

			// The store is closed as soon as get returns, and status is then set to true
			// regardless of the reply.
			repository.recipeStore.close();
			status=true;
		}  catch (Exception ex) {
			ex.printStackTrace();
		}

		return  status;
	}
	/**
	 * Fetches and stores the page behind a deeplink unless it is already stored. Categories and
	 * searches are saved as category pages keyed by their page key; recipes are saved as Recipe
	 * rows. Returns true once setup and the request call finish without throwing.
	 */
	private boolean fetchPageForUrl(final Context context, String url) {
		boolean status = false;
		try {
			if (repository == null)
				repository = new AppHelper(context, null);
			String pageURL = "";
			String type = "";
			String pageKey = "";
			if (url.contains("/recipecategory/")) {
				// items[1] is the second piece of the split and serves as both the request page
				// and the stored page key; a link with nothing after the pattern throws here and
				// is caught below.
				String[] items = PathPatterns.CATEGORY.split(url);
				pageURL = new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT)) + "?type=category" + "&page=" + URLEncoder.encode(items[1]) + repository.getUrlParams();
				pageKey = items[1];
				// type stays empty when the page is already stored, which skips the network
				// request entirely.
				if (!repository.recipeStore.hasPage(items[1]))
					type = "category";
			} else if (url.contains("/recipe/")) {
				String[] items = PathPatterns.RECIPE.split(url);
				pageURL = new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT)) + "?type=recipes" + "&page=" + items[1] + repository.getUrlParams();
				// A recipe link is fetched only when its id is not yet stored; pageKey stays empty
				// since recipes are stored by their own ids.
				if (repository.recipeStore.getRecipe(items[1]) == null)
					type = "recipe";
			} else if (url.contains("/recipesearch/")) {
				String[] items = PathPatterns.SEARCH.split(url);
				pageURL = new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT)) + "?type=search&lang=" + AppHelper.language + "&page=" + URLEncoder.encode(items[1]) + repository.getUrlParams();
				// Search pages are keyed by language plus term, e.g. language "en" and term
				// "noodles" give "search-ennoodles", so one term is cached separately per
				// language.
				pageKey = "search-" + AppHelper.language + items[1];
				if (!repository.recipeStore.hasPage("search-" + AppHelper.language + items[1]))
					type = "search";
			}
			if(!type.isEmpty()) {
				AsyncHttpClient mClient = repository.getSecondaryHttpClient();
				// Copied into finals so the anonymous handler can read them.
				final String finalType = type;
				final String finalKey = pageKey;
				mClient.get(pageURL, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							// Category and search replies share one format: the recipes array is
							// stored as raw JSON on a Category, with optional topChips.
							if (finalType.equals("category") || finalType.equals("search")) {
								Category cat = new Category();
								String response = new String(responseBody);
								JSONObject reply = new JSONObject(response);
								JSONArray recipes = reply.getJSONArray("recipes");
								//Add top chips data if it exists in the payload
								try {
									// topChips is optional; getJSONArray throws when it is absent,
									// and the empty catch leaves the chips unset.
									JSONArray topChips = reply.getJSONArray("topChips");
									if (topChips != null)
										cat.setTopChips(topChips.toString());
								} catch (Exception ex) {

								}
								cat.setRecipeData(recipes.toString());
								cat.setUrl(finalKey);
								// Saved under the current language with 0 as the last argument.
								repository.recipeStore.saveCategoryPage(cat, finalType, AppHelper.language, 0);
							} else if (finalType.equals("recipe")) {
								// Recipe replies are parsed with the same field rules as
								// fetchRecipeList, but saved without a transaction.
								String response = new String(responseBody);
								ArrayList<Recipe> allRecipes = new ArrayList<Recipe>();

								try {
									JSONObject reply = new JSONObject(response);
									JSONArray recipes = reply.getJSONArray("recipes");
									for (int i = 0; i < recipes.length(); i++) {
										JSONObject recipeJson = recipes.getJSONObject(i);
										Recipe recipeObj = new Recipe();
										try {
											recipeObj.setId(recipeJson.getString("id"));
											recipeObj.setName(recipeJson.getString("name"));
											recipeObj.setIngredients(recipeJson.getString("ingredients"));
											recipeObj.setDirections(recipeJson.getString("directions"));

											try {
												recipeObj.setImageUrl(recipeJson.getString("img"));
											} catch (Exception ex) {
												recipeObj.setImageUrl("");
												ex.printStackTrace();
											}

											try {
												recipeObj.setDuration(recipeJson.getString("duration"));
											} catch (Exception ex) {
												recipeObj.setDuration("");
												ex.printStackTrace();
											}
											try {
												recipeObj.setServes(recipeJson.getString("serves"));
											} catch (Exception ex) {
												recipeObj.setServes("");
												ex.printStackTrace();
											}
											try {
												recipeObj.setCalorie(recipeJson.getString("calorie"));
											} catch (Exception ex) {
												recipeObj.setCalorie("");
												ex.printStackTrace();
											}

											allRecipes.add(recipeObj);
										} catch (Exception ex) {
											ex.printStackTrace();
										}


									}
									repository.recipeStore.saveRecipes(allRecipes);

								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();

						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

					}
				});
			}
			// Closed once get returns, whether or not a request was made.
			repository.recipeStore.close();
			status = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return status;
	}
}
