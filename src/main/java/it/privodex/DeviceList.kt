package it.privodex

import android.bluetooth.BluetoothSocket

/** Holds the socket of the Bluetooth printer that was chosen; MainActivity prints on it. */
class DeviceList {
    companion object {
        /**
         * Shared by the whole process; null means no printer socket has been set.
         */
        var socket: BluetoothSocket? = null
    }
}
