/*
 * Hosts the bed remote UI and drives permission checks and bed connection through BedViewModel. On
 * first composition it evaluates permissions, then either requests the missing ones or connects to
 * the MAC held in the view model's state if not yet connected. The permission result callback
 * repeats the check and connects to that MAC, or starts a scan when none is set. onResume
 * re-evaluates permissions and refreshes data only while connected.
 */
package com.telvelin.sleepnumber

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    private val viewModel: BedViewModel by viewModels()

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity reaches STARTED, which registerForActivityResult requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            viewModel.evaluatePermissions()
            // Proceeds only when permissions are granted and Bluetooth is on; otherwise the UI is
            // left to show those states.
            if (viewModel.ui.value.connection !in listOf(ConnectionState.NeedPermission, ConnectionState.BluetoothOff)) {
                val mac = viewModel.ui.value.mac
                if (!mac.isNullOrBlank()) viewModel.connect(mac) else viewModel.startScan()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // False makes the status bar icons light, for a dark background.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        setContent {
            val state = viewModel.ui
            // Keyed on Unit, so it runs once when this content first composes, not on
            // recomposition.
            LaunchedEffect(Unit) {
                viewModel.evaluatePermissions()
                if (state.value.connection == ConnectionState.NeedPermission) {
                    permissionLauncher.launch(viewModel.neededPermissions())
                } else if (!state.value.mac.isNullOrBlank() && !state.value.connected) {
                    // The preceding isNullOrBlank check guarantees mac is non-null here.
                    viewModel.connect(state.value.mac!!)
                }
            }

            SleepNumberTheme {
                BedRemoteApp(
                    viewModel = viewModel,
                    onRequestPermissions = { permissionLauncher.launch(viewModel.neededPermissions()) },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.evaluatePermissions()
        if (viewModel.ui.value.connected) viewModel.refreshNow()
    }
}
