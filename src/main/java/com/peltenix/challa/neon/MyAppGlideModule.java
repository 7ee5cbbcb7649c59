package com.peltenix.challa.neon;

import android.content.Context;

import c.c.a.e_2;
import c.c.a.k;
import c.c.a.r.a_2;

import com.google.firebase.storage.j;

import java.io.InputStream;

/**
 * Glide module whose only setting is the registration below, keyed on j.class and
 * InputStream.class.
 */
public class MyAppGlideModule extends a_2 {
  @Override
  public void a(Context context, e_2 builder, k registry) {
    registry.a(j.class, InputStream.class,
      new c.d.a.a.a.a_2.a_3());
  }
}
