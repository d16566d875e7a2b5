/*
 * Drives the main screen. A scan builds a HostFinder on the main thread, runs startScan on a
 * worker thread, and receives HostRecords through the HostListener callbacks, which switch to the
 * UI thread before touching views. foundHosts holds every reachable host of the current scan.
 * shownHosts mirrors hostList's rows one to one in sorted order, so an index in one is the index
 * in the other. Filtering reruns over foundHosts with a fresh HostFilters and refills the rows
 * through the same onHostFound path. Device edits go to DeviceStore and are copied into the shown
 * row, and settings changes recreate the activity.
 */
package com.quasarel.networkscanner

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.quasarel.networkscanner.billing.SkuArrayAdapter
import com.quasarel.networkscanner.databases.ScanDatabaseContentProvider
import com.quasarel.networkscanner.gui.ColorTheme
import com.quasarel.networkscanner.gui.TextProgressBar
import com.quasarel.networkscanner.gui.applyTheme
import com.quasarel.networkscanner.gui.createDialogBuilder
import com.quasarel.networkscanner.hosts.BeepPlayer
import com.quasarel.networkscanner.hosts.DeviceTypes
import com.quasarel.networkscanner.hosts.HostFilters
import com.quasarel.networkscanner.hosts.HostFinder
import com.quasarel.networkscanner.hosts.HostProperty
import com.quasarel.networkscanner.hosts.HostRecord
import com.quasarel.networkscanner.hosts.ScanState
import com.quasarel.networkscanner.hosts.applyDeviceTypeFilter
import com.quasarel.networkscanner.hosts.applyIpFilter
import com.quasarel.networkscanner.hosts.applyMacFilter
import com.quasarel.networkscanner.hosts.applyNameFilter
import com.quasarel.networkscanner.hosts.applyNewFilter
import com.quasarel.networkscanner.hosts.applyPeriodFilter
import com.quasarel.networkscanner.image.pickImage
import com.quasarel.networkscanner.image.saveThumbnail
import com.quasarel.networkscanner.preferences.DeviceStore
import com.quasarel.networkscanner.preferences.PreferenceHelper
import java.util.UUID

/**
 * The main screen: scan a range, stop, filter the found hosts, edit a device, settings, history
 * and store.
 */
class MainActivity : AppCompatActivity(), HostListener {
    private lateinit var preferenceHelper: PreferenceHelper
    private lateinit var colorTheme: ColorTheme
    private lateinit var hostList: LinearLayout
    private lateinit var progressBar: TextProgressBar
    /**
     * The player is lazy, so none is built until the first scan or filter creates a HostFinder.
     */
    private val beepPlayer by lazy { BeepPlayer() }
    /**
     * This is the scan currently running or last run. stop reads it, and each new scan replaces
     * it.
     */
    private var hostFinder: HostFinder? = null
    /**
     * This list holds every reachable host of the current scan and is the input to filter().
     * Writes are done under its own lock because worker threads also receive it.
     */
    private val foundHosts = ArrayList<HostProperty>()
    /**
     * This list is kept parallel to hostList's children: shownHosts[i] is the host of row i.
     * onHostFound's insert and updateRow's indexOf rely on that.
     */
    private val shownHosts = ArrayList<HostProperty>()
    /**
     * There is one toggle per switchable device type, built in onCreate in the order of
     * deviceTypes without its first entry.
     */
    private val deviceToggles = ArrayList<DeviceToggle>()
    /**
     * These are the filters of the last filter() pass. They are read only for the active-filter
     * count in the status text.
     */
    private var filters = HostFilters()
    /**
     * This is the image chosen in the open edit dialog. editDevice seeds it, onActivityResult
     * replaces it and refreshes pickedImageView, and the save button reads it.
     */
    private var pickedImagePath = ""
    private var pickedImageView: ImageView? = null
    // AUTO_DETECTED first: it keeps the type the scan detects.
    private val deviceTypes = listOf(DeviceTypes.AUTO_DETECTED) + DeviceTypes.values().filter {
        // DEVICE_LOADED_FROM_PREFERENCES is never offered in the spinner or the switches.
        it != DeviceTypes.AUTO_DETECTED && it != DeviceTypes.DEVICE_LOADED_FROM_PREFERENCES
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // preferenceHelper and colorTheme must be set first, because everything below, including
        // applyLocale, reads them.
        preferenceHelper = PreferenceHelper(this)
        colorTheme = preferenceHelper.colorTheme()
        if (!isTelevision(this)) {
            lockPortrait(this)
        }
        // This must run before setContentView so that the inflated layout takes its strings in the
        // chosen language.
        applyLocale(this, preferenceHelper)
        setContentView(R.layout.activity_main)
        hostList = findViewById(R.id.hostList)
        progressBar = findViewById(R.id.progressBar)
        val switches = findViewById<LinearLayout>(R.id.deviceTypeSwitches)
        // drop(1) skips AUTO_DETECTED, so that type gets no switch.
        for (deviceType in deviceTypes.drop(1)) {
            val switch = Switch(this)
            // The switch label is the enum name as written, not a localised string.
            switch.text = deviceType.name
            switches.addView(switch)
            deviceToggles.add(DeviceToggle(switch, deviceType))
        }
        applyTheme(findViewById(R.id.root), this, colorTheme)
        findViewById<Button>(R.id.scanButton).setOnClickListener { scan() }
        findViewById<Button>(R.id.stopButton).setOnClickListener { stop() }
        findViewById<Button>(R.id.filterButton).setOnClickListener { filter() }
        findViewById<Button>(R.id.historyButton).setOnClickListener { showHistory() }
        findViewById<Button>(R.id.storeButton).setOnClickListener { showStore() }
        findViewById<Button>(R.id.settingsButton).setOnClickListener { showSettings() }
    }

