package de.pelsavia.framework.utility.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.core.app.ApplicationWrapper;
import de.pelsavia.framework.core.app.GlobalState;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.billing.Service;
import de.pelsavia.framework.module.externalbrowser.ExternalBrowserActivity;
import de.pelsavia.framework.module.mainbrowser.UrlRouter;
import de.pelsavia.framework.module.mainbrowser.layout.MainWebViewClient;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.mdv.aaz.R;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

/**
 * Hilfsklasse zum Verarbeiten und Laden von URLs.
 */
public class UrlLoader extends BasicClass {

  @SuppressWarnings("FieldCanBeLocal")
  private final String[] ignoredUrls = {
      "tickaroo.com/embed"
  };

  /**
   * Behandelt die URLs neu und ladet diese in die WebApp, den Browser oder führt eine sonstige Aktion aus.
   *
   * @param url url
   * @param webView webview , null geht nicht
   * @return Boolean
   */
  public boolean handleUrl(final WebView webView, String url) {
    getLogger().debug("handleUrl: " + url);

    if (webView != null && url != null) {
      // Die file:// URLs manipulieren wir für den Standort der WebApp, damit diese auf dem richtigen Server liegen
      if (url.startsWith("file://")) {
        final URI fileProtocolUrl = URI.create(url);
        final String adjustedUrl = BaseClass.getInstance().buildBaseUrl(fileProtocolUrl.getPath());
        webView.loadUrl(adjustedUrl);
        return true;
      }

      // prüfen, ob App offline oder Netzwerkverbindung verfügbar ist
      if (!GlobalState.getInstance().isOnline() && !FcmsProperties.getInstance().getBool("offlineCache")) {
        SystemInterface.showToast(webView.getContext(), "Die App ist offline, bitte prüfen Sie die Netzwerkeinstellungen.",
            Toast.LENGTH_LONG);

        // einfache Offline Seite laden
        new MainWebViewClient().loadOfflinePage(webView);
        return true;
      }

      // prüfen, ob externe URL oder intern android Funktion
      Uri parsedUri = Uri.parse(url);
      if (url.startsWith("javascript:")) {
        webView.loadUrl(url);
        return true;
      } else if (url.endsWith(".pdf")) {
        return handlePdfUrl(webView.getContext(), url);

        // prüfen ob WebApp extern, ist, wenn ja im externen Browser öffnen
      } else if (new ExceptionalUrl().isExceptional(parsedUri.getScheme())) {
        final String newUrl = new ExceptionalUrl().convert(url);
        BaseActivity.loadUrlInExternalBrowser(webView.getContext(), newUrl);

        return true;

        // Lokale Domains
      } else if (new InAppDomains().isDomain(((ApplicationWrapper) webView.getContext().getApplicationContext()).getInAppDomains(), parsedUri.getHost())) {
        getLogger().error("Lade die Domain in WebView");
        webView.loadUrl(parsedUri.toString());
        return true;
        // App-Scheme
      } else if ("whatsapp".equalsIgnoreCase(parsedUri.getScheme())) {
        return handleWhatsAppScheme(((Activity) webView.getContext()), parsedUri);
      } else if ("extern".equalsIgnoreCase(parsedUri.getScheme())) {
        return handleExternScheme(webView.getContext(), parsedUri);
      } else if ("payment".equalsIgnoreCase(parsedUri.getScheme())) {
        return handlePaymentScheme(((Activity) webView.getContext()), parsedUri);
      } else if ("copytoclipboard".equalsIgnoreCase(parsedUri.getScheme())) {
        return handleClipBoardScheme(webView.getContext(), parsedUri, webView.getUrl());
      } else if ("mailto".equalsIgnoreCase(parsedUri.getScheme())) {
        return handleMailToScheme(webView.getContext(), parsedUri);
      } else if ("tel".equalsIgnoreCase(parsedUri.getScheme())) {
        return handleTelScheme(webView.getContext(), parsedUri);
        // Alle anderen URLs gehen an den URLRouter
      } else {
        if (Stream.of(ignoredUrls).anyMatch(url::contains)) {
          return false;
        }
        new UrlRouter().inspect(url, webView);
        return true;
      }
    } else {
      getLogger().panic("Fehler in handleUrl - webView -> " + webView + ", url -> " + url);
      return false;
    }
  }

