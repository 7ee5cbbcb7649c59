/*
 * Opens connections with the plain JDK call and adds no settings of its own, such as timeouts or
 * headers.
 */
package com.google.firebase.storage.network.connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens connections directly through URL.openConnection(). */
public class HttpURLConnectionFactoryImpl implements HttpURLConnectionFactory {

  @Override
  public HttpURLConnection createInstance(URL url) throws IOException {
    // Only http and https URLs yield an HttpURLConnection; other schemes fail this cast.
    return (HttpURLConnection) url.openConnection();
  }
}