    private fun scan() {
        // Created here: its AsyncQueryHandler needs the main thread's Looper.
        val finder = HostFinder(this, this, beepPlayer, preferenceHelper)
        // The typed range goes to the finder unchecked here. Any error that startScan returns as
        // non-empty text is shown as a toast.
        finder.startAddress = findViewById<EditText>(R.id.startAddress).text.toString()
        finder.endAddress = findViewById<EditText>(R.id.endAddress).text.toString()
        hostFinder = finder
        findViewById<TextView>(R.id.status).text = ""
        // The lock is needed because the list is shared with worker threads; filter() hands it to
        // applyFilters on one.
        synchronized(foundHosts) { foundHosts.clear() }
        clearRows()
        // startScan runs on its own thread so the UI stays responsive. Results arrive through
        // onHostFound and onHostUpdated.
        Thread {
            val error = finder.startScan()
            if (error.isNotEmpty()) {
                // Toasts need the main thread.
                runOnUiThread { showToast(this, error, Toast.LENGTH_LONG) }
            }
        }.start()
    }

    private fun stop() {
        // There is nothing to stop before the first scan.
        val finder = hostFinder ?: return
        finder.stopped = true
        // Off the main thread: the scan may hold the executor's lock while it waits.
        Thread { finder.shutdownExecutor(0L) }.start()
    }

    private fun filter() {
        // A fresh HostFilters per pass, since the apply functions only add to it.
        val filters = HostFilters()
        applyNameFilter(filters, findViewById(R.id.filterName))
        applyMacFilter(filters, findViewById(R.id.filterMac))
        applyIpFilter(filters, findViewById(R.id.filterIp))
        applyNewFilter(filters, findViewById(R.id.filterNew))
        applyPeriodFilter(filters, findViewById(R.id.filterPeriod))
        for (toggle in deviceToggles) {
            applyDeviceTypeFilter(filters, toggle.switch, toggle.deviceType)
        }
        // The filters are stored so that onHostUpdated can report activeFilterCount for this pass.
        this.filters = filters
        // The rows are cleared here and refilled by onHostFound from FILTERING records, which skip
        // the progress bar and the foundHosts add.
        clearRows()
        // A new finder is used rather than hostFinder, so filtering also works when no scan has
        // run and hostFinder is null.
        val finder = HostFinder(this, this, beepPlayer, preferenceHelper)
        Thread { finder.applyFilters(foundHosts, filters) }.start()
    }

    override fun onHostFound(hostRecord: HostRecord) = runOnUiThread {
        // Records without a host, such as the finishing ones, change nothing here.
        val host = hostRecord.host ?: return@runOnUiThread
        // Scan records move the progress bar and add to foundHosts. FILTERING records skip both,
        // since filter() feeds them from foundHosts already.
        if (hostRecord.state != ScanState.FILTERING) {
            progressBar.max = hostRecord.total
            progressBar.progress = hostRecord.count
            // For example, count 37 of total 254 shows "37/254".
            progressBar.text = "${hostRecord.count}/${hostRecord.total}"
            // Unreachable hosts still advance the progress bar but get no row.
            if (!host.reachable) {
                return@runOnUiThread
            }
            synchronized(foundHosts) { foundHosts.add(host) }
        }
        // Rows stay sorted by IP through HostProperty's compareTo.
        var index = shownHosts.indexOfFirst { it > host }
        // If no shown host is greater, the new host is appended. With shown [.2, .9], an arriving
        // .5 gets index 1, while .12 finds none and gets index 2.
        if (index < 0) {
            index = shownHosts.size
        }
        shownHosts.add(index, host)
        // Inserting at the same index in both lists keeps shownHosts aligned with hostList's
        // children.
        hostList.addView(createRow(host), index)
    }

