package sk.garrizo.artcodeapps.synclib.logic;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import de.greenrobot.common.io.FileUtils;
import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import sk.garrizo.artcodeapps.synclib.model.BookFile;
import sk.garrizo.artcodeapps.synclib.model.BookTrack;
import sk.garrizo.artcodeapps.synclib.model.BookTrackImage;

/**
 * Helper class to handle rendering of book HTML files and linking with BookTrack.
 * It also stores persistent settings of book.
 */
public class BookReaderLogic implements Logic {

    /**
     * Public name for the quiz-game related-model type; this class never reads it.
     */
    private static final String TAG = "BookReaderLogic";
    public static final String RELATED_QUIZ_GAME = "QuizGame";

    private Activity activity;

    /**
     * Hidden retained fragment holding the WebView and the reader state.
     */
    private WebViewFragment webViewFragment;
    /**
     * True when setContainerView found a WebView already kept in the retained fragment. That page
     * is not reloaded and onPageLoaded does not fire again, so onStart posts LoadingFinishedEvent
     * itself.
     */
    private boolean reusingWebView;

    /**
     * Loads asset file from given path and returns it as string.
     *
     * @param path, e.g. "foo.html" or "dir/foo.html"
     */
    public static String loadAssetsFile(Context context, String path) throws IOException {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(path);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
                buf.append("\n");
            }
            return buf.toString();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        FragmentManager fm = this.activity.getFragmentManager();

        // Looking the fragment up by tag means a recreated activity (for example after rotation)
        // gets the retained fragment with its WebView and reader state back, instead of a fresh
        // one.
        webViewFragment = (WebViewFragment) fm.findFragmentByTag(WEB_VIEW_FRAGMENT_TAG);
        if (webViewFragment == null) {
            webViewFragment = new WebViewFragment();
            fm.beginTransaction().add(webViewFragment, WEB_VIEW_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onSaveState(Bundle outState) {

    }

    @Override
    public void onStart() {
        if (reusingWebView) {
            EventBus.getDefault().post(new LoadingFinishedEvent(webViewFragment.bookTrack));
        }
    }

    @Override
    public void onStop() {
        storePersistentState();
    }

    @Override
    public void onDestroy() {
        // The fragment is removed only when the activity is really finishing. During a
        // configuration change it must survive so the WebView and progress are kept.
        if (!activity.isChangingConfigurations()) {
            activity.getFragmentManager().beginTransaction().remove(webViewFragment).commit();
        }
        this.activity = null;
    }

    @Override
    public boolean isStarted() {
        // Started means a book track is set; start() resets it to null when building the page
        // throws IOException.
        return webViewFragment.bookTrack != null;
    }

    /**
     * Determines if onStop stores progress in bookTrack.
     *
     * @return true if BookReaderLogic stores BookProgress and TextSizeMultiplier in BookTrack. false if it stores in BookFile
     */
    public boolean isSharingLocalizedBookProgress() {
        return webViewFragment.sharingLocalizedBookProgress;
    }

    /**
     * Determines if onStop stores progress in bookTrack or in bookFile
     *
     * @param sharingLocalizedBookProgress should be true if BookReaderLogic stores BookProgress and TextSizeMultiplier in
     *                                     BookTrack or false if it stores it in BookFile
     */
    public void setSharingLocalizedBookProgress(boolean sharingLocalizedBookProgress) {
        webViewFragment.sharingLocalizedBookProgress = sharingLocalizedBookProgress;
    }

    /**
     * Sets container for BookReaderLogic's WebView. This method can be also used for removing it from container.
     *
     * @param frameLayout container or null for removing WebView from container
     */
    public void setContainerView(FrameLayout frameLayout) {
        if (frameLayout == null) {
            WebView webView = webViewFragment.webView;
            if (webView != null) {
                ViewParent webViewParent = webView.getParent();
                if (webViewParent != null && webViewParent instanceof ViewGroup) {
                    ((ViewGroup) webViewParent).removeView(webView);
                }
            }
            return;
        }
        WebView webView = webViewFragment.webView;
        reusingWebView = webView != null;
        if (webView == null) {
            // The application context is used because this WebView outlives the activity inside
            // the retained fragment, and an activity context would keep a destroyed activity
            // alive.
            webView = new WebView(activity.getApplicationContext());
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

            // Consuming every long click, together with the two calls below, keeps the
            // selection/context menu and haptic feedback from appearing over the book text.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);

            // Serves book track images for garrizo asset URLs.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Image requests under the asset prefix carry a numeric BookTrackImage id,
                    // e.g. ".../garrizo_asset:/42" gives id 42. A non-numeric id is logged, and a
                    // missing image or file falls through to default loading.
                    if (url.startsWith(GARRIZO_ASSET_URL_PREFIX)) {
                        int assetId = -1;
                        try {
                            assetId = Integer.parseInt(url.substring(GARRIZO_ASSET_URL_PREFIX.length()));
                            BookTrackImage bookTrackImage = webViewFragment.bookTrack.getBookTrackImage(assetId);
                            if (bookTrackImage != null && bookTrackImage.getFile().isLocalFilePresent()) {
                                // The opened stream is handed to the WebView, which reads it.
                                return new WebResourceResponse("image/jpg", "UTF-8", new FileInputStream(bookTrackImage.getFile().getLocalPath()));
                            }
                        } catch (NumberFormatException ex) {
                            Log.d(TAG, "Bad format of image asset url: '" + url + "'");
                        } catch (IOException e) {
                            Log.d(TAG, "Unable to read image asset for book, id: " + assetId);
                        }
                    }
                    return super.shouldInterceptRequest(view, url);
                }
            });

            webViewFragment.webView = webView;

            // "BookReader" is the global name under which the page scripts reach
            // JavascriptInterfaceObject. It is registered only once, when the WebView is created.
            webViewFragment.webView.addJavascriptInterface(new JavascriptInterfaceObject(webViewFragment), "BookReader");
        }

