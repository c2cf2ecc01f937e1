package hu.dortanix.androidpilot.radio

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * STAND-IN part: the USB connection to [RadioStandIn]. Robolectric's own shadow sends every bulk
 * transfer to one pipe whatever its direction; this one reads IN from the radio and hands OUT to
 * it. Registered for every test in robolectric.properties. A connection stays with the radio
 * that was plugged in when it was opened.
 */
@Implements(UsbDeviceConnection::class)
class RadioConnectionShadow : ShadowUsbDeviceConnection() {
    private val radio = RadioStandIn.plugged

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val radio = radio ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return radio.toTablet(buffer, offset, length, timeout)
        radio.fromTablet(buffer.copyOfRange(offset, offset + length))
        return length
    }
}