    override fun onHostUpdated(hostRecord: HostRecord) = runOnUiThread {
        // FILTERING_FINISHED shows the count of total together with the number of active filters.
        // Every other state shows only the found count.
        findViewById<TextView>(R.id.status).text = if (hostRecord.state == ScanState.FILTERING_FINISHED) {
            getString(R.string.hosts_filtered, hostRecord.count, hostRecord.total, filters.activeFilterCount)
        } else {
            getString(R.string.hosts_found, hostRecord.count)
        }
    }

    private fun clearRows() {
        // Both are cleared together so the row-to-list alignment holds.
        shownHosts.clear()
        hostList.removeAllViews()
    }

    private fun createRow(host: HostProperty): View {
        val row = layoutInflater.inflate(R.layout.layout_host, hostList, false) as ViewGroup
        // A user-defined type name takes precedence over the detected type.
        val deviceType = if (host.userDefinedDeviceTypeName.isNotEmpty()) {
            formatUserLabel(host.userDefinedDeviceTypeName)
        } else {
            getDeviceTypeText(this, host)
        }
        // Empty fields are dropped so no blank lines appear. A host without a name or manufacturer
        // shows only its address, MAC, type, latency and first-seen line.
        row.findViewById<TextView>(R.id.hostText).text = listOf(host.name, host.address, host.mac,
            host.manufacturer, deviceType, getLatencyText(this, host.pingTime.toInt()),
            getString(R.string.first_seen, formatTimestamp(host.firstSeenTimeStamp))
        ).filter { it.isNotEmpty() }.joinToString("\n")
        row.findViewById<ImageView>(R.id.hostIcon).setImageDrawable(loadDeviceIcon(this, host.userDefinedDeviceTypeImagePath))
        // The click captures this host object, so editDevice and updateRow act on the same
        // instance that shownHosts holds.
        row.setOnClickListener { editDevice(host) }
        applyTheme(row, this, colorTheme)
        return row
    }

