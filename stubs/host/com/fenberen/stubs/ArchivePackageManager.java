// Stand-in for the part of Android's package manager that Robolectric lacks (see README.md,
// "Stand-ins"): getPackageArchiveInfo with signature flags. Robolectric reads the package,
// versions and minSdk of the archive; the signer is read from the file's own JAR signature, and an
// archive whose entries are not all signed by it is refused, as Android refuses it.
package com.fenberen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchivePackageManager extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    int signatureFlags = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~signatureFlags);
    if (info == null || (flags & signatureFlags) == 0) return info;
    Certificate signer = signer(path);
    if (signer == null) return null;
    try {
      Signature[] signers = {new Signature(signer.getEncoded())};
      if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers;
      if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signers);
      }
      return info;
    } catch (Exception unreadable) {
      return null;
    }
  }

  /** The one certificate that signs every entry of the archive, or null. */
  static Certificate signer(String path) {
    Certificate signer = null;
    // Only the JAR (v1) signature is read here, so an archive signed only with APK Signature
    // Scheme v2 or later has no signer and gives null in this stub, while Android accepts it and
    // reports its signer.
    try (JarFile jar = new JarFile(path, true)) {
      byte[] buffer = new byte[8192];
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        // Reading an entry to its end checks its digest against the signature.
        try (InputStream input = jar.getInputStream(entry)) { while (input.read(buffer) != -1) { } }
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        Certificate[] chain = entry.getCertificates();
        if (chain == null || chain.length == 0 || (signer != null && !signer.equals(chain[0]))) return null;
        signer = chain[0];
      }
      return signer;
    } catch (Exception unsigned) {
      return null;
    }
  }
}
