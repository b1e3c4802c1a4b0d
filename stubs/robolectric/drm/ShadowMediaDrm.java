/*
 * Stand-in for the device's DRM service under Robolectric, whose own MediaDrm gives no device
 * properties: the host has no DRM plug-in, so every scheme is unsupported, as on a device
 * without one. Registered in robolectric.properties.
 */
package robolectric.drm;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {

    @Implementation
    protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
        throw new UnsupportedSchemeException("no DRM plug-in for " + uuid);
    }
}
