package com.google.firebase.storage.k0.c;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens connections directly through URL.openConnection(). */
public class b_2 implements a_2 {

  @Override
  public HttpURLConnection a(URL url) throws IOException {
    // Only http and https URLs yield an HttpURLConnection; other schemes fail this cast.
    return (HttpURLConnection) url.openConnection();
  }
}
