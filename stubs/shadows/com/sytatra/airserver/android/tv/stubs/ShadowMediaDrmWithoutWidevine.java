// Stand-in for the device's DRM module, which the host (Robolectric) lacks: it behaves like a
// device without Widevine, whose MediaDrm constructor throws UnsupportedSchemeException.
// Registered for every run in robolectric.properties.
package com.sytatra.airserver.android.tv.stubs;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaDrm.class)
public class ShadowMediaDrmWithoutWidevine {

    @Implementation
    protected void native_setup(Object mediaDrm, byte[] uuid, String appPackageName) throws UnsupportedSchemeException {
        throw new UnsupportedSchemeException("Failed to instantiate drm object: no DRM scheme on this device");
    }
}
