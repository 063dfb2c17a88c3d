/*
 * Renders a list of story preview items into one of four HTML templates read from assets, shows it
 * in a LifeWebView, and can capture the whole rendered page as a JPEG to save or share. The
 * arguments from newInstance are unpacked in onCreateView, and the style value picks the template.
 * Each render method builds the page in doInBackground, stores it in htmlContent, and loads it in
 * onPostExecute. onMenuClick then reuses the screenshot on disk, or captures a new one through
 * webViewScreenshots before calling shareScreenshot. setControl and setUploadPreviewCallback must
 * be called before a capture or fallback share, because those paths dereference activityControl
 * and uploadCallback without a check.
 */
package com.oblarel.life;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.ShareData;
import com.oblarel.bean.SpotPreviewDescription;
import com.oblarel.bean.SpotPreviewImage;
import com.oblarel.bean.SpotPreviewPoi;
import com.oblarel.net.bean.NetUser;
import com.oblarel.qrcode.QRCodeHelper;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.EncodeUtils;
import com.oblarel.utility.FileUtil;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.SimpleAsyncTask;
import com.oblarel.utility.ToastUtils;
import com.oblarel.utility.Utility;
import com.oblarel.utility.ViewUnit;
import com.oblarel.view.PreviewLongPictureActivity;
import com.oblarel.view.customview.LifeWebView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@Instrumented
public class LifeLongPictureFragment extends Fragment{
	/**
	 * Stays hidden (GONE) until the first onPageFinished, so a half-built page is never shown or
	 * captured.
	 */
	public LifeWebView webView = null;
	private List<ISpotPreviewItem> items;
	
	private String storyName;
	private NetUser user;
	private String spotUrl;
	private String coverUrl;
	private String title;
	private String pageUrl;
	/**
	 * Per-image list entry; every occurrence of the token breadimage is replaced with the
	 * HTML-escaped image path.
	 */
	private String imageItemTemplate = "<li> <img src = 'breadimage'> </li>";
	/**
	 * Same as imageItemTemplate, with oblarel_image_des replaced by the escaped caption, whose
	 * newlines become <br>.
	 */
	private String imageWithDescTemplate = "<li><img src='breadimage'><p>oblarel_image_des</p></li>";
	private String htmlContent;
	/**
	 * QR block for style 0; lifeqrcode is replaced with base64 PNG data and qrtitle with the
	 * escaped title, forming a data: URI image.
	 */
	private String qrTemplateDefault = "<div class='product'><i></i><img src='data:image/png;base64,lifeqrcode'><p class='info'>长按识别二维码查看详情</p><p class='title font-ios-bold'>qrtitle</p></div>";
	private String qrTemplateDark = "<div class='product'><img class='qrcode' src='data:image/png;base64,lifeqrcode'><div class='title'><p class='font-ios-bold'>qrtitle</p><i></i><div>长按识别二维码查看</div></div></div>";
	private String qrTemplateRed = "<div class='product'><div class='qrcode'><img src='data:image/png;base64,lifeqrcode'></div><div class='title'><p>qrtitle</p><div>长按识别二维码抢先体验</div></div></div></div>";
	/**
	 * Style 3 uses only the bare QR image, with no title.
	 */
	private String qrOnlyTemplate = "<img src='data:image/png;base64,lifeqrcode'>";
	/**
	 * Location block for the spot card; it is inserted only when a location string exists.
	 */
	private String poiTemplate = "<div class=\"divide\"></div>\n" +
			"<div class=\"poi\">\n" +
			"<div class=\"small-title\">LOCATION</div>\n" +
			"<p>oblarel_poi_name</p>\n" +
			"</div>";
	
	private GestureDetector gestureDetector = null;
	private int style;
	private PreviewLongPictureActivity activityControl;
	/**
	 * Every capture is written under this folder on external storage, and shares and the media
	 * scan build their path from it plus screenshotFileName.
	 */
	private String saveDirectory = Environment.getExternalStorageDirectory() + "/Oblarel/longPicture/";
	/**
	 * Name of the latest capture. onMenuClick checks whether this file still exists to decide
	 * between reusing it and capturing again.
	 */
	private String screenshotFileName;
	/**
	 * Byte count of the last JPEG written, compared with the 8 MB share limit. It is reset to 0 on
	 * out-of-memory or write failures.
	 */
	private long screenshotSize = 0;
	private long screenshotWidth;
	/**
	 * Full page height in physical pixels: the WebView content height times the screen density.
	 */
	private float screenshotHeight;
    /**
     * True when the last scroll left the viewport exactly at the end of the scaled content.
     */
    private boolean atBottom;
	private PreviewLongPictureActivity.UploadPreviewCallback uploadCallback;
	/**
	 * Time of the most recent onPageFinished. onMenuClick ignores clicks within 2000 ms of it.
	 */
	private long lastPageFinishTime;

	/**
	 * The activity used for loading indicators and screenshot start/finish notifications. It must
	 * be set before webViewScreenshots runs.
	 */
	public void setControl(PreviewLongPictureActivity activityControl) {
		this.activityControl = activityControl;
	}

