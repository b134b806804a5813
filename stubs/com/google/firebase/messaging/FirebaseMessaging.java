// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's FCM server,
// neither of which can be had here. It issues one random registration token per app process and
// answers every getToken() with it.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private final String token;

  private FirebaseMessaging() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public Task<String> getToken() {
    return Tasks.forResult(token);
  }
}