  /**
   * Öffnet die PDF-Url im externen Browser
   * @param context context
   * @param url eingehende url
   * @return boolean
   */
  private boolean handlePdfUrl(Context context, String url) {
    getLogger().debug("handlePdfUrl ( " + url + " )");
    return BaseActivity.loadUrlInExternalBrowser(context, url);
  }

  /**
   * Fügt die extern - Url in einen Break-Out - WebView ein
   * @param context context
   * @param parsedUri geparstes Uri-Objekt
   * @return boolean
   */
  private boolean handleExternScheme(Context context, Uri parsedUri) {
    getLogger().debug("handleExternScheme: " + parsedUri.toString());

    boolean isSuccessful = false;
    if (parsedUri.isHierarchical()) {
      isSuccessful = new ExternalBrowserActivity().openInExternWebView(context, parsedUri.toString());
    }

    return isSuccessful;
  }

  /**
   * Behandelt den PaymentScheme
   * @param activity Aktivität
   * @param parsedUri url
   * @return boolean
   */
  private boolean handlePaymentScheme(Activity activity, Uri parsedUri) {
    getLogger().debug("handlePaymentScheme: " + parsedUri.toString());

    Service.initPurchase(parsedUri.getQueryParameter("playStoreId"), parsedUri.getQueryParameter("transactionId"), "inapp", activity);
    return true;
  }

  /**
   * Behandelt den WhatsApp-Scheme - öffnet den Share-Dialog im Ziel-Package com.whatsapp
   *
   * @param activity the activity
   * @param uri the uri
   * @return boolean
   */
  private boolean handleWhatsAppScheme(Activity activity, Uri uri) {
    final String fatalErrorText = activity.getResources().getString(R.string.whatsapp_fatal_error);
    final String notInstalledText = activity.getResources().getString(R.string.whatsapp_not_installed);

    String decodedUrl;
    String title;
    String link;

    try {
      decodedUrl = URLDecoder.decode(uri.toString(), "utf-8");
    } catch (UnsupportedEncodingException e) {
      getLogger().panic("Fehler handleWhatsAppScheme: Exception -> " + e + "; uri.toString() -> " + uri.toString());
      SystemInterface.showToast(activity, fatalErrorText, Toast.LENGTH_LONG);
      return true;
    }

    try {
      // Der Titel steht ab Zeichen 21 bis zum Beginn der Url
      title = (String) decodedUrl.subSequence(21, decodedUrl.indexOf(BaseClass.getInstance().getUrlScheme()));
      getLogger().debug("title: " + title);
    } catch (IndexOutOfBoundsException e) {
      getLogger().panic("Fehler handleWhatsAppScheme: Der Titel konnte nicht aus String ausgeschnitten werden: uri.toString() -> " + uri.toString());
      SystemInterface.showToast(activity, fatalErrorText, Toast.LENGTH_LONG);
      return true;
    }

    try {
      link = (String) decodedUrl.subSequence(decodedUrl.indexOf(BaseClass.getInstance().getUrlScheme()), decodedUrl.length());
      getLogger().debug("link: " + link);
    } catch (IndexOutOfBoundsException e) {
      getLogger().panic("Fehler handleWhatsAppScheme: Die Url konnte nicht aus String ausgeschnitten werden: uri.toString() -> " + uri.toString());
      SystemInterface.showToast(activity, fatalErrorText, Toast.LENGTH_LONG);
      return true;
    }

    try {
      Intent whatsappIntent = new Intent();
      whatsappIntent.setAction(Intent.ACTION_SEND);
      whatsappIntent.putExtra(Intent.EXTRA_TEXT, title + " -- " + link);
      whatsappIntent.setType("text/plain");
      whatsappIntent.setPackage("com.whatsapp");
      activity.startActivity(whatsappIntent);
    } catch (Exception e) {
      getLogger().debug("Die Teilen-Funktion steht nicht zur Verfügung, da WhatsApp nicht installiert ist.");
      SystemInterface.showToast(activity, notInstalledText, Toast.LENGTH_LONG);
    }
    return true;
  }

