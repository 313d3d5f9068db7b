/*
 * Shows the saved offline playlists from the SQLite Playlist table as a list with ad rows mixed
 * in, and opens PlayerActivity for a tapped playlist or for the track already playing. Each launch
 * may first show an interstitial, and the type, playlistId and playlistTitle fields carry the
 * pending launch into the ad's dismissal callback. A now-playing bar mirrors the static state of
 * MediaPlayerAdapter and is rebuilt in onCreate and when the player returns with request code 100.
 * A context menu, keyed by the tags field, shows a playlist's details or deletes it with its icon
 * and song files, going through MediaStore and a consent prompt on Android 11 and later.
 */
package net.dorvidor.music.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorvidor.mediaplayer.MediaPlayerAdapter;
import net.dorvidor.music.Constants;
import net.dorvidor.music.Contants;
import net.dorvidor.music.MyApplication;
import net.dorvidor.music.PlayerActivity;
import net.dorvidor.music.R;
import net.dorvidor.music.model.ViewAds;
import net.dorvidor.music.model.ViewHolder;
import net.dorvidor.music.model.ViewOff;
import net.dorvidor.playlist.SqLiteQuerys;

public class OffFragment extends Activity {
	/**
	 * Menu item ids added in onCreateContextMenu and matched in onContextItemSelected; they only
	 * need to differ from each other.
	 */
	private static final int DELETE_ID = 5;
	private static final int EDIT_ID = 4;

	/**
	 * Public static, so these outlive this instance and are reachable from other classes; onCreate
	 * and each return from the player reassign them from the current layout.
	 */
	public static Animation animation;
	public static ImageView btnPlaying;
	public static RelativeLayout linPlaying;
	public static TextView txtPlaying, txtPlaying2;
	ProgressBar progress;
	private ListView mListView;
	/**
	 * Backing list of the adapter, holding ViewOff rows and ViewAds placeholders in display order;
	 * loadMusic appends to it, delFileMusic clears it before reloading, and onDestroy sets it to
	 * null.
	 */
	private ArrayList<Object> mList;

	/**
	 * Song folder used below SDK 30, while delFileMusic switches to MEDIA_PATH11 from SDK 30 on;
	 * both are built once when the activity object is created, and song names from the Link column
	 * are appended to them as they are.
	 */
	String MEDIA_PATH10 = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ Contants.musicFolder; // path Dir file music android 10
	String MEDIA_PATH11 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
			.getAbsolutePath()
			+ Contants.musicFolder; // path Dir file music android 11+

	private AdView adView;
	private RelativeLayout adContainerView;
	AdapterOff adapter;
	/**
	 * Tap guard shared by the list and the now-playing bar: a tap clears it and a Handler sets it
	 * back after 1000 ms, so further taps within that second are ignored.
	 */
	private Boolean nextPrev = true;

	/**
	 * Holds a loaded, not yet shown interstitial; null means no ad is ready and taps launch the
	 * player directly. It is cleared on dismissal, on a failed show and on a failed load.
	 */
	private InterstitialAd interstitialAd;

