// Stand-in for the parts of the Android host that a device gives the app (see README.md,
// "Stand-ins"): the AndroidKeyStore provider, the installed package's signing certificate (the
// stand-in signing key in stubs/signing.p12) and the Android id. The start and the tests call
// install before the activity is created.
package com.fenberen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

public final class AndroidHost {
  private AndroidHost() {}

  /** Sets up the host's parts; a null or empty androidId leaves the device without one. */
  public static void install(Context context, String androidId) throws Exception {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    // This stub sets the package's signing certificate from the one in signing.p12, whereas a
    // device reports the certificate the installed APK was signed with.
    Signature[] signers = {new Signature(signingCertificate().getEncoded())};
    info.signatures = signers;
    info.signingInfo = new SigningInfo();
    shadowOf(info.signingInfo).setSignatures(signers);
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId == null || androidId.isEmpty() ? null : androidId);
  }

  public static X509Certificate signingCertificate() throws Exception { return (X509Certificate) FenbeRenService.keys("signing.p12").getCertificate("signing"); }

  public static PrivateKey signingKey() throws Exception { return (PrivateKey) FenbeRenService.keys("signing.p12").getKey("signing", "standin".toCharArray()); }
}