    private fun editDevice(host: HostProperty) {
        val view = layoutInflater.inflate(R.layout.dialog_device, null) as ViewGroup
        val name = view.findViewById<EditText>(R.id.deviceName)
        name.setText(host.name)
        val type = view.findViewById<Spinner>(R.id.deviceType)
        // The spinner lists deviceTypes with AUTO_DETECTED first. No selection is set, so it opens
        // on AUTO_DETECTED.
        type.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, deviceTypes)
        val beep = view.findViewById<CheckBox>(R.id.beepWhenFound)
        beep.isChecked = host.playBeepWhenFound
        val hide = view.findViewById<CheckBox>(R.id.hideFromSearch)
        hide.isChecked = host.hideFromFutureSearch
        val customName = view.findViewById<EditText>(R.id.customTypeName)
        customName.setText(host.userDefinedDeviceTypeName)
        // The path is seeded from the host so that saving without picking keeps the current image.
        pickedImagePath = host.userDefinedDeviceTypeImagePath
        pickedImageView = view.findViewById(R.id.customTypeImage)
        pickedImageView?.setImageDrawable(loadDeviceIcon(this, pickedImagePath))
        // The picked image returns through onActivityResult, which updates pickedImagePath and
        // pickedImageView.
        view.findViewById<Button>(R.id.pickImage).setOnClickListener { pickImage(this) }
        applyTheme(view, this, colorTheme)
        createDialogBuilder(this, colorTheme).setTitle(host.address).setView(view)
            .setPositiveButton(R.string.save) { _, _ ->
                val device = HostProperty()
                device.mac = host.mac
                device.name = name.text.toString()
                device.deviceType = type.selectedItem as DeviceTypes
                device.playBeepWhenFound = beep.isChecked
                device.hideFromFutureSearch = hide.isChecked
                // Every save with a custom name or image gets a new UUID. With neither, the custom
                // fields are left unset on the saved object.
                if (customName.text.isNotEmpty() || pickedImagePath.isNotEmpty()) {
                    val deviceInfo = DeviceInfo(customName.text.toString(), pickedImagePath, UUID.randomUUID().toString())
                    device.userDefinedDeviceTypeName = deviceInfo.name
                    device.userDefinedDeviceTypeImagePath = deviceInfo.imagePath
                    device.userDefinedDeviceTypeUuid = deviceInfo.uuid
                }
                // DeviceStore keys entries by MAC, so this replaces any earlier settings for the
                // same device.
                DeviceStore.saveDevice(this, device)
                updateRow(host, device)
            }.show()
    }

    /** Shows the saved device settings in the host's row as the next scan will apply them. */
    private fun updateRow(host: HostProperty, device: HostProperty) {
        // An empty name keeps the name the scan found.
        if (device.name.isNotEmpty()) {
            host.name = device.name
        }
        // When isAutoDetected is true, the host keeps its current type.
        if (!device.isAutoDetected) {
            host.deviceType = device.deviceType
        }
        // The custom fields are copied unconditionally, so the row shows exactly what the save
        // produced.
        host.userDefinedDeviceTypeName = device.userDefinedDeviceTypeName
        host.userDefinedDeviceTypeImagePath = device.userDefinedDeviceTypeImagePath
        host.userDefinedDeviceTypeUuid = device.userDefinedDeviceTypeUuid
        host.playBeepWhenFound = device.playBeepWhenFound
        host.hideFromFutureSearch = device.hideFromFutureSearch
        // indexOf gives -1 when the host is no longer shown, for example after a new scan or
        // filter cleared the rows. In that case only the host object changes.
        val index = shownHosts.indexOf(host)
        if (index >= 0) {
            hostList.removeViewAt(index)
            hostList.addView(createRow(host), index)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 10 is the one pickImage uses. A cancelled pick keeps the previous path.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            // On failure saveThumbnail returns "", which replaces any earlier pick.
            pickedImagePath = saveThumbnail(this, data?.data)
            pickedImageView?.setImageDrawable(loadDeviceIcon(this, pickedImagePath))
        }
    }

    private fun showSettings() {
        val view = layoutInflater.inflate(R.layout.dialog_settings, null) as ViewGroup
        val language = view.findViewById<EditText>(R.id.language)
        // The field shows "def" when no language is chosen, and saving it empty stores "def"
        // again.
        language.setText(getLanguagePreference(preferenceHelper))
        val showHidden = view.findViewById<Switch>(R.id.showHiddenDevices)
        showHidden.isChecked = preferenceHelper.showHiddenDevices()
        val theme = view.findViewById<Spinner>(R.id.colorTheme)
        theme.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ColorTheme.values())
        // Selecting by ordinal works because the adapter lists ColorTheme.values() in declaration
        // order.
        theme.setSelection(colorTheme.ordinal)
        applyTheme(view, this, colorTheme)
        createDialogBuilder(this, colorTheme).setTitle(R.string.settings).setView(view)
            .setPositiveButton(R.string.save) { _, _ ->
                preferenceHelper.save(language.text.toString().ifEmpty { "def" }, showHidden.isChecked,
                    theme.selectedItem as ColorTheme)
                // The main screen starts again with the new settings.
                recreate()
            }.show()
    }

    private fun showHistory() {
        val scans = ArrayList<String>()
        // The projection's order fixes getString(0) as the timestamp and getString(1) as the SSID.
        contentResolver.query(ScanDatabaseContentProvider.contentUri, arrayOf("KEY_TIMESTAMP", "KEY_NETWORK_SSID"),
            null, null, null)?.use {
            while (it.moveToNext()) {
                scans.add(formatTimestamp(it.getString(0)) + "  " + it.getString(1))
            }
        }
        // The items have no click listener, so the list only displays past scans. Clearing deletes
        // every row because no selection is given.
        createDialogBuilder(this, colorTheme).setTitle(R.string.history).setItems(scans.toTypedArray(), null)
            .setNeutralButton(R.string.clear_history) { _, _ ->
                contentResolver.delete(ScanDatabaseContentProvider.contentUri, null, null)
            }.show()
    }

    private fun showStore() {
        // The store items have no click listener, so this dialog only lists what the adapter
        // shows.
        createDialogBuilder(this, colorTheme).setTitle(R.string.store)
            .setAdapter(SkuArrayAdapter(this, R.layout.layout_sku, BillingClient.queryProducts()), null).show()
    }
}