	/**
	 * Requests an interstitial asynchronously, so a tap before the load finishes goes straight to
	 * the player. When a loaded ad is dismissed, its callback resumes playback the ad paused and
	 * then performs the launch chosen by type.
	 */
	public void loadAd() {
		AdRequest adRequest = new AdRequest.Builder().build();

		InterstitialAd.load(this, getResources().getString(R.string.ad_unit_id_show), adRequest,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ads) {
						interstitialAd = ads;
						interstitialAd.setFullScreenContentCallback(
								new FullScreenContentCallback() {
									@Override
									public void onAdDismissedFullScreenContent() {
										// Cleared so that later taps launch directly until
										// startShowAd loads another ad.
										interstitialAd = null;
										// checkPlaying is set in onAdShowedFullScreenContent only
										// when this ad paused the player, so playback the user had
										// already paused stays paused.
										if (MediaPlayerAdapter.mMediaPlayer != null
												&& checkPlaying) {
											MediaPlayerAdapter.mMediaPlayer.start();
											checkPlaying = false;
										}
										// Each branch builds the same intent as the matching no-ad
										// path: type 1 comes from a list tap, 3 from the bar when
										// the current song file exists, and 2 from the bar when it
										// does not.
										if (type == 1) {
											Intent intent1 = new Intent(getApplicationContext(),
													PlayerActivity.class);
											intent1.putExtra("Id", playlistId);
											intent1.putExtra("OffTitle", playlistTitle);
											intent1.putExtra("Check", "OFF");
											MediaPlayerAdapter.setPlayType("PLAYOFF");
											// Request code 100 makes onActivityResult refresh the
											// now-playing bar and possibly load the next
											// interstitial when the player closes.
											startActivityForResult(intent1, 100);
										}

										if (type == 2) {
											Intent intent1 = new Intent(getApplicationContext(),
													PlayerActivity.class);
											intent1.putExtra("Check", "AGAIN");
											startActivityForResult(intent1, 100);
										}

										if (type == 3) {
											Intent intent1 = new Intent(getApplicationContext(),
													PlayerActivity.class);
											intent1.putExtra("Check", "OFFAGAIN");
											startActivityForResult(intent1, 100);
										}
									}

									@Override
									public void onAdFailedToShowFullScreenContent(AdError adError) {
										interstitialAd = null;
										// A failed show is treated like a dismissal, so the
										// pending launch still happens.
										onAdDismissedFullScreenContent();
									}

									@Override
									public void onAdShowedFullScreenContent() {
										// Pauses playback under the ad and records that it did, so
										// dismissal resumes only what this ad paused.
										if (MediaPlayerAdapter.mMediaPlayer != null) {
											if (MediaPlayerAdapter.mMediaPlayer.isPlaying()) {
												MediaPlayerAdapter.mMediaPlayer.pause();
												checkPlaying = true;
											} else {
												checkPlaying = false;
											}
										}
									}
								});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// Leaving it null makes every tap fall back to a direct launch.
						interstitialAd = null;
					}
				});
	}

	/**
	 * Loads only when nothing is held, so a loaded but unshown ad is not replaced.
	 */
	private void startShowAd() {
		if (interstitialAd == null) {
			loadAd();
		}
	}

	/**
	 * Chooses what happens when an interstitial is dismissed. 1 opens the tapped playlist using
	 * playlistId and playlistTitle, 2 reopens the player with "AGAIN", and 3 reopens it with
	 * "OFFAGAIN". Each click handler sets it before calling show, matching the launch it does when
	 * no ad is ready.
	 */
	int type = 0;

	/**
	 * Order matters here: txtNone, progress and mListView must be found before loadMusic, which
	 * uses all three, and ftViewEnd must be inflated before the now-playing code adds or removes
	 * it as a footer.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) { // OnCreate load view
		super.onCreate(savedInstanceState);

		setContentView(R.layout.taive);
		// Lets long presses, and showContextMenuForChild from a row's option button, open the menu
		// built in onCreateContextMenu.
		registerForContextMenu(findViewById(android.R.id.list));

		nextPrev = true;
		txtNone = findViewById(R.id.txtNone);
		progress = findViewById(R.id.progressbar_loading);
		mListView = findViewById(android.R.id.list);

		mList = new ArrayList<>();

		ImageView btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Footer play
		LayoutInflater inflater =
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ftViewEnd = inflater.inflate(R.layout.footer_view_error, null, false);
		// End

		loadMusic(); // load List Music
		// Ads are set up only when Constants.vip, coban and caocap are all 0. The interstitial is
		// requested only when MyApplication.countAd is even: 4 loads one, 5 does not, and each tap
		// that launches the player adds 1.
		if (Constants.vip == 0) {
			if (Constants.coban == 0) {
				if (Constants.caocap == 0) {
					if (MyApplication.countAd % 2 == 0) {
						startShowAd();
					}

					adContainerView = findViewById(R.id.homeAds);
					// Create a new ad view.
					adView = new AdView(this);
					adContainerView.addView(adView);

					// The banner size depends on the container width, which is known only after
					// layout, so loading waits for a global layout pass; initialLayoutComplete
					// keeps later passes from loading again.
					adContainerView.getViewTreeObserver()
							.addOnGlobalLayoutListener(
									() -> {
										if (!initialLayoutComplete) {
											initialLayoutComplete = true;
											loadBanner();
										}
									});
				}
			}
		}
		//  playing
		MediaPlayerAdapter.setClassName("OffFragment");
		// onActivityResult runs the same block for request 100, so the bar reflects the player's
		// state after it closes. Any exception, such as a missing view, is printed and leaves the
		// bar as it was.
		try {
			linPlaying = findViewById(R.id.rlPlaying);
			btnPlaying = findViewById(R.id.btnPlaying);
			txtPlaying = findViewById(R.id.txtPlaying);
			txtPlaying2 = findViewById(R.id.txtPlaying2);
			txtPlaying.setSelected(true);
			txtPlaying2.setSelected(true);
			// This local shadows the checkPlaying field used by the ad callbacks; it only decides
			// whether the bar is shown.
			boolean checkPlaying;
			if (MediaPlayerAdapter.mMediaPlayer != null) {
				checkPlaying = MediaPlayerAdapter.mMediaPlayer.isPlaying();
			} else {
				checkPlaying = false;
			}

			if (checkPlaying) {
				// Removing before adding keeps at most one footer, so repeated refreshes do not
				// stack footers under the list.
				mListView.removeFooterView(ftViewEnd);
				mListView.addFooterView(ftViewEnd);
				linPlaying.setVisibility(View.VISIBLE);
				txtPlaying.setText(MediaPlayerAdapter.getDataTitle());
				txtPlaying2.setText(txtPlaying.getText().toString());
				btnPlaying.setImageResource(R.mipmap.discplay);
				animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.disc2);
				btnPlaying.startAnimation(animation);
				// When the data is marked ON, the icon link is loaded by Picasso; otherwise it is
				// treated as a local file path.
				if (MediaPlayerAdapter.getDataOnOff().equals("ON")) {
					try {
						String icon = MediaPlayerAdapter.getIconLink();
						Picasso.get().load(icon)
								.placeholder(R.mipmap.discplay)
								.error(R.mipmap.discplay)
								.into(btnPlaying);
					} catch (Exception e) {
						// Picasso not found
					}
				} else {
					File imgFile = new File(MediaPlayerAdapter.getIconLink());

					System.out.println("Excpetions = " + MediaPlayerAdapter.getIconLink());
					// A file of 200 bytes or less, including a missing one whose length() is 0,
					// falls back to the disc drawable instead of being decoded.
					if (imgFile.length() > 200) {
						Bitmap myBitmap =
								BitmapFactory.decodeFile(MediaPlayerAdapter.getIconLink());
						btnPlaying.setImageBitmap(myBitmap);
					} else {
						Bitmap myBitmap =
								BitmapFactory.decodeResource(getResources(), R.mipmap.disc);
						btnPlaying.setImageBitmap(myBitmap);
					}
				}

			} else {
				// Nothing is playing, so the footer is dropped, the bar hidden and the disc
				// animation stopped.
				mListView.removeFooterView(ftViewEnd);
				linPlaying.setVisibility(View.GONE);
				btnPlaying.setImageResource(R.mipmap.discplay);
				btnPlaying.clearAnimation();
			}

			linPlaying.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							String dataLink = MediaPlayerAdapter.getDataLink();
							System.out.println("Excpetions = " + dataLink);
							// An existing file at getDataLink sends the player the OFFAGAIN launch
							// as type 3, otherwise AGAIN as type 2. Both raise countAd first,
							// which onActivityResult reads to decide whether to load the next ad.
							if (new File(dataLink).exists()) {
								if (nextPrev) {
									nextPrev = false;
									new Handler()
											.postDelayed(
													new Runnable() {
														@Override
														public void run() {
															nextPrev = true;
														}
													},
													1000);
									MyApplication.countAd++;
									type = 3;
									if (interstitialAd != null) {
										interstitialAd.show(OffFragment.this);
									} else {
										Intent intent1 = new Intent(OffFragment.this.getApplicationContext(), PlayerActivity.class);
										intent1.putExtra("Check", "OFFAGAIN");
										startActivityForResult(intent1, 100);
									}
								}
							} else {
								if (nextPrev) {
									nextPrev = false;
									new Handler()
											.postDelayed(
													new Runnable() {
														@Override
														public void run() {
															nextPrev = true;
														}
													},
													1000);
									MyApplication.countAd++;
									type = 2;
									if (interstitialAd != null) {
										interstitialAd.show(OffFragment.this);
									} else {
										Intent intent1 = new Intent(OffFragment.this.getApplicationContext(), PlayerActivity.class);
										intent1.putExtra("Check", "AGAIN");
										startActivityForResult(intent1, 100);
									}
								}
							}
						}
					});
		} catch (Exception e) {
			System.out.println("Excpetion = " + e);
		}
	}

	/**
	 * Set by onAdShowedFullScreenContent when the interstitial paused playback, and cleared once
	 * playback is restarted on dismissal.
	 */
	boolean checkPlaying = false;

	/**
	 * Called once from the first layout pass, when adContainerView has a width that getAdSize can
	 * use.
	 */
	private void loadBanner() {
		adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
		AdSize adSize = getAdSize();
		adView.setAdSize(adSize);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}

	/**
	 * Converts the container width in pixels to dp for an anchored adaptive banner. An unlaid
	 * container (width 0) falls back to the window width; for example 1080 px at density 2.75
	 * gives 392 dp after the int cast. Any exception falls back to a full-width inline adaptive
	 * size.
	 */
	private AdSize getAdSize() {
		try {
			// Determine the screen width (less decorations) to use for the ad width.
			int adWidth;
			// SDK 30 and later read the window bounds; older versions read the default display's
			// metrics.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowMetrics windowMetrics = this.getWindowManager().getCurrentWindowMetrics();
				Rect bounds = windowMetrics.getBounds();
				adWidth = bounds.width();
			} else {
				Display display = this.getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics();
				display.getMetrics(outMetrics);
				adWidth = outMetrics.widthPixels;
			}

			float widthPixels = adWidth;
			float density = getResources().getDisplayMetrics().density;

			float deviceWidth = adContainerView.getWidth();
			deviceWidth = deviceWidth != 0 ? deviceWidth : widthPixels;
			int adWidthPixels = (int) deviceWidth;
			adWidth = (int) (adWidthPixels / density);
			return AdSize
					.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
							this, adWidth);
		} catch (Exception e) {
			return AdSize.getInlineAdaptiveBannerAdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
		}
	}

	// Nội dung
	TextView txtNone;
	/**
	 * type becomes 1 only right after a list tap assigns both fields, so these defaults are not
	 * what that launch sends.
	 */
	String playlistId = "0", playlistTitle = "Relaxing music";

	/**
	 * Row adapter over mList with two view types, so ListView recycles playlist rows and ad rows
	 * separately; getCount returns a cached size refreshed in notifyDataSetChanged.
	 */
	public class AdapterOff
			extends
			ArrayAdapter<Object> {
		// adapter kết nối với listitem

		private final int VIEW_TYPE_OFF = 0;
		private final int VIEW_TYPE_ADS = 1;
		private ArrayList<Object> mListArray = new ArrayList<>();
		private LayoutInflater mInflater;
		/**
		 * Snapshot of the list size; after the list changes, notifyDataSetChanged must run or
		 * getCount keeps reporting the old count.
		 */
		private int size = 0;

		AdapterOff(
				Context context,
				int resource,
				ArrayList<Object> listArray) { //Context là màn hình hiện tại,
			// resource là nội dung list_Item,
			// listArray là danh sách dữ liệu

			super(context, resource, listArray);
			this.mListArray = listArray;

			this.size = listArray.size();
			this.mInflater =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// tạo trình thổi phồng,giúp tạo view để nội dung cuộn khi nội dung dài

			int viewType = getItemViewType(position);
			// Playlist rows keep a holder in the view tag, so recycled rows skip findViewById.
			if (viewType == VIEW_TYPE_OFF) {
				ViewHolder.OffViewHolder holder;
				if (convertView == null) {
					convertView = this.mInflater.inflate(R.layout.taive_list_nhac, parent, false);
					holder = new ViewHolder().new OffViewHolder();
					holder.tvTitle = convertView.findViewById(R.id.tvName);
					holder.tvDate = convertView.findViewById(R.id.tvDate);
					holder.imgIcon = convertView.findViewById(R.id.imgIcon);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder.OffViewHolder) convertView.getTag();
				}

				// The playlist Id is kept as the title view's tag; onCreateContextMenu and the
				// item click read it back from there.
				holder.tvTitle.setTag(((ViewOff) mListArray.get(position)).songId);
				holder.tvTitle.setText(((ViewOff) mListArray.get(position)).songTitle);
				holder.tvDate.setText(((ViewOff) mListArray.get(position)).songDate);
				// Icons live in the app cache directory under the name stored in the Icon column,
				// where delFileMusic also deletes them; Picasso shows the app icon while loading
				// or when the file is missing.
				String destApp = getApplication().getCacheDir().getAbsolutePath() + "/";
				File mFile1 = new File(destApp + ((ViewOff) mListArray.get(position)).songIcon);
				Picasso.get().load(mFile1)
						.fit().error(R.mipmap.icon).placeholder(R.mipmap.icon).into(holder.imgIcon);

				LinearLayout linopt = convertView.findViewById(R.id.linOpt);
				// The listener is set on every bind because rows are recycled; it opens this row's
				// context menu as a long press would.
				linopt.setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {
								mListView.showContextMenuForChild(v);
							}
						});

				try {
					convertView.setBackgroundResource(R.drawable.customshape);
				} catch (Exception e) {
				}
			} else {
				// Ad rows are only inflated here, and a recycled ad view is returned as it is.
				if (convertView == null) {
					Log.d("Tag", "GetCount Post: " + position);
					convertView = mInflater.inflate(R.layout.ads_native_unified, parent, false);
				}
			}

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			// Classifies by element type: ViewOff elements are playlist rows and anything else
			// becomes an ad row.
			if (mList.get(position) instanceof ViewOff) {
				return VIEW_TYPE_OFF;
			} else {
				return VIEW_TYPE_ADS;
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// The cached size is refreshed before the superclass call so getCount matches the list
			// when the ListView redraws.
			if (this.mListArray != null) {
				this.size = mListArray.size();
			} else {
				this.size = 0;
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mListArray == null ? 0 : size;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover both values getItemViewType returns, 0 and 1.
			return 2;
		}
	}

	void Showtoast(String data) {
		Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs for a long press or the option button; it records the pressed row's playlist Id in tags
	 * for the menu handler and for the consent retry in onActivityResult.
	 */
	public void onCreateContextMenu(
			ContextMenu menu, View v, ContextMenuInfo menuInfo) { // onCreate ContextMenu
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		TextView tvTitle = info.targetView.findViewById(R.id.tvName);
		// Ad rows have no title view and no playlist, so they get no menu.
		if (tvTitle == null) {
			return;
		}
		this.tags = Integer.parseInt(tvTitle.getTag().toString());
		menu.setHeaderTitle(getResources().getString(R.string.txt_off_op));
		menu.add(0, DELETE_ID, 0, getResources().getString(R.string.txt_off_del));
		menu.add(0, EDIT_ID, 1, getResources().getString(R.string.txt_off_inf));
	}

	/**
	 * EDIT_ID shows the playlist's details from its Playlist row; DELETE_ID deletes it unless
	 * offline playback is running.
	 */
	public boolean onContextItemSelected(MenuItem item) { // onCreate Popup Click
		if (item.getItemId() == EDIT_ID) {
			SqLiteQuerys sqLiteInfo = new SqLiteQuerys(getApplicationContext());
			Cursor cursor = sqLiteInfo.SELECTSQL(
					"SELECT * FROM Playlist WHERE Id=" + tags + " ORDER BY _id DESC");
			// Only the first matching row is read; its Link column holds the playlist's song file
			// names separated by commas.
			cursor.moveToNext();
			String Title = cursor.getString(cursor.getColumnIndex("Title"));
			String PlayTime = cursor.getString(cursor.getColumnIndex("PlayTime"));

			String Genre = cursor.getString(cursor.getColumnIndex("Genre"));
			String Link = cursor.getString(cursor.getColumnIndex("Link"));
			cursor.close();
			sqLiteInfo.CloseBD();
			// The song count is the number of comma-separated entries, e.g. "a.mp3,b.mp3,c.mp3"
			// gives 3.
			List<String> items = new ArrayList<>(Arrays.asList(Link.split(",")));

			String Showinfor =
					getResources().getString(R.string.txt_off_inf)
							+ ": "
							+ Title
							+ "\n\n"
							+ getResources().getString(R.string.txt_off_disk)
							+ ": "
							+ PlayTime
							+ "\n"
							+ getResources().getString(R.string.txt_off_genre)
							+ ": "
							+ Genre
							+ "\n"
							+ getResources().getString(R.string.txt_off_total)
							+ ": "
							+ items.size()
							+ " songs";

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getResources().getString(R.string.txt_off_inf));
			alertDialog.setMessage(Showinfor);
			alertDialog.setCancelable(true);
			alertDialog.setPositiveButton(
					getResources().getString(R.string.txt_off_close),
					null);
			alertDialog.create().show();

			return true;
		} else if (item.getItemId() == DELETE_ID) {
			// a playlist that is currently playing offline cannot be deleted
			int deletable;
			// Only the OFF flag and the playing state are checked, so any offline playback blocks
			// deleting every playlist, not just the one playing.
			if (MediaPlayerAdapter.mMediaPlayer != null
					&& MediaPlayerAdapter.getDataOnOff().equals("OFF")
					&& MediaPlayerAdapter.mMediaPlayer.isPlaying()) {
				deletable = 0;
			} else {
				deletable = 1;
			}
			if (deletable == 0) {
				Showtoast(getResources().getString(R.string.txt_off_not_del));
			} else {
				delFileMusic(tags);
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Playlist Id of the row whose context menu was last opened; 0 until then.
	 */
	int tags = 0;

	/**
	 * Footer inflated once in onCreate and attached to the list only while something plays.
	 */
	public View ftViewEnd;

	/**
	 * Deletes the cached icon, then each song file named in Link, and removes the Playlist row and
	 * rebuilds the list only when none is left. If a file remains or a consent prompt starts, the
	 * row stays; onActivityResult calls this again with the same Id after consent, and files
	 * already gone are skipped because only existing files are handled.
	 */
	public void delFileMusic(int ids) {
		SqLiteQuerys sqLitePlayed = new SqLiteQuerys(OffFragment.this.getApplicationContext());

		Cursor cursor =
				sqLitePlayed.SELECTSQL("SELECT * FROM Playlist WHERE Id=" + ids + " ORDER BY _id DESC");
		cursor.moveToNext();
		String Link = cursor.getString(cursor.getColumnIndex("Link"));
		cursor.close();
		List<String> items = new ArrayList<>(Arrays.asList(Link.split(",")));

		// Delete Icon Off
		String destApp = getApplication().getCacheDir().getAbsolutePath() + "/";
		// The icon name comes from the first song: "a.mp3" becomes "a.jpg" in the cache directory.
		String fic = items.get(0);
		fic = fic.replace(".mp3", ".jpg");
		File mFile1 = new File(destApp + fic);
		if (mFile1.exists()) {
			if (mFile1.delete()) {
				Log.i("Log_tag", "deleted: Đã Xóa Icon");
			}
		} else {
			Log.i("Log_tag", "deleted: Không tồn tại Icon");
		}
		// End

		// A song file left on disk, or one waiting for the user's consent, keeps the playlist row.
		boolean kept = false;
		for (int i = 0; i < items.size(); i++) {
			try {
				String MEDIA_PATHx = MEDIA_PATH10; // path android 10 dir
				// SDK 30 is Android 11, whose public Music directory replaces the older folder.
				if (Build.VERSION.SDK_INT >= 30) {
					MEDIA_PATHx = MEDIA_PATH11; // path android 11+ dir
				}

				String filePath = MEDIA_PATHx + items.get(i); // Path file
				File mFile = new File(filePath); // Tạo file theo Path
				if (mFile.exists()) { // Nếu tồn tại file

					Log.i("Log_tag", "deleted: Không tồn tại Icon: " + Build.VERSION.SDK_INT);
					if (Build.VERSION.SDK_INT >= 30) { // Android 11+
						ContentResolver mResolver = getContentResolver();
						if (mResolver != null) {
							// On Android 11 and later the file is removed through its MediaStore
							// entry instead of File.delete.
							Uri urix = getAudioContentUri(
									OffFragment.this.getApplicationContext(),
									mFile); // lưu link đường dẫn Access file trong máy điện thoại
							if (urix != null) {
								int deletedMedia = 0;
								try {
									// Deleting a file the app did not create can throw
									// RecoverableSecurityException; the inner catch rethrows it to
									// the outer one, which starts the consent prompt.
									deletedMedia =
											mResolver.delete(urix, null); // xóa file trong máy điện thoại theo link đường dẫn
									if (deletedMedia == 1) { // Đã xóa bản ghi, kiểm tra file còn tồn tại không
										if (mFile.exists()) {
											// If we failed to delete the file, we report some kind of error
											Showtoast(getResources().getString(R.string.txt_off_not_del_file));
										}
									}
								} catch (SecurityException se) {
									// The consent prompt for a file the app does not own is started below
									throw se;
								} catch (Exception e) {
									// Nếu bị lỗi thì báo lỗi
									Showtoast(getResources().getString(R.string.txt_off_not_del_file));
								}
							} else {
								Showtoast(getResources().getString(R.string.txt_off_not_del_file));
							}
						} else {
							Showtoast(getResources().getString(R.string.txt_off_not_del_file));
						}
					} else {
						// Android 10, chúng ta có thể xóa file trực tiếp
						mFile.delete();
					}
					// Checked after every attempt on either path, so any file still on disk keeps
					// the playlist row.
					kept |= mFile.exists();
				}
				Log.i("Log_tag", "deleted: 8888");
			} catch (SecurityException se) {
				// A recoverable exception carries an intent asking the user to allow the deletion;
				// its result returns to onActivityResult with request code 200.
				if (Build.VERSION.SDK_INT >= 30) {
					if (se instanceof RecoverableSecurityException) {
						RecoverableSecurityException
								rse =
								(RecoverableSecurityException) se;
						IntentSender intentSender =
								rse.getUserAction().getActionIntent().getIntentSender();

						try {
							Log.i("Log_tag", "deleted: 55");
							startIntentSenderForResult(intentSender, 200, null, 0, 0, 0, null);
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
							Log.i("Log_tag", "deleted: 66");
						}
						Log.i("Log_tag", "deleted: 77");
						// One prompt at a time: the retry after consent goes on with the next file.
						kept = true;
						break;
					} else {
						// Any other security error closes the database and aborts with an
						// unchecked exception.
						sqLitePlayed.CloseBD();
						throw new RuntimeException(se.getMessage(), se);
					}
				} else {
					Log.i("Log_tag", "deleted: 234");
					sqLitePlayed.CloseBD();
					throw new RuntimeException(se.getMessage(), se);
				}
			}
		}
		// Returning here leaves both the Playlist row and the shown list unchanged.
		if (kept) {
			sqLitePlayed.CloseBD();
			return;
		}
		// delete list
		SqLiteQuerys sqLitePlayed2 = new SqLiteQuerys(OffFragment.this.getApplicationContext());

		// The row is removed only after every song file is gone.
		sqLitePlayed2.DELETE_DATA(ids);
		sqLitePlayed2.CloseBD();
		sqLitePlayed.CloseBD();

		//delete list
		if (mList != null) {
			// mList is emptied and the adapter told before loadMusic appends fresh rows, so old
			// rows are not shown twice.
			mList.clear();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		loadMusic();
		Showtoast(getResources().getString(R.string.txt_off_del_ok));
		// End
	}

	/**
	 * Looks up the MediaStore audio row whose DATA column equals the file's absolute path and
	 * returns its content URI. With no match but an existing file, a new row is inserted for that
	 * path and its URI returned; otherwise the result is null.
	 */
	public static Uri getAudioContentUri(Context context, File audioFile) { //Lưu url music android > 11 chuẩn acces
		Uri uri = null;
		String filePath = audioFile.getAbsolutePath();
		Cursor cursor =
				context.getContentResolver()
						.query(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Audio.Media._ID},
								MediaStore.Audio.Media.DATA + "=? ",
								new String[]{filePath},
								null);
		if (cursor != null && cursor.moveToFirst()) {
			int idx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int id = cursor.getInt(idx);
			uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		} else if (audioFile.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, filePath);
			uri =
					context.getContentResolver()
							.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		return uri;
	}

	/**
	 * Set by the first global layout pass so the banner loads only once.
	 */
	private boolean initialLayoutComplete = false;

	/**
	 * Rebuilds mList from the Playlist table and installs a new adapter. It first removes the
	 * first row whose Link is NULL, then lists rows whose Link is longer than 5 characters, newest
	 * _id first, showing txtNone when none qualify.
	 */
	private void loadMusic() {
		// check data null
		SqLiteQuerys sqLiteDel = new SqLiteQuerys(OffFragment.this.getApplicationContext());
		Cursor cursorDel =
				sqLiteDel.SELECTSQL("SELECT Id FROM Playlist WHERE Link is NULL");
		if (cursorDel.getCount() > 0) {
			cursorDel.moveToNext();
			if (cursorDel.getString(cursorDel.getColumnIndex("Id")) != null) {
				int ids = Integer.parseInt(cursorDel.getString(cursorDel.getColumnIndex("Id")));
				SqLiteQuerys sqLitePlayed2 = new SqLiteQuerys(OffFragment.this.getApplicationContext());
				sqLitePlayed2.DELETE_DATA(ids);
				sqLitePlayed2.CloseBD();
			}
		}
		cursorDel.close();
		sqLiteDel.CloseBD();
		// End
		SqLiteQuerys sqLitePlayed = new SqLiteQuerys(OffFragment.this.getApplicationContext());

		Cursor cursor =
				sqLitePlayed.SELECTSQL("SELECT * FROM Playlist WHERE LENGTH(Link) > 5 ORDER BY _id DESC");
		if (cursor.getCount() <= 0) {
			txtNone.setVisibility(View.VISIBLE);
		} else {
			txtNone.setVisibility(View.GONE);
		}
		int i = 0;
		while (cursor.moveToNext()) {
			ViewOff playlist = new ViewOff();
			// An ad row goes before the playlists with index 2 and 9, 17, 25 and so on (i > 5 and
			// i % 8 == 1); for example 10 playlists give 12 rows.
			if (i == 2 || (i > 5 && i % 8 == 1)) {
				mList.add(new ViewAds());
			}
			playlist.songId = cursor.getString(cursor.getColumnIndex("Id"));
			playlist.songTitle = cursor.getString(cursor.getColumnIndex("Title"));
			// songPath and songDate both take the PlayTime column, and the row's date line shows
			// it.
			playlist.songPath = cursor.getString(cursor.getColumnIndex("PlayTime"));
			playlist.songDate = cursor.getString(cursor.getColumnIndex("PlayTime"));
			playlist.songIcon = cursor.getString(cursor.getColumnIndex("Icon"));
			mList.add(playlist);
			i++;
		}
		cursor.close();
		sqLitePlayed.CloseBD();

		progress.setVisibility(View.GONE);
		// A new adapter is created on each load, taking its size from mList at this point.
		adapter = new AdapterOff(getApplicationContext(), 0, mList);
		mListView.setAdapter(adapter);
		mListView.setSelector(android.R.color.transparent);
		mListView.setDivider(null);

		mListView.setOnItemClickListener(
				new OnItemClickListener() { // load onClickListener

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {

							{
								if (nextPrev) {
									nextPrev = false;
									new Handler()
											.postDelayed(
													new Runnable() {
														@Override
														public void run() {
															nextPrev = true;
														}
													},
													1000);

									// An ad row has no linOpt or title view, so a tap on it ends
									// in the catch below.
									LinearLayout linopt = view.findViewById(R.id.linOpt);
									Log.d("OFF", "Result: " + id);
									linopt.setOnClickListener(
											new OnClickListener() {
												public void onClick(View v) {
													mListView.showContextMenuForChild(v);
												}
											});

									TextView tvTitle = view.findViewById(R.id.tvName);
									// playlistId and playlistTitle are fields so that the ad dismissal
									// callback can open the same playlist when type is 1.
									playlistId = tvTitle.getTag().toString().trim();
									playlistTitle = tvTitle.getText().toString().trim();
									MyApplication.countAd++;
									type = 1;
									if (interstitialAd != null) {
										interstitialAd.show(OffFragment.this);
									} else {
										Intent intent1 = new Intent(OffFragment.this.getApplicationContext(), PlayerActivity.class);
										intent1.putExtra("Id", playlistId);
										intent1.putExtra("OffTitle", playlistTitle);
										intent1.putExtra("Check", "OFF");
										MediaPlayerAdapter.setPlayType("PLAYOFF");
										startActivityForResult(intent1, 100);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Handles request code 200, which retries the pending deletion after consent, and 100, which
	 * runs when the player closes to refresh the now-playing bar and possibly load the next
	 * interstitial.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			// 200 is the request code used for the MediaStore consent prompt in delFileMusic; once
			// the user allows it, the deletion goes on.
			if (requestCode == 200 && resultCode == RESULT_OK) {

				if (Build.VERSION.SDK_INT >= 30) {
					delFileMusic(tags);
				}
			}
			if (requestCode == 100) { // 100 là mã code bên player
				// VIP status here comes from the INAPPVIP preference, while onCreate checks
				// Constants.vip.
				if (!getPurchaseVip()) {
					if (Constants.coban == 0) {
						if (Constants.caocap == 0) {
							System.out.println("onReceiveValuecountAd: " + MyApplication.countAd);
							// Same parity rule as in onCreate: the ad loads only when countAd is
							// even after the tap that opened the player.
							if (MyApplication.countAd % 2 == 0) {
								startShowAd();
							}
						}
					}
				}
				// Repeats the onCreate setup so the bar reflects whatever the player left playing.
				MediaPlayerAdapter.setClassName("OffFragment");
				try {
					linPlaying = findViewById(R.id.rlPlaying);
					btnPlaying = findViewById(R.id.btnPlaying);
					txtPlaying = findViewById(R.id.txtPlaying);
					txtPlaying2 = findViewById(R.id.txtPlaying2);
					txtPlaying.setSelected(true);
					txtPlaying2.setSelected(true);
					boolean checkPlaying;
					if (MediaPlayerAdapter.mMediaPlayer != null) {
						checkPlaying = MediaPlayerAdapter.mMediaPlayer.isPlaying();
					} else {
						checkPlaying = false;
					}

					if (checkPlaying) {
						mListView.removeFooterView(ftViewEnd);
						mListView.addFooterView(ftViewEnd);
						linPlaying.setVisibility(View.VISIBLE);
						txtPlaying.setText(MediaPlayerAdapter.getDataTitle());
						txtPlaying2.setText(txtPlaying.getText().toString());
						btnPlaying.setImageResource(R.mipmap.discplay);
						animation =
								AnimationUtils.loadAnimation(getApplicationContext(), R.anim.disc2);
						btnPlaying.startAnimation(animation);
						if (MediaPlayerAdapter.getDataOnOff().equals("ON")) {
							try {
								String icon = MediaPlayerAdapter.getIconLink();
								Picasso.get().load(icon)
										.placeholder(R.mipmap.discplay)
										.error(R.mipmap.discplay)
										.into(btnPlaying);
							} catch (Exception e) {
							}
						} else {
							File imgFile = new File(MediaPlayerAdapter.getIconLink());
							System.out.println("Excpetions = " + MediaPlayerAdapter.getIconLink());
							if (imgFile.length() > 200) {
								Bitmap myBitmap =
										BitmapFactory.decodeFile(MediaPlayerAdapter.getIconLink());
								btnPlaying.setImageBitmap(myBitmap);
							} else {
								Bitmap myBitmap =
										BitmapFactory.decodeResource(getResources(), R.mipmap.disc);
								btnPlaying.setImageBitmap(myBitmap);
							}
						}

					} else {
						mListView.removeFooterView(ftViewEnd);
						linPlaying.setVisibility(View.GONE);
						btnPlaying.setImageResource(R.mipmap.discplay);
						btnPlaying.clearAnimation();
					}

					linPlaying.setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									String dataLink = MediaPlayerAdapter.getDataLink();
									System.out.println("Excpetions = " + dataLink);
									if (new File(dataLink).exists()) {
										if (nextPrev) {
											nextPrev = false;
											new Handler()
													.postDelayed(
															new Runnable() {
																@Override
																public void run() {
																	nextPrev = true;
																}
															},
															1000);
											MyApplication.countAd++;
											type = 3;
											if (interstitialAd != null) {
												interstitialAd.show(OffFragment.this);
											} else {
												Intent intent1 = new Intent(OffFragment.this.getApplicationContext(), PlayerActivity.class);
												intent1.putExtra("Check", "OFFAGAIN");
												startActivityForResult(intent1, 100);
											}
										}
									} else {
										if (nextPrev) {
											nextPrev = false;
											new Handler()
													.postDelayed(
															new Runnable() {
																@Override
																public void run() {
																	nextPrev = true;
																}
															},
															1000);
											MyApplication.countAd++;
											type = 2;
											if (interstitialAd != null) {
												interstitialAd.show(OffFragment.this);
											} else {
												Intent intent1 = new Intent(OffFragment.this.getApplicationContext(), PlayerActivity.class);
												intent1.putExtra("Check", "AGAIN");
												startActivityForResult(intent1, 100);
											}
										}
									}
								}
							});
				} catch (Exception e) {
					System.out.println("Excpetion = " + e);
				}
			}
		} catch (Exception e) {
			Log.i("err", "NOT FOOUND");
		}
	}

	/**
	 * The banner pauses and resumes with the activity; adView is null when ads were skipped in
	 * onCreate.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Pause the AdView.
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resume the AdView.
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * Destroys the banner and empties mList before the superclass call.
	 */
	@Override
	public void onDestroy() {
		// Destroy the AdView
		if (adView != null) {
			adView.destroy();
		}
		if (mList != null) {
			mList.clear();
			mList = null;
		}

		super.onDestroy();
	}

	//clear cache
	public void unbindDrawables(View v) {
		// Walks the view tree depth first, detaching background callbacks and clearing ImageView
		// bitmaps; AdapterView does not support removeAllViews, so those groups keep their
		// children.
		try {
			if (v.getBackground() != null) {
				v.getBackground().setCallback(null);
			}
			if (v instanceof ImageView) {
				ImageView imageView = (ImageView) v;
				imageView.setImageBitmap(null); // unbind image
			} else if (v instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) v;
				for (int i = 0; i < group.getChildCount(); i++) {
					unbindDrawables(group.getChildAt(i));
				}
				if (!(v instanceof AdapterView)) {
					group.removeAllViews();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//End

	//Get purchase buy
	private SharedPreferences getPreferenceObject() {
		// MODE_PRIVATE keeps the MyPref file to this app; it holds the purchase flag read below.
		return getSharedPreferences(
				"MyPref", MODE_PRIVATE); // Mở file với tên MyPref
	}

	private boolean getPurchaseVip() { // đọc trạng thái đã mua VIP
		// Returns false when the INAPPVIP key has never been written.
		boolean purchase = getPreferenceObject().getBoolean("INAPPVIP", false);

		return purchase;
	}
	// end
}
