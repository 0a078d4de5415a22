/*
 * Hands out HttpURLConnection objects for URLs and, when the class is initialised, installs
 * process-wide HTTPS defaults. These are a socket factory whose trust manager performs no
 * certificate checks, and a hostname verifier that accepts only names ending in a fixed list of
 * domain suffixes. Because they are set as HttpsURLConnection defaults, they apply to HTTPS
 * connections created afterwards anywhere in the process, not just those from get. The static
 * block runs on the class's first use, before get can be called.
 */
package com.taldatix.panelsync.rest;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SelfSignedHttpUrlConnectionProvider implements HttpUrlConnectionProvider {

  static final SSLSocketFactory sslSocketFactory;
  static final HostnameVerifier allHostsAllowVerifier = SelfSignedHttpUrlConnectionProvider::isAllowedHost;

  static {
    try {
      final SSLContext sslContext = SSLContext.getInstance("SSL");
      // Null key managers means no client certificate is presented. Both check methods return
      // without throwing, so any certificate chain passes.
      sslContext.init(null, new TrustManager[]{
            new X509TrustManager() {
              @Override
              public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
              }

              @Override
              public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
              }

              @Override
              public X509Certificate[] getAcceptedIssuers() {
                return null;
              }
            }
          }, new SecureRandom());

      sslSocketFactory = sslContext.getSocketFactory();
      HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
    } catch (KeyManagementException | NoSuchAlgorithmException e) {
      // Rethrowing from the static block makes class initialisation fail with
      // ExceptionInInitializerError.
      throw new IllegalStateException(e);
    }

    HttpsURLConnection.setDefaultHostnameVerifier(allHostsAllowVerifier);
  }

  private static boolean isAllowedHost(String hostname, SSLSession session) {
    // A case-sensitive suffix match that includes the leading dot. For example, api.x.com matches
    // ".x.com", but the bare domain x.com and the name API.X.COM do not.
    if (hostname.endsWith(".vendor.example")
        || hostname.endsWith(".melmeren.com.au")
        || hostname.endsWith(".bluedot.io")
        || hostname.endsWith(".google.com")
        || hostname.endsWith(".gstatic.com")
        || hostname.endsWith(".googleapis.com")
        || hostname.endsWith(".crashlytics.com")
        || hostname.endsWith(".ssl-images-amazon.com")
        || hostname.endsWith(".customer.example")
        || hostname.endsWith(".wikimedia.org")
        || hostname.endsWith(".sample-videos.com")
        || hostname.endsWith(".imgur.com")
      ) {
      return true;
    }

    // Rejected names are only logged at debug level; returning false makes the HTTPS connection
    // fail.
    Log.d("PanelSync", "Failed to verify host: " + hostname);
    return false;
  }

  @Override
  public HttpURLConnection get(String url) {
    try {
      // openConnection does not connect yet. The cast holds for http and https URLs, while other
      // schemes throw ClassCastException.
      return (HttpURLConnection) new URL(url).openConnection();
    } catch (IOException e) {
      // A malformed URL (MalformedURLException is an IOException) or a failure to open surfaces as
      // an unchecked IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }
  }
}
