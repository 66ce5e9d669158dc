/*
 * Shows an interactive animation page in a WebView, optionally behind a tappable poster image. The
 * constructors inflate the panel and configure the WebView. setUp must then be called, and its
 * Bundle decides whether the page loads at once or a poster is shown first. A poster comes from a
 * local file when that file exists; otherwise LazyLoadImage downloads it off the main thread.
 * Tapping the poster loads the target page and hides the poster and its play overlay.
 */
package com.evrelio.nativeapp.tdiflipbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.utils.BookInfoProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AnimationView extends FrameLayout {

    private WebView webView;
    private ImageView poster, playButton;
    private boolean embedded;

    public AnimationView(Context context) {
        super(context);
        initCommon(context);
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public AnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context);
    }

    private void initCommon(Context context) {
        inflate(getContext(), R.layout.interactive_animation_panel, this);

        webView = findViewById(R.id.ani_webview);
        poster = findViewById(R.id.ani_poster);
        playButton = findViewById(R.id.ani_poster_play);
        // Set the background color based on the theme
        if (context instanceof BookInfoProvider) {
            // The dark skin theme gives black, and any other theme or a missing BookInfo gives
            // white. A context that is not a BookInfoProvider keeps the layout's own background.
            BookInfo bookInfo = ((BookInfoProvider) context).getBookInfo();
            if (bookInfo != null && bookInfo.getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)) {
                setBackgroundColor(Color.parseColor("#000000"));
            } else {
                setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }

        // LOAD_NO_CACHE makes pages come from the network rather than the cache, so reload()
        // fetches them again.
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }

    public void reload() {
        webView.reload();
    }

    /**
     * Whether LocalPoster is present, not Poster, decides whether a poster is shown. Target must
     * be present when LocalPoster is absent, because it is then read with contains.
     */
    public void setUp(final Bundle bundle, BookInfo bookInfo) {
        embedded = bundle.getBoolean("TDI_EMBEDDED", false);
        final String target = bundle.getString("Target");
        final String posterPath = bundle.getString("Poster");
        String localPoster = bundle.getString("LocalPoster");

        if (localPoster != null) {
            File f = new File(localPoster);
            if (f.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(localPoster);
                poster.setImageBitmap(bitmap);
                poster.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                // A Poster containing http anywhere counts as absolute, and anything else is
                // appended to the flipbook files URL. For example, img/p.jpg after a base ending
                // in files/ gives files/img/p.jpg on that host. A null Poster or a null BookInfo
                // becomes a single space, so the concatenation never sees null.
                String posterUrl = posterPath;
                if (posterUrl == null) {
                    posterUrl = " ";
                }
                if (!posterUrl.contains("http")) {
                    String base = " ";
                    if (bookInfo != null) {
                        base = bookInfo.getFlipbookFilesUrl();
                    }
                    posterUrl = base + posterUrl;
                }
                // The URL goes in through the constructor, so execute() takes no arguments.
                new LazyLoadImage(posterUrl).execute();
            }
        } else {
            poster.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            if (target.contains("3dissue") && target.contains("Flocking-master")) {
                this.webView.loadData("<html><body style='background-color:#fbfbfb; font-size:12px;'>The Flocking-master animation is <b>banned</b> on test because it makes debugging impossible</body></html>", "text/html", "UTF-8");
            } else {
                this.webView.loadUrl(target);
            }
        }

        poster.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(target);
                poster.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
        });

        if (webView != null) {
            webView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true keeps ACTION_MOVE from the WebView's own handling, so an
                    // embedded page cannot be dragged or scrolled, while down and up events still
                    // arrive for taps.
                    if (event.getAction() == MotionEvent.ACTION_MOVE && embedded) {
                        return true; // consume move events when embedded
                    }
                    return false; // pass through to regular behaviour
                }
            });
        }
    }

    public class LazyLoadImage extends AsyncTask<String, Void, Bitmap> {
        String url = "";

        public LazyLoadImage(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            return downloadImage(url);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A failed download gives null, which clears the poster.
            poster.setImageBitmap(result);
        }

        /**
         * An inSampleSize of 1 decodes at full size. A null stream or a read error gives null, and
         * so does a malformed URL, whose exception is an IOException caught here.
         */
        private Bitmap downloadImage(String imageUrl) {
            Bitmap bitmap = null;
            InputStream in = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            try {
                in = getHttpConnection(imageUrl);
                if (in != null) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Only an HTTP 200 response yields a stream and other statuses give null. A non-HTTP URL
         * fails the cast inside the try and also gives null.
         */
        private InputStream getHttpConnection(String urlString)
                throws IOException {

            InputStream stream = null;
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();

            try {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();

                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    stream = httpConnection.getInputStream();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return stream;
        }

    }
}
