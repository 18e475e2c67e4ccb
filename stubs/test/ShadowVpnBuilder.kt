// Stand-in for the device's TUN interface: Robolectric has no shadow of VpnService.Builder, and on the
// host establish() gives null and addDisallowedApplication finds no package service. Named in
// robolectric.properties, this one gives a real file descriptor (/dev/null opened for reading and
// writing) once VPN consent is given, and null before, as a device does.
package io.bravolix.connect

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor? =
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) null
        else ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
