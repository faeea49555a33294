/*
 * Loads images through Picasso into ImageViews or Targets and prefetches them into the cache,
 * using one shared Picasso instance built lazily on first use. That instance downloads through an
 * OkHttp client with a disk cache and 15-second timeouts. The client has an in-memory cookie store
 * that accepts all cookies and adds the app's User-Agent header to each request. If building the
 * instance throws, a default Picasso is returned for that call instead.
 */
package de.pelsavia.framework.utility.web;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.pelsavia.framework.utility.BasicClass;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ImageDownloader extends BasicClass {

    /**
     * Shared by all ImageDownloader objects; built with the context of the first call and reused
     * afterwards, whatever context later calls pass.
     */
    private static Picasso picassoInstance;

    public void load(Context context, String url, ImageView imgView, Callback callback) {
        // Invalid arguments are logged and the load is skipped.
        if(context == null || imgView == null || url == null || url.isEmpty()) {
            getLogger().error("Fehler beim Laden über "+this.getClass().getSimpleName());
            return;
        }

        // The callback overload reports success or failure; without a callback the plain overload
        // is used.
        if(callback == null) {
            build (context)
                    .load(url)
                    .into(imgView);
        }
        else {
            build (context)
                    .load(url)
                    .into(imgView, callback);
        }
    }

    /**
     * Delivers the loaded image to the Target instead of an ImageView.
     */
    public void load(Context context, String url, Target target) {
        build(context)
                .load(url)
                .into(target);
    }

    public void fetch(Context context, String url) {
        if(context == null || url == null || url.isEmpty()) {
            getLogger().error("Fehler beim Fetchen über "+this.getClass().getSimpleName());
            return;
        }

        // Downloads into the cache without displaying anything, so a later load of the same URL
        // can be served from it.
        build (context)
                .load(url)
                .fetch();
    }

    private Picasso build(Context context) {
        try {
            if (picassoInstance == null) {
                CookieManager cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

                // The cache holds 250 * 1000 * 1000 = 250,000,000 bytes in the app's cache
                // directory. The interceptor rebuilds each request with the User-Agent header from
                // UserAgent.
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .cache(new Cache(context.getCacheDir(), 250 * 1000 * 1000))
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .cookieJar(new JavaNetCookieJar(cookieManager))
                        .addInterceptor((Interceptor.Chain chain) -> {
                            Request originalRequest = chain.request();
                            Request.Builder builder = originalRequest.newBuilder().addHeader("User-Agent", UserAgent.getInstance().getUserAgent());
                            Request newRequest = builder.build();
                            return chain.proceed(newRequest);
                        })
                        .build();

                picassoInstance = new Picasso.Builder(context)
                        .downloader(new OkHttp3Downloader(httpClient))
                        .build();
            }

            return picassoInstance;
        }
        catch (Exception e) {
            getLogger().panic("Es mussst wegen einer Exception der Default-Picasso genommen werden: "+e);
        }

        // Reached only after an exception. The fallback is not stored, so the next call tries
        // again to build the shared instance.
        return buildDefault(context);
    }

    private Picasso buildDefault(Context context) {

        return new Picasso.Builder(context)
                .build();
    }

    public void cancelRequest(Context context, Target target) {
        // Cancels through the instance build returns, which is the shared one once it has been
        // built successfully.
        build(context).cancelRequest(target);
    }
}
