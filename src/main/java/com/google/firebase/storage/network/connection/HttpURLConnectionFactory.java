package com.google.firebase.storage.network.connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens HTTP connections for a URL. */
public interface HttpURLConnectionFactory {

  /**
   * Returns a connection for url; failures to open it surface as IOException.
   */
  HttpURLConnection createInstance(URL url) throws IOException;
}