	/**
	 * Receives the fallback share requests used when a capture fails or is too large. It must be
	 * set before shareViaCallback can run.
	 */
	public void setUploadPreviewCallback(PreviewLongPictureActivity.UploadPreviewCallback callback) {
		this.uploadCallback = callback;
	}

	/**
	 * Packs all inputs into the argument bundle under fixed keys. onCreateView reads them back
	 * with the same keys, so the two must change together.
	 */
	public static LifeLongPictureFragment newInstance(ArrayList<ISpotPreviewItem> data, String storyName, NetUser user,
													  String spotUrl, String pageUrl, String title, String coverUrl, int style) {
		LifeLongPictureFragment f = new LifeLongPictureFragment();
	    Bundle args = new Bundle();
	    args.putParcelableArrayList("data", data);
	    args.putString("name", storyName);
	    args.putParcelable("user", user);
	    args.putString("spotUrl", spotUrl);
	    args.putString("url", pageUrl);
	    args.putString("title", title);
	    args.putString("cover", coverUrl);
	    args.putInt("style", style);
	    f.setArguments(args);
	    return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On API 21+ the WebView otherwise draws only the visible part. Enabling whole-document
		// drawing lets the capture include content outside the screen, and it must happen before
		// the WebView is inflated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebView.enableSlowWholeDocumentDraw();
		}
		View v = inflater.inflate(R.layout.fragment_life_webview, container, false);
		gestureDetector = new GestureDetector(this.getActivity(), new GestureListener());
		RelativeLayout rootLayout = (RelativeLayout) v.findViewById(R.id.layout_life_rootview);
		webView = (LifeWebView) v.findViewById(R.id.wv_life_view);
		webView.setVisibility(View.GONE);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			items = bundle.getParcelableArrayList("data");
			storyName = bundle.getString("name");
			user = bundle.getParcelable("user");
			spotUrl = bundle.getString("spotUrl");
			pageUrl = bundle.getString("url");
			title = bundle.getString("title");
			coverUrl = bundle.getString("cover");
			style = bundle.getInt("style");
			// A missing title is derived from the user's name. Because this dereferences user, a
			// user must be supplied whenever the title is empty.
			if (TextUtils.isEmpty(title)) {
				title = user.name + "的精彩故事";
			}
		}
		// The WebView must be configured before a render task starts, since each one ends by
		// loading HTML into it.
		initWebView();
		// Style 0 uses a white background, 1 black, 2 a fixed red, and 3 keeps the layout's own
		// background. Any other value renders nothing.
		if (style == 0) {
			renderStoryTemplate();
			rootLayout.setBackgroundColor(Color.WHITE);
		} else if (style == 1) {
			rootLayout.setBackgroundColor(Color.BLACK);
			renderDarkStoryTemplate();
		} else if (style == 2) {
			rootLayout.setBackgroundColor(Color.parseColor("#FF4F4F"));
			renderRedStoryTemplate();
		} else if (style == 3) {
			renderSpotCardTemplate();
		}
		return v;
	}

	private void initWebView() {
		WebViewClient webViewClient = new WebViewClient() {          
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops every link navigation, so the WebView always keeps the
                // generated page.
                return true;
            }
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (activityControl != null) {
					activityControl.hideLoading();
				}
				// Only now is the page shown, and the timestamp starts the 2-second window in
				// which onMenuClick ignores clicks.
				webView.setVisibility(View.VISIBLE);
                lastPageFinishTime = System.currentTimeMillis();
			}
        };
		webView.setWebViewClient(webViewClient);
        WebChromeClient webChromeClient = new WebChromeClient();
		if (!(webView instanceof WebView)) {
			webView.setWebChromeClient(webChromeClient);
		} else {
			VdsAgent.setWebChromeClient((WebView) webView, webChromeClient);
		}
        // Keeps a drawing cache on the view. Settings below enable JavaScript, DOM storage and
        // file access so template scripts and local image paths work.
        webView.setDrawingCacheEnabled(true);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webSettings.setDefaultTextEncodingName("utf-8");
		// 提高渲染的优先级
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSaveFormData(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// App cache data goes into a private app directory, capped at 20 * 1024 * 1024 = 20971520
		// bytes.
		String cacheDirPath = getActivity().getDir("webCaCheDatabase", Context.MODE_PRIVATE).getPath();
		webSettings.setAppCacheMaxSize(20 * 1024 * 1024);
		webSettings.setAppCachePath(cacheDirPath); // 设置缓存目录
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When a touch ends at the exact bottom, the page is moved up one pixel so the
				// view no longer sits on the end edge. The event is then still passed to the
				// gesture detector.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (atBottom) {
						webView.scrollBy(0, -1);
					}
				}

				// The return value of the gesture detector decides whether the WebView also
				// consumes the event.
				return gestureDetector.onTouchEvent(event);
			}
		});
		webView.setOnCustomScroolChangeListener(new LifeWebView.ScrollInterface() {
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				// The scaled content height minus the viewport end must be exactly 0. For example,
				// content 1000 at scale 2.0 gives 2000, and height 800 plus scrollY 1200 also
				// gives 2000, so atBottom is true. Stopping at scrollY 1199 leaves 1 and gives
				// false.
				if (webView.getContentHeight() * webView.getScale() - (webView.getHeight() + webView.getScrollY()) == 0) {
					atBottom = true;
				} else {
					atBottom = false;
				}
			}
		});
	}

    /**
     * Builds the white story page: one list entry per image, plus the last non-empty description
     * and the date and location from the last poi item.
     */
    private void renderStoryTemplate() {
		new SimpleAsyncTask() {

			@Override
			public void doInBackground() {
				StringBuffer itemBuffer = new StringBuffer();
				// Literal placeholder words remain in the page when no poi item is present.
				String monthTv = "month";
				String yearTv = "year";
				String dayTv = "day";
				String descriptionTv = "";
				String locationTv = "";
				String weekTimeTv = "";
				String time = "";
				for (ISpotPreviewItem item : items) {
					if (item instanceof SpotPreviewImage) {
						SpotPreviewImage spotPreviewImage = (SpotPreviewImage) item;
						String url = null;
						// Image source priority: target path, then source path, then remote URL,
						// each used only when the earlier one is empty.
						if (!TextUtils.isEmpty(spotPreviewImage.getTargetPath())) {
							url = spotPreviewImage.getTargetPath();
						} else if (!TextUtils.isEmpty(spotPreviewImage.getSurcePath())) {
							url = spotPreviewImage.getSurcePath();
						} else {
							url = spotPreviewImage.getRemoteUrl();
						}
						if (TextUtils.isEmpty(spotPreviewImage.getImgDescription())) {
							itemBuffer.append(imageItemTemplate.replace("breadimage", escapeHtml(url)));
						} else {
							itemBuffer.append(imageWithDescTemplate.replace("breadimage", escapeHtml(url)).replace("oblarel_image_des", escapeHtmlLines(spotPreviewImage.getImgDescription())));
						}
					} else if (item instanceof SpotPreviewDescription) {
						SpotPreviewDescription spotPreviewDescription = (SpotPreviewDescription) item;
						// A later non-empty description replaces an earlier one, while an empty
						// description keeps the previous value.
						descriptionTv = !TextUtils.isEmpty(spotPreviewDescription.getDescription()) ? escapeHtmlLines(spotPreviewDescription.getDescription()) : descriptionTv;
					} else if (item instanceof SpotPreviewPoi) {
						SpotPreviewPoi poi = (SpotPreviewPoi) item;
						// Date fields are overwritten by every poi item, so with several poi items
						// the last one wins.
						time = Utility.formatDate(poi.getSpotTime(), "HH:mm");
						weekTimeTv = Utility.getWeekdayUpper(getActivity(), poi.getSpotTime());
						yearTv = Utility.formatDate(poi.getSpotTime(), "yyyy");
						// The two-digit month string is parsed, so "03" becomes 3 before it is
						// turned into an abbreviation.
						monthTv = Utility.getMonthAbbr(Integer.parseInt(Utility.formatDate(poi.getSpotTime(), "MM")));
						dayTv = Utility.formatDate(poi.getSpotTime(), "dd");
						// When the location is hidden only the alias is used, otherwise the poi
						// location. An empty value never replaces an earlier one.
						if (poi.isHidingLocation()) {
							if (!TextUtils.isEmpty(poi.getLocationAlias())) {
								locationTv = poi.getLocationAlias();
							}
						} else {
							if (!TextUtils.isEmpty(poi.getPoiLocaiton())) {
								locationTv = poi.getPoiLocaiton();
							}
						}
					}
				}
				// The QR code points to pageUrl, falling back to spotUrl when pageUrl is empty. If
				// both are empty, buildQrCodeHtml returns "" and no QR block appears.
				String realUrl = TextUtils.isEmpty(pageUrl) ? spotUrl : pageUrl;
				String qrTemplate = buildQrCodeHtml(realUrl);
				// Each replace swaps every occurrence of a template token. A missing cover falls
				// back to a bundled asset image, and a missing story name falls back to a string
				// resource.
				htmlContent = readAssetText("life_story.html").replace("<oblarel_story_image>", itemBuffer.toString()).replace("oblarel_story_text", descriptionTv)
						.replace("oblarel_trip_cover", !TextUtils.isEmpty(coverUrl) ? escapeHtml(coverUrl) : "file:///android_asset/trip_default_cover.png")
						.replace("oblarel_user_name", user == null ? "" : escapeHtml(user.name)).replace("tripname", TextUtils.isEmpty(storyName) ? getString(R.string.my_oblarel_story) : escapeHtml(storyName))
						.replace("oblarel_poi", escapeHtml(locationTv)).replace("<qrCode>", qrTemplate).replace("date_day", dayTv).replace("date_month_years", monthTv + "." + yearTv).replace("<date_week_time>", weekTimeTv + " " + time);
			}

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onPostExecute() {
				webView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), htmlContent, "text/html", "UTF-8", null);
			}

		}.execute();
    	
    }
    
    /**
     * Builds the black-style page with the same item scan as renderStoryTemplate but a different
     * date layout. The QR block is used only when pageUrl is set.
     */
    public void renderDarkStoryTemplate() {
    	new SimpleAsyncTask() {
			
			@Override
			public void onPreExecute() {
			}
			
			@Override
			public void onPostExecute() {
				webView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), htmlContent, "text/html", "UTF-8", null);
			}
			
			@Override
			public void doInBackground() {
				StringBuffer itemBuffer = new StringBuffer();
				String monthTv = "month";
				String yearTv = "year";
				String dayTv = "day";
				String descriptionTv = "";
				String locationTv = "";
				String weekTimeTv = "";
				String time = "";
				for (ISpotPreviewItem item : items) {
					if (item instanceof SpotPreviewImage) {
						SpotPreviewImage spotPreviewImage = (SpotPreviewImage) item;
						String url = null;
						if (!TextUtils.isEmpty(spotPreviewImage.getTargetPath())) {
							url = spotPreviewImage.getTargetPath();
						} else if (!TextUtils.isEmpty(spotPreviewImage.getSurcePath())) {
							url = spotPreviewImage.getSurcePath();
						} else {
							url = spotPreviewImage.getRemoteUrl();
						}
						if (TextUtils.isEmpty(spotPreviewImage.getImgDescription())) {
							itemBuffer.append(imageItemTemplate.replace("breadimage", escapeHtml(url)));
						} else {
							itemBuffer.append(imageWithDescTemplate.replace("breadimage", escapeHtml(url)).replace("oblarel_image_des", escapeHtmlLines(spotPreviewImage.getImgDescription())));
						}
					} else if (item instanceof SpotPreviewDescription) {
						SpotPreviewDescription spotPreviewDescription = (SpotPreviewDescription) item;
						descriptionTv = !TextUtils.isEmpty(spotPreviewDescription.getDescription()) ? escapeHtmlLines(spotPreviewDescription.getDescription()) : descriptionTv;
					} else if (item instanceof SpotPreviewPoi) {
						SpotPreviewPoi poi = (SpotPreviewPoi) item;
						time = Utility.formatDate(poi.getSpotTime(), "HH:mm");
						weekTimeTv = Utility.getWeekdayUpper(getActivity(), poi.getSpotTime());
						yearTv = Utility.formatDate(poi.getSpotTime(), "yyyy");
						monthTv = Utility.getMonthAbbr(Integer.parseInt(Utility.formatDate(poi.getSpotTime(), "MM")));
						dayTv = Utility.formatDate(poi.getSpotTime(), "dd");
						if (poi.isHidingLocation()) {
							if (!TextUtils.isEmpty(poi.getLocationAlias())) {
								locationTv = poi.getLocationAlias();
							}
						} else {
							if (!TextUtils.isEmpty(poi.getPoiLocaiton())) {
								locationTv = poi.getPoiLocaiton();
							}
						}
					}
				}
				String qrTemplate = buildQrCodeHtml(pageUrl);
				// The date reads month.day year, for example "month.day year" when no poi item
				// exists. The week text and time are joined by a space.
				htmlContent = readAssetText("life_story_styledark.html").replace("date_month_day_years", monthTv+"."+dayTv+" "+yearTv).replace("date_week_time", weekTimeTv+" "+time).replace("oblarel_story_text", descriptionTv).replace("oblarel_poi", escapeHtml(locationTv))
						.replace("<oblarel_story_image>", itemBuffer.toString()).replace("<qrCode>", TextUtils.isEmpty(pageUrl) ? "" : qrTemplate).replace("tripname", TextUtils.isEmpty(storyName) ? getString(R.string.my_oblarel_story) : escapeHtml(storyName))
						.replace("oblarel_user_name", user == null ? "" : escapeHtml(user.name));
			}
		}.execute();
    }
    
    /**
     * Builds the red-style page. It uses getWeekdayName, does not include a clock time, and uses
     * self-closing template tokens.
     */
    private void renderRedStoryTemplate() {
    	new SimpleAsyncTask() {
			
			@Override
			public void onPreExecute() {
			}
			
			@Override
			public void onPostExecute() {
				webView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(), htmlContent, "text/html", "UTF-8", null);
			}
			
			@Override
			public void doInBackground() {
				StringBuffer itemBuffer = new StringBuffer();
				String monthTv = "month";
				String yearTv = "year";
				String dayTv = "day";
				String descriptionTv = "";
				String locationTv = "";
				String weekTimeTv = "";
				for (ISpotPreviewItem item : items) {
					if (item instanceof SpotPreviewImage) {
						SpotPreviewImage spotPreviewImage = (SpotPreviewImage) item;
						String url = null;
						if (!TextUtils.isEmpty(spotPreviewImage.getTargetPath())) {
							url = spotPreviewImage.getTargetPath();
						} else if (!TextUtils.isEmpty(spotPreviewImage.getSurcePath())) {
							url = spotPreviewImage.getSurcePath();
						} else {
							url = spotPreviewImage.getRemoteUrl();
						}
						if (TextUtils.isEmpty(spotPreviewImage.getImgDescription())) {
							itemBuffer.append(imageItemTemplate.replace("breadimage", escapeHtml(url)));
						} else {
							itemBuffer.append(imageWithDescTemplate.replace("breadimage", escapeHtml(url)).replace("oblarel_image_des", escapeHtmlLines(spotPreviewImage.getImgDescription())));
						}
					} else if (item instanceof SpotPreviewDescription) {
						SpotPreviewDescription spotPreviewDescription = (SpotPreviewDescription) item;
						descriptionTv = !TextUtils.isEmpty(spotPreviewDescription.getDescription()) ? escapeHtmlLines(spotPreviewDescription.getDescription()) : descriptionTv;
					} else if (item instanceof SpotPreviewPoi) {
						SpotPreviewPoi poi = (SpotPreviewPoi) item;
						Utility.formatDate(poi.getSpotTime(), "HH:mm");
						weekTimeTv = Utility.getWeekdayName(poi.getSpotTime());
						yearTv = Utility.formatDate(poi.getSpotTime(), "yyyy");
						monthTv = Utility.getMonthAbbr(Integer.parseInt(Utility.formatDate(poi.getSpotTime(), "MM")));
						dayTv = Utility.formatDate(poi.getSpotTime(), "dd");
						if (poi.isHidingLocation()) {
							if (!TextUtils.isEmpty(poi.getLocationAlias())) {
								locationTv = poi.getLocationAlias();
							}
						} else {
							if (!TextUtils.isEmpty(poi.getPoiLocaiton())) {
								locationTv = poi.getPoiLocaiton();
							}
						}
					}
				}
				String qrTemplate = buildQrCodeHtml(pageUrl);
				// The date is built as month+day,year week, which gives "monthday,year " with no
				// poi item. A non-empty location is prefixed with a fixed label, and an empty one
				// removes the token.
				htmlContent = readAssetText("life_story_stylered.html").replace("date_month_day_years_week", monthTv+dayTv+","+yearTv+" "+weekTimeTv).replace("oblarel_story_text", descriptionTv).replace("oblarel_poi", TextUtils.isEmpty(locationTv) ? "" : "故事发生在  "+escapeHtml(locationTv))
						.replace("<oblarel_story_image/>", itemBuffer.toString()).replace("<qrCode/>", TextUtils.isEmpty(pageUrl) ? "" : qrTemplate).replace("tripname", TextUtils.isEmpty(storyName) ? getString(R.string.my_oblarel_story) : escapeHtml(storyName))
						.replace("oblarel_user_name", user == null ? "" : escapeHtml(user.name));
			}
		}.execute();
    }
    
    /**
     * Builds the single spot card: the first image found becomes the cover, and the QR code always
     * uses spotUrl.
     */
    private void renderSpotCardTemplate() {
    	new SimpleAsyncTask() {
			
			@Override
			public void onPreExecute() {
			}
			
			@Override
			public void doInBackground() {
				// This local coverUrl hides the field of the same name, so the card never uses the
				// cover passed in the arguments.
				String coverUrl = "";
				String descriptionTv = "";
				String locationTv = "";
				String monthTv = "month";
				String dayTv = "day";
				for (ISpotPreviewItem item : items) {
					if (item instanceof SpotPreviewImage) {
						SpotPreviewImage spotPreviewImage = (SpotPreviewImage) item;
						// Once a cover is chosen, later images are skipped.
						if (TextUtils.isEmpty(coverUrl)) {
							String url = null;
							if (!TextUtils.isEmpty(spotPreviewImage.getTargetPath())) {
								url = spotPreviewImage.getTargetPath();
							} else if (!TextUtils.isEmpty(spotPreviewImage.getSurcePath())) {
								url = spotPreviewImage.getSurcePath();
							} else {
								url = spotPreviewImage.getRemoteUrl();
							}
							coverUrl = url;
						}
					} else if (item instanceof SpotPreviewDescription) {
						SpotPreviewDescription spotPreviewDescription = (SpotPreviewDescription) item;
						descriptionTv = !TextUtils.isEmpty(spotPreviewDescription.getDescription()) ? escapeHtmlLines(spotPreviewDescription.getDescription()) : descriptionTv;
					} else if (item instanceof SpotPreviewPoi) {
						SpotPreviewPoi poi = (SpotPreviewPoi) item;
						// Uses the upper-case month abbreviation, and the card shows only month
						// and day, joined by a comma.
						monthTv = Utility.getMonthAbbrUpper(Integer.parseInt(Utility.formatDate(poi.getSpotTime(), "MM")));
						dayTv = Utility.formatDate(poi.getSpotTime(), "dd");
						if (poi.isHidingLocation()) {
							if (!TextUtils.isEmpty(poi.getLocationAlias())) {
								locationTv = poi.getLocationAlias();
							}
						} else {
							if (!TextUtils.isEmpty(poi.getPoiLocaiton())) {
								locationTv = poi.getPoiLocaiton();
							}
						}
					}
				}
				String qrTemplate = buildQrCodeHtml(spotUrl);
				// An empty location removes the poi block entirely instead of leaving an empty
				// LOCATION section.
				htmlContent = readAssetText("spot_card.html").replace("date_month_day", monthTv+","+dayTv)
						.replace("<oblarel_poi/>", TextUtils.isEmpty(locationTv) ? "" : poiTemplate.replace("oblarel_poi_name", escapeHtml(locationTv)))
						.replace("oblarel_user_name", user == null ? "" : escapeHtml(user.name))
						.replace("<qrCode/>", qrTemplate).replace("spot_des_txt", TextUtils.isEmpty(descriptionTv) ? "" : descriptionTv).replace("oblarel_image", TextUtils.isEmpty(coverUrl) ? "" : escapeHtml(coverUrl));
			}
			
			@Override
			public void onPostExecute() {
				 String assetFileUrl = "file://" + Environment.getExternalStorageDirectory();
		         webView.loadDataWithBaseURL(assetFileUrl, htmlContent, "text/html", "UTF-8", null);
			}
		}.execute();
    	
    }
    
    /**
     * Escapes HTML special characters so user text or paths cannot break the surrounding markup.
     */
    private static String escapeHtml(String text) {
		return TextUtils.htmlEncode(text);
	}

	/**
	 * Escapes first and then turns newlines into <br>, so "a<b\nc" becomes "a&lt;b<br>c".
	 * Reversing the order would escape the inserted <br>.
	 */
	private static String escapeHtmlLines(String text) {
		return TextUtils.htmlEncode(text).replaceAll("\n", "<br>");
	}

    /**
     * Returns a ready-made HTML fragment for the current style, or "" when the URL is empty or the
     * style is not 0 to 3. The bitmap is 800 px wide. Style 2 draws in white on the red colour,
     * and the other styles draw in the notes colour on white.
     */
    private String buildQrCodeHtml(String url) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(url)) {
			if (style == 2) {
				bitmap = QRCodeHelper.createQRBitmap(url, 800, getResources().getColor(R.color.white), getResources().getColor(R.color.color_qr_red));
			} else {
				bitmap = QRCodeHelper.createQRBitmap(url, 800, getResources().getColor(R.color.tracksNotes), getResources().getColor(R.color.white));
			}
			if (style == 0) {
				// The PNG bytes are base64-encoded so the image can be embedded inline as a data:
				// URI without writing a file.
				String codeBase64 = EncodeUtils.encodeBase64(ImageUtility.bitmapToPngBytes(bitmap, true));
				return qrTemplateDefault.replace("lifeqrcode", codeBase64).replace("qrtitle", escapeHtml(title));
			} else if (style == 1) {
				String codeBase64 = EncodeUtils.encodeBase64(ImageUtility.bitmapToPngBytes(bitmap, true));
				return qrTemplateDark.replace("lifeqrcode", codeBase64).replace("qrtitle", escapeHtml(title));
			} else if (style == 2) {
				String codeBase64 = EncodeUtils.encodeBase64(ImageUtility.bitmapToPngBytes(bitmap, true));
				return qrTemplateRed.replace("lifeqrcode", codeBase64).replace("qrtitle", escapeHtml(title));
			} else if (style == 3) {
				String codeBase64 = EncodeUtils.encodeBase64(ImageUtility.bitmapToPngBytes(bitmap, true));
				return qrOnlyTemplate.replace("lifeqrcode", codeBase64);
			}
		}
    	return "";
    }
    /**
	 * 读取assets目录下的html文件
	 */
	public String readAssetText(String fileName) {
		// Lines are joined with no separator, so every line break in the asset is lost. On any
		// read error the text read so far, possibly "", is returned.
		String text = "";
		BufferedReader bufReader = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
			bufReader = new BufferedReader(inputReader);
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				text += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return text;
	}

	/**
	 * Captures the whole page as a bitmap, writes it as JPEG to saveDirectory, and then shares it
	 * for viewId or falls back to the callback. The viewId is passed through to pick the share
	 * target.
	 */
	public void webViewScreenshots(final int viewId) {
		new SimpleAsyncTask() {

			@Override
			public void onPreExecute() {
                // The capture uses the screen width and the content height in device pixels, for
                // example content height 3000 at density 3.0 gives 9000.
                screenshotWidth = ViewUnit.getScreenWidth(getActivity());
                screenshotHeight = webView.getContentHeight() * ViewUnit.getDensity(getActivity());
                // A fresh timestamped name is chosen here, replacing any name set by onMenuClick.
                // If either dimension is 0, no name is made and nothing is captured.
                if (screenshotWidth > 0 && screenshotHeight > 0) {
                    screenshotFileName = createScreenshotFileName();
                }
				activityControl.onScreenshotStart();
				activityControl.showLoading();
			}

			@Override
			public void doInBackground() {
                Bitmap screenShotsBitmap = null;
                if (screenshotWidth > 0 && screenshotHeight > 0) {
                    try {
                        // RGB_565 uses 2 bytes per pixel, so a 1080 x 9000 capture needs about
                        // 19.4 MB instead of about 38.9 MB with ARGB_8888.
                        screenShotsBitmap = ViewUnit.captureWebView(webView, screenshotWidth, screenshotHeight, false, Bitmap.Config.RGB_565);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        screenshotSize = 0;
                        if (screenShotsBitmap != null) {
                            screenShotsBitmap.recycle();
                            screenShotsBitmap = null;
                        }
                    }
                }
                if (screenShotsBitmap == null) {
                    return;
                }
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				// The JPEG is compressed at quality 80 into memory first, so its exact byte size
				// is known before writing.
				screenShotsBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteStream);
				File pathDir = new File(saveDirectory);
				if (!pathDir.exists()) {
					pathDir.mkdirs();
				}
				File bitmapFile = new File(saveDirectory, screenshotFileName);
				FileOutputStream fileStream = null;
				try {
					fileStream = new FileOutputStream(bitmapFile);
					// The recorded size is that of the compressed JPEG, which is the value
					// shareScreenshot compares with the 8 MB limit.
					screenshotSize = byteStream.size();
					// An empty compression result deletes the newly created file, so onPostExecute
					// treats the capture as failed.
					if (byteStream.toByteArray().length <= 0) {
						bitmapFile.delete();
					} else {
						fileStream.write(byteStream.toByteArray());
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					screenshotSize = 0;
				} catch (IOException e) {
					screenshotSize = 0;
					if (bitmapFile != null) {
						bitmapFile.delete();
					}
					e.printStackTrace();
				} finally {
					if (fileStream != null) {
						try {
							fileStream.flush();
							fileStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
                    // The full-page bitmap is recycled after writing to free its memory, on both
                    // success and failure.
                    if (screenShotsBitmap != null) {
                        screenShotsBitmap.recycle();
                    }
				}
			}

			@Override
			public void onPostExecute() {
				activityControl.onScreenshotFinish();
				activityControl.hideLoading();
                // Nothing is shown when the page had no size. Otherwise an existing file is shared
                // and announced to the media scanner, and a missing file shows an error toast and
                // uses the callback share.
                if (screenshotWidth > 0 && screenshotHeight > 0) {
                    if (new File(saveDirectory, screenshotFileName).exists()) {
                        shareScreenshot(viewId);
                        notifyMediaScanner(getActivity(), saveDirectory + screenshotFileName);
                    } else {
                        ToastUtils.showToast(getActivity(), R.string.long_picture_erroe);
                        shareViaCallback(viewId);
                    }
                }
			}

		}.execute();
	}

	private String createScreenshotFileName() {
		// A name like 1700000000000image.jpg. The millisecond prefix keeps names distinct between
		// captures.
		return System.currentTimeMillis() + "image.jpg";
	}

	/**
	 * Dispatches a menu tap. A click within 2000 ms after the last page load is ignored, for
	 * example at 1500 ms after it. Each share target first checks that its app is installed, then
	 * reuses the saved capture if the file still exists, or captures a new one.
	 */
	public void onMenuClick(View v) {
		 if (System.currentTimeMillis() - lastPageFinishTime >= 2000) {
			 switch (v.getId()) {
			 case R.id.tv_share_weixin:
                 OblaRelShare weiXinShare = OblaRelShare.getInstance();
                 weiXinShare.initWxSdk(this.getActivity());
                 if (!weiXinShare.isWxAppInstalled()) {
                     ToastUtils.showToast(this.getActivity(), R.string.not_install_weixin);
                     break;
                 }
				 if (TextUtils.isEmpty(screenshotFileName) || !new File(saveDirectory, screenshotFileName).exists()) {
				 	 screenshotFileName = createScreenshotFileName();
					 webViewScreenshots(v.getId());
				 } else {
					 shareScreenshot(v.getId());
				 }
				 break;
			 case R.id.tv_share_friend:
                 OblaRelShare friendShare = OblaRelShare.getInstance();
                 friendShare.initWxSdk(this.getActivity());
                 if (!friendShare.isWxAppInstalled()) {
                     ToastUtils.showToast(this.getActivity(), R.string.not_install_weixin);
                     break;
                 }
                 // Unlike the other cases no name is preset here. webViewScreenshots sets one
                 // itself when the page has a size.
                 if (TextUtils.isEmpty(screenshotFileName) || !new File(saveDirectory, screenshotFileName).exists()) {
                     webViewScreenshots(v.getId());
                 } else {
                     shareScreenshot(v.getId());
                 }
				 break;
			 case R.id.tv_share_weibo:
                 OblaRelShare oblaRelShare = OblaRelShare.getInstance();
                 oblaRelShare.initSianSdk(getActivity());
                 if (!oblaRelShare.isSinaWeiboInstalled(this.getActivity())) {
                     ToastUtils.showToast(this.getActivity(), R.string.not_install_xinlang);
                     break;
                 }
				 if (TextUtils.isEmpty(screenshotFileName) || !new File(saveDirectory, screenshotFileName).exists()) {
                      screenshotFileName = createScreenshotFileName();
                      webViewScreenshots(v.getId());
                  } else {
                      shareScreenshot(v.getId());
                  }
				 break;
			 case R.id.tv_save_sdcard:
				// Saving needs no installed app. An existing capture only triggers the
				// confirmation toast through shareScreenshot.
				if (TextUtils.isEmpty(screenshotFileName) ||!new File(saveDirectory, screenshotFileName).exists()) {
                	screenshotFileName = createScreenshotFileName();
				 	webViewScreenshots(v.getId());
				 } else {
					 shareScreenshot(v.getId());
				 }
				break;
			 default:
				break;
			 }
		 }
	}

	/**
	 * Acts on the file at saveDirectory + screenshotFileName for the chosen target and records an
	 * analytics event for it.
	 */
	private void shareScreenshot(int viewId) {
		switch (viewId) {
		case R.id.tv_share_weixin:
			Intent intent = new Intent();  
            // Sends the image with ACTION_SEND to an explicitly named activity in another package.
            // startActivity throws if that component is missing, and the installed-app check in
            // onMenuClick runs before this.
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");  
            intent.setComponent(comp);  
            intent.setAction(Intent.ACTION_SEND);  
            intent.setType("image/*");  
            File file = new File(saveDirectory + screenshotFileName);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));  
            startActivity(intent);
			TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_longpicshare),
					getString(R.string.tc_label_sharetofriends));
			break;
		case R.id.tv_share_friend:
			OblaRelShare oblaRelShare = OblaRelShare.getInstance();
			oblaRelShare.initWxSdk(getActivity());
			oblaRelShare.wxShareToFriendCircle(saveDirectory + screenshotFileName);
			TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_longpicshare),
					getString(R.string.tc_label_sharetomoments));
			break;
		case R.id.tv_share_weibo:
			// Limit of 8 * 1024 * 1024 = 8388608 bytes. A larger capture offers the web-page share
			// through a dialog instead. A reused file keeps the size recorded when it was
			// captured.
			if (screenshotSize > 8 * 1024 * 1024) {
				showShareTooBigDialog(viewId);
			} else {
				OblaRelShare oblaRelShareSina = OblaRelShare.getInstance();
				oblaRelShareSina.initSianSdk(getActivity());
				ShareData shareData = new ShareData("", "", "", saveDirectory + screenshotFileName,
						BitmapFactory.decodeResource(getResources(),R.drawable.im_oblarel_share_default));
				oblaRelShareSina.setSinaShareData(shareData);
				oblaRelShareSina.sinaStartShareActivity(getActivity());
				TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_longpicshare),
						getString(R.string.tc_label_sharetoweibo));
			}
			break;
		case R.id.tv_save_sdcard:
			// The file was already written by webViewScreenshots, so saving only reports the full
			// path.
			ToastUtils.showToast(getActivity(), "已保存至" + saveDirectory + screenshotFileName);
			TCAgent.onEvent(getActivity(), getString(R.string.tc_event_click_savelongpic));
			break;
		}
	}

	/**
	 * Offers a choice when the capture is too large. Cancel only records the click, and the
	 * positive button falls back to shareViaCallback for the same viewId.
	 */
	private void showShareTooBigDialog(final int viewId) {
		android.support.v7.app.AlertDialog alertDialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OblaRelAlerDialogStyle);
		alertDialog = builder.create();
		alertDialog.setMessage(getString(R.string.share_picture_too_big));
		alertDialog.setTitle(R.string.tv_prompt);
		alertDialog.setIcon(0);
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(DialogInterface dialog, int which) {
				VdsAgent.onClick(this, dialog, which);
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "用网页分享", new DialogInterface.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(DialogInterface dialog, int which) {
				VdsAgent.onClick(this, dialog, which);
				shareViaCallback(viewId);
			}
		});
		Utility.showDialogWithOblaRelStyle(alertDialog);
	}

	/**
	 * Delegates sharing to the activity's upload callback by target. The save id and unknown ids
	 * do nothing.
	 */
	private void shareViaCallback(int viewId) {
		switch (viewId) {
			case R.id.tv_share_weixin:
				uploadCallback.shareToFriends();
				break;
			case R.id.tv_share_friend:
				uploadCallback.shareToMoments();
				break;
			case R.id.tv_share_weibo:
				uploadCallback.shareToWeibo();
				break;
			default:

				break;
		}
	}

	/**
	 * Asks the media scanner to index the new file so it appears in the device gallery.
	 */
	public static void notifyMediaScanner(Context context,String filePath){
		Uri contentUri = Uri.fromFile(new File(filePath));
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
	}

	/**
	 * A single tap broadcasts the local action menucontrol so listeners can toggle the menu. The
	 * tap is still passed to the default handling.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Intent notificationIntent = new Intent(); 
			notificationIntent.setAction("menucontrol");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notificationIntent);
			return super.onSingleTapUp(e);
		}
		
	}

	/**
	 * Deletes the PathUtility.getTrackPhotoDirThree() directory on a new thread, so the file work
	 * does not block teardown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		new Thread(){
			@Override
			public void run() {
				FileUtil.deleteFile(PathUtility.getTrackPhotoDirThree());
			};
		}.start();
	}

	/**
	 * This override and the three below only pass lifecycle and visibility changes on to the
	 * VdsAgent instrumentation after the normal handling.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		VdsAgent.onFragmentHiddenChanged(this, hidden);
	}

	@Override
	public void onPause() {
		super.onPause();
		VdsAgent.onFragmentPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		VdsAgent.onFragmentResume(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
	}
}