        // A view that already has a parent cannot be added to another one, so a reused WebView is
        // detached from its previous container first.
        ViewParent webViewParent = webView.getParent();
        if (webViewParent != null && webViewParent instanceof ViewGroup) {
            ((ViewGroup) webViewParent).removeView(webView);
        }
        frameLayout.addView(webView);

        ViewGroup.LayoutParams newParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(newParams);
    }

    /**
     * Starts book reader with book track and locale specified by parameters and optional custom css.
     *
     * @param bookTrack         book track having BookFiles supplied with localFilePath.
     * @param locale            locale, one from the keys in localizations, that should be used.
     * @param customServerCss   custom css text if needed, can be null
     */
    public void start(BookTrack bookTrack, String locale, String customServerCss) {
        // This must run before bookTrack and locale are overwritten, because storePersistentState
        // writes to the currently open track or file. findClosestAnchor asks the old page for its
        // anchor; the answer arrives through setClosestAnchor, and onPageLoaded uses it when
        // progress is shared across localizations.
        if (isStarted()) {
            storePersistentState();
            webViewFragment.findClosestAnchor();
        }
        webViewFragment.bookTrack = bookTrack;
        webViewFragment.locale = locale;

        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            buf.append("<html><head>\n");
            buf.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\" />\n");

            buf.append("<style>\n");
            buf.append(loadAssetsFile(activity, "synclib/bootstrap.min.css"));
            buf.append("\n").append("</style>\n");

            String cssText = loadAssetsFile(activity, "synclib/book_reader.css");

            buf.append("<style>\n");
            // This reads the multiplier of the new track/locale, so it must follow the assignments
            // above. Values below 1.0 (including an unset 0) are clamped to 1.0.
            double initialMultiplier = webViewFragment.getPersistentSizeMultiplier();
            initialMultiplier = Math.max(1.0d, initialMultiplier);
            webViewFragment.textSizeMultiplier = initialMultiplier;
            // book_reader.css is a format string whose first %s receives the base font size. For
            // example, a multiplier of 1.5 gives (int) 19.5 = 19, so "19px" is inserted; a literal
            // percent sign in that file must be written as %%.
            buf.append(String.format(cssText, (int) (13d * initialMultiplier) + "px"));
            buf.append("</style>\n");

            if (customServerCss != null) {
                buf.append("<style>\n");
                buf.append(customServerCss);
                buf.append("\n").append("</style>\n");
            }

            // Both scripts are inlined in this order, each in its own script tag.
            for (String jsFile : new String[]{"synclib/echo.min.js", "synclib/book_reader.js"}) {
                in = new BufferedReader(new InputStreamReader(activity.getAssets().open(jsFile)));
                buf.append("<script>\n");

                String str;
                while ((str = in.readLine()) != null) {
                    buf.append(str);
                    buf.append("\n");
                }

                buf.append("</script>\n");
                in.close();
            }

            buf.append("</head>\n");

            // The locale must be a key of getLocalizations(), as the javadoc requires.
            BookFile file = bookTrack.getLocalizations().get(locale).getBody();
            final String data = buf
                    .append("<body><div class=\"container-fluid\" id=\"content\"><div class=\"row\"><div class=\"col-xs-12\">\n")
                    .append(FileUtils.readUtf8(new File(file.getLocalPath())))
                    .append("</div></div></div></body></html>\n").toString();

            // Loading is posted to the WebView's thread. Because of the asset base URL, relative
            // references in the book resolve against the app assets, and image URLs start with
            // GARRIZO_ASSET_URL_PREFIX.
            webViewFragment.webView.post(new Runnable() {
                @Override
                public void run() {
                    webViewFragment.webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
                }
            });
        } catch (IOException e) {
            // On a read failure the reader reverts to the not-started state.
            webViewFragment.bookTrack = null;
            webViewFragment.locale = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Starts book reader with book track and locale specified by parameters.
     *
     * @param bookTrack book track having BookFiles supplied with localFilePath.
     * @param locale    locale, one from the keys in localizations, that should be used.
     */
    public void start(BookTrack bookTrack, String locale) {
        start(bookTrack, locale, null);
    }

    /**
     * Use for restarting reader (e.g. after language change)
     */
    public void restart(String customServerCss) {
        if (webViewFragment != null) {
            BookTrack bookTrack = webViewFragment.bookTrack;
            String locale = webViewFragment.locale;
            start(bookTrack, locale, customServerCss);
        }
    }

    /**
     * Saves book progress and text size multiplier to bookTrack or bookFile respectively, depending on isSharingLocalizedBookProgress().
     *
     * NOTE: this is called automatically in onStop()
     */
    public void storePersistentState() {
        // Progress and size come from values last reported by the page through
        // JavascriptInterfaceObject, not queried live.
        if(isStarted()) {
            Log.d(TAG, "Storing progress: " + getWebViewProgress());
            Log.d(TAG, "Storing text size multiplier: " + getTextSizeMultiplier());
            if(isSharingLocalizedBookProgress()) {
                webViewFragment.getBookTrack().setBookProgress(getWebViewProgress());
                webViewFragment.getBookTrack().setBookTextSizeMultiplier(getTextSizeMultiplier());
            } else {
                webViewFragment.getBookFile().setBookProgress(getWebViewProgress());
                webViewFragment.getBookFile().setBookTextSizeMultiplier(getTextSizeMultiplier());
            }
        }
    }

    /**
     * @return bookTrack specified before
     * @see #start(BookTrack, String)
     */
    public BookTrack getBookTrack() {
        return webViewFragment.bookTrack;
    }

    /**
     * @return locale specified before
     * @see #start(BookTrack, String)
     **/
    public String getLocale() {
        return webViewFragment.locale;
    }

    public double getWebViewProgress() {
        return webViewFragment.webViewProgress;
    }

    /**
     * This only asks the page to scroll. getWebViewProgress changes once the script reports back
     * through setCurrentScrollProgress.
     */
    public void setWebViewProgress(double webViewProgress) {
        webViewFragment.scrollToProgress(webViewProgress);
    }

    public double getTextSizeMultiplier() {
        return webViewFragment.textSizeMultiplier;
    }

    public void setTextSizeMultiplier(double textSizeMultiplier) {
        // Like setWebViewProgress, the stored multiplier updates only when the page calls
        // setCurrentTextSizeMultiplier.
        webViewFragment.multiplyTextSize(textSizeMultiplier);
    }

    /**
     * Sent when the book page finished loading or an existing WebView is reused
     */
    public static class LoadingFinishedEvent {
        private final BookTrack bookTrack;

        public LoadingFinishedEvent(BookTrack bookTrack) {
            this.bookTrack = bookTrack;
        }

        public BookTrack getBookTrack() {
            return bookTrack;
        }
    }

    /**
     * Sent when user clicks on a BookTrackImage
     */
    public static class BookTrackImageClickedEvent {
        private final BookTrack bookTrack;
        private final BookTrackImage bookTrackImage;

        public BookTrackImageClickedEvent(BookTrack bookTrack, BookTrackImage bookTrackImage) {
            this.bookTrack = bookTrack;
            this.bookTrackImage = bookTrackImage;
        }

        public BookTrack getBookTrack() {
            return bookTrack;
        }

        public BookTrackImage getBookTrackImage() {
            return bookTrackImage;
        }
    }

    /**
     * Fragment that wraps WebView and other state variables of BookReaderLogic. It's invisible.
     */
    public static class WebViewFragment extends Fragment {

        /**
         * These fields live in the retained fragment so they survive activity recreation. Several
         * are written from the JavaScript bridge thread.
         */
        private WebView webView;
        private BookTrack bookTrack;
        private String locale;
        private double webViewProgress;
        private double textSizeMultiplier;
        private String closestAnchor;
        private boolean sharingLocalizedBookProgress;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the WebView and the fields above across configuration
            // changes.
            setRetainInstance(true);
        }

        public BookTrack getBookTrack() {
            return bookTrack;
        }

        /**
         * This resolves the body file for the current locale, so both bookTrack and locale must be
         * set.
         */
        public BookFile getBookFile() {
            return bookTrack.getLocalizations().get(locale).getBody();
        }

        private double getPersistentBookProgress() {
            if(sharingLocalizedBookProgress) {
                return getBookTrack().getBookProgress();
            } else {
                return getBookFile().getBookProgress();
            }
        }

        private double getPersistentSizeMultiplier() {
            if(sharingLocalizedBookProgress) {
                return getBookTrack().getBookTextSizeMultiplier();
            } else {
                return getBookFile().getBookTextSizeMultiplier();
            }
        }

        /**
         * Asks the page script to find the closest anchor for the current progress.
         */
        public void findClosestAnchor() {
            // Posting keeps the loadUrl call on the WebView's thread even when this is called from
            // the JavaScript bridge.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:findClosestAnchor();");
                }
            });
        }

        /**
         * Scrolls WebView to specified anchor.
         */
        public void scrollToAnchor(final String anchor) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // String.valueOf turns a null anchor into the text "null".
                    webView.loadUrl("javascript:scrollToAnchor(" + toJsStringLiteral(String.valueOf(anchor)) + ");");
                }
            });
        }

        /**
         * Builds a single-quoted JavaScript string literal, writing every character
         * other than ASCII letters, digits, '_' and '-' as a \\uXXXX escape.
         */
        private static String toJsStringLiteral(String value) {
            StringBuilder sb = new StringBuilder(value.length() + 2);
            sb.append('\'');
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                    sb.append(c);
                } else {
                    sb.append(String.format("\\u%04x", (int) c));
                }
            }
            sb.append('\'');
            return sb.toString();
        }

        /**
         * Scrolls WebView to specified progress.
         */
        public void scrollToProgress(final double progress) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Double.toString may produce forms such as "1.0E-5" or "NaN", which are still
                    // valid JavaScript literals.
                    webView.loadUrl("javascript:scrollToProgress(" + Double.toString(progress) + ");");
                }
            });
        }

        /**
         * Multiply font size given by css by specified scale.
         */
        public void multiplyTextSize(final double sizeMultiplier) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:resizeText(" + Double.toString(sizeMultiplier) + ");");
                }
            });
        }
    }

    /**
     * Class that wraps functions called from book_reader.js.
     * All methods annotated as @JavascriptInterface are called in separate thread (not in the main one).
     *
     * @see WebViewFragment#findClosestAnchor()
     * @see WebViewFragment#multiplyTextSize(double)
     * @see WebViewFragment#scrollToAnchor(String)
     * @see WebViewFragment#scrollToProgress(double)
     */
    private static class JavascriptInterfaceObject {

        private final WebViewFragment webViewFragment;

        public JavascriptInterfaceObject(WebViewFragment webViewFragment) {
            this.webViewFragment = webViewFragment;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setCurrentScrollProgress(final double currentProgress) {
            // Called on the bridge thread; the value is read later by storePersistentState on the
            // main thread.
            webViewFragment.webViewProgress = currentProgress;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public double getDefaultTextSizeMultiplier() {
            // This returns the clamped initial multiplier set in start(), unless the page has
            // since reported its own value.
            return webViewFragment.textSizeMultiplier;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setCurrentTextSizeMultiplier(final double textSizeMultiplier) {
            webViewFragment.textSizeMultiplier = textSizeMultiplier;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setClosestAnchor(final String closestAnchor) {
            webViewFragment.closestAnchor = closestAnchor;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showImageAsset(String imgSrc) {
            try {
                // Only sources with the asset prefix and a numeric id post an event; a non-numeric
                // id is ignored.
                if (imgSrc.startsWith(GARRIZO_ASSET_PREFIX)) {
                    int assetId = Integer.parseInt(imgSrc.substring(GARRIZO_ASSET_PREFIX.length()));

                    BookTrackImage bookTrackImage = webViewFragment.bookTrack.getBookTrackImage(assetId);
                    if (bookTrackImage != null) {
                        Log.d(TAG, "Image click, assetId: " + assetId);
                        EventBus.getDefault().post(new BookTrackImageClickedEvent(webViewFragment.bookTrack, bookTrackImage));
                    }
                }
            } catch (NumberFormatException ex) {

            }
        }

        /**
         * Called from the page when a related model is clicked
         */
        @JavascriptInterface
        public void showRelatedModel(String type, int id) {
            EventBus.getDefault().post(new RelatedModelClickedEvent(webViewFragment.bookTrack, type, id));
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onPageLoaded() {
            // With shared progress, a remembered anchor from the previous localization takes
            // precedence, since percentage progress differs between languages. Otherwise the
            // stored progress of the current track or file is restored.
            if(webViewFragment.sharingLocalizedBookProgress && webViewFragment.closestAnchor != null) {
                webViewFragment.scrollToAnchor(webViewFragment.closestAnchor);
                Log.d(TAG, "Page loaded, sharing localized progress, scrolling to: " + webViewFragment.closestAnchor);
            } else {
                final double progress = webViewFragment.getPersistentBookProgress();
                webViewFragment.scrollToProgress(progress);
                Log.d(TAG, "Page loaded, scrolling to progress: " + progress);
            }
            // Subscribers are told the page is ready only after the scroll request has been
            // posted.
            EventBus.getDefault().post(new LoadingFinishedEvent(webViewFragment.bookTrack));
        }
    }

    /**
     * Fired when user clicks on some related model from webView
     *
     * @see JavascriptInterfaceObject#showRelatedModel(String, int)
     */
    public static class RelatedModelClickedEvent {
        private final BookTrack bookTrack;
        private final String type;
        private final int id;

        public RelatedModelClickedEvent(BookTrack bookTrack, String type, int id) {
            this.bookTrack = bookTrack;
            this.type = type;
            this.id = id;
        }

        public BookTrack getBookTrack() {
            return bookTrack;
        }

        public String getType() {
            return type;
        }

        public int getId() {
            return id;
        }
    }

    private static final String GARRIZO_ASSET_PREFIX = "garrizo_asset:/";

    private static final String GARRIZO_ASSET_URL_PREFIX = "file:///android_asset/" + GARRIZO_ASSET_PREFIX;

    private static final String WEB_VIEW_FRAGMENT_TAG = "sk.garrizo.artcodeapps.synclib.WebViewFragmentTag";

}
