package com.google.firebase.storage.k0.c;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens HTTP connections for a URL. */
public interface a_2 {

  /**
   * Returns a connection for url; failures to open it surface as IOException.
   */
  HttpURLConnection a(URL url) throws IOException;
}