  /**
   * Behandelt den CopyToClipboard - Scheme, fügt die Url in die Zwischenablage ein
   *
   * @param context Context
   * @param parsedUri geparste Uri
   * @param webViewUrl url aus dem WebView
   * @return boolean
   */
  private boolean handleClipBoardScheme(Context context, Uri parsedUri, String webViewUrl) {
    if (context != null && parsedUri != null && webViewUrl != null) {
      try {
        String urlToCopy;

        // Ist eine Url direkt angegeben, füge diese in die Zwischenablage ein
        if (!TextUtils.isEmpty(parsedUri.getHost())) {
          urlToCopy = FcmsUri.removeLeadingSlash(parsedUri.toString().replace("copytoclipboard://", BaseClass.getInstance().getUrlScheme()));
          // Andernfalls füge die url ein, die aktuell im WebView angezeigt wird
        } else {
          final Uri webViewUri = Uri.parse(webViewUrl);
          urlToCopy = BaseClass.getInstance().getMainUrlWithScheme() + FcmsUri.removeLeadingSlash(webViewUri.getPath());
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Einfügen", urlToCopy);
        clipboard.setPrimaryClip(clip);
        SystemInterface.showToast(context, "Die URL wurde in Zwischenablage kopiert", Toast.LENGTH_SHORT);
      } catch (Exception e) {
        getLogger().panic(e + " parsedUri -> " + parsedUri + ", webViewUrl -> " + webViewUrl);
        SystemInterface.showToast(context, "Es ist ein Fehler beim Kopieren der Url aufgetreten", Toast.LENGTH_SHORT);
      }
      return true;
    } else {
      getLogger().panic("Kann die Url nicht in Clipboard kopieren: context -> " + context + ", parsedUri -> " + parsedUri);
      return true;
    }
  }

  /**
   * Behandelt den MailTo-Scheme
   *
   * @param context Context
   * @param parsedUri geparste Uri
   * @return boolean
   */
  private boolean handleMailToScheme(Context context, Uri parsedUri) {
    if (context != null && parsedUri != null) {
      try {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.setData(parsedUri);
        context.startActivity(mailIntent);
      } catch (ActivityNotFoundException e) {
        SystemInterface.showToast(context, "Kein Email-Programm installiert.", Toast.LENGTH_LONG);
        getLogger().error(e);
      }
      return true;
    } else {
      getLogger().panic("Kann die Url nicht in Mailing-Programm öffnen: context -> " + context + ", parsedUri -> " + parsedUri);
      return true;
    }
  }

  /**
   * Behandelt den Tel-Scheme
   *
   * @param context Context
   * @param parsedUri geparste Uri
   * @return boolean
   */
  private boolean handleTelScheme(Context context, Uri parsedUri) {
    if (context != null && parsedUri != null) {
      try {
        context.startActivity(new Intent(Intent.ACTION_DIAL, parsedUri));
      } catch (ActivityNotFoundException e) {
        SystemInterface.showToast(context, "Keine Telefon-App installiert.", Toast.LENGTH_LONG);
        getLogger().error(e);
      }
      return true;
    } else {
      getLogger().panic("Kann die Url nicht in Tel-Programm öffnen: context -> " + context + ", parsedUri -> " + parsedUri);
      return true;
    }
  }

}
