/*
 * Host code for Robolectric, not the app's: Robolectric's SigningInfo shadow drops the signers that
 * the framework read from an APK. This one keeps them, so signingInfo reports the APK's real signer.
 */
package net.pelrerex.charge.stubs;

import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(SigningInfo.class)
public class ShadowApkSigningInfo extends ShadowSigningInfo {
    @Implementation
    protected void __constructor__(SigningDetails details) {
        setSignatures(details.getSignatures());
        setPastSigningCertificates(details.getPastSigningCertificates());
    }
}
