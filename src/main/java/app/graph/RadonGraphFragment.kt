/*
 * Shows radon readings from the latest recorded data set as a line chart with three views: a
 * rolling recent window, a bucketed minimum/maximum history, and an interval around a point picked
 * in the history. UI handlers set reload flags and call refreshData. refreshData brings smart mode
 * and units into line with AppGlobals, then starts a background DataLoader if none is running. The
 * loader reads points from the database, turns them into chart entries through averageRate, and
 * posts the chart and button changes to the UI thread. Selecting a chart value maps its x back to
 * an index in dataPoints and shows that point's time, date, rate and location.
 */
package app.graph

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.export.ActiveSession
import app.export.DetectorSettings
import app.data.DataPoint
import app.data.DataSetStruct
import app.dose.GraphRecorder
import app.globals.AppGlobals
import app.chart.axis.YAxis
import app.chart.data.Entry
import app.chart.data.ChartData
import app.chart.data.LineDataSet
import app.chart.listener.OnChartValueSelectedListener
import app.chart.TimeAxisFormatter
import nu.obtalix.RadonSniffer.MainActivity
import nu.obtalix.RadonSniffer.R
import nu.obtalix.RadonSniffer.charting.charts.LineChart
import nu.obtalix.RadonSniffer.room.AppDatabase
import org.threeten.bp.Duration
import org.threeten.bp.LocalTime
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone

/**
 * Registers itself as the chart's value-selection listener in onCreateView and as a CompoundButton
 * listener that flips smart mode.
 */
class RadonGraphFragment : Fragment(), CompoundButton.OnCheckedChangeListener, OnChartValueSelectedListener {
    private lateinit var chart: LineChart

    lateinit var responseTimeButton: Button
    lateinit var responseSlider: SeekBar
    lateinit var smartModeLabel: TextView
    lateinit var radioGroup1: RadioGroup
    lateinit var radioButton1: RadioButton
    lateinit var radioButton2: RadioButton

    lateinit var backButton: Button
    lateinit var refreshButton: Button
    lateinit var historyButton: Button
    lateinit var mapButton: Button
    lateinit var latText: TextView
    lateinit var longText: TextView
    lateinit var timeLabel: TextView
    lateinit var rateLabel: TextView
    lateinit var textDate: TextView

    lateinit var loadingBar: ProgressBar
    lateinit var unitsLabel: TextView
    /**
     * Coordinates of the selected point. A latitude of 0.0 means no usable location and keeps the
     * map button disabled.
     */
    var latitude : Double = 0.0
    var longitude : Double = 0.0
    private val LOG_TAG = "ExternalView4Fragment"
    private val config = DetectorSettings.INSTANCE
    /**
     * Number of samples averaged per plotted value. Each sample spans 15 * intervalScale seconds,
     * so 4 samples at scale 1 means 60 seconds. The slider's progress is responseTime - 1.
     */
    @JvmField
    var responseTime = 1
    /**
     * Entry lists kept between loads so that a load can reuse them when its reload flag is clear.
     * recentPoints backs the recent view, minimumPoints and maximumPoints back the history view,
     * and countPoints backs the interval view.
     */
    var recentPoints: MutableList<Entry> = ArrayList()
    var minimumPoints: MutableList<Entry> = ArrayList()
    var maximumPoints: MutableList<Entry> = ArrayList()
    var countPoints: MutableList<Entry> = ArrayList()
    /**
     * Each flag makes the next DataLoader rebuild one view's entry list. dataNeedsLoad makes the
     * history and interval views query every point of the data set again.
     */
    var recentNeedsReload = true
    var historyNeedsReload = true
    var intervalNeedsReload = true
    var dataNeedsLoad = true
    /**
     * One of "recent", "history" or "historyinterval". The loader and the click handlers branch on
     * these exact strings.
     */
    var mode = "recent"
    /**
     * recentCount caps the recent window and intervalCount sets the width of the interval view,
     * both counted in samples.
     */
    var recentCount = 1200
    var intervalCount = 1200
    /**
     * History points per bucket, set to dataPoints.size / minHistoryPoints on each history load.
     */
    var bucketSize: Int = 0
    /**
     * One entry per history bucket, holding [indexMax, indexMin] into dataPoints. The order
     * matches the chart's data set order, in which the max set is added first, so a highlight's
     * dataSetIndex picks the matching index.
     */
    var historyIndexes : MutableList<MutableList<Int>> = ArrayList()
    var selectedIndex: Int = 0
    /**
     * The history view needs more than this many points and splits them into about this many
     * buckets. In recent mode the history button needs more than twice this many.
     */
    var minHistoryPoints = 50
    /**
     * Set after a full recent rebuild. The next load that finds newer points then counts every
     * missing point instead of appending only one.
     */
    var recentDirty = false
    var dataPoints: List<DataPoint> = emptyList()
    /**
     * 0 means no loader is running and 1 means one is. refreshData only starts a thread at 0, and
     * the loader resets it to 0 when it finishes.
     */
    var loadState = 0
    /**
     * Stays true until a data set has been found, so loads keep trying to read the latest data set
     * until one exists.
     */
    var firstLoad = true
    val PERMISSION_REQUEST_CODE = 1
    @JvmField
    var smartMode: Boolean = true
    var units: String = "Bq/m3"
    val globals = AppGlobals.INSTANCE
    lateinit var latestSet: DataSetStruct
    /**
     * Sampling multiplier taken from the detector settings. It is replaced by the data set's
     * pointFrequency on the first successful load and scales every time conversion in this class.
     */
    var intervalScale: Int = config.graphPointDuration
    var title = "Graph"
    /**
     * Start date of the loaded data set. onNothingSelected shows it when no point is selected.
     */
    var dateText = ""

    /**
     * Binds the views and gives each button a ButtonClickListener action code. It also sets up the
     * chart axes, restores the response time from preferences and picks the unit radio button from
     * globals.units. slider and responseTimeButton must be bound before setResponseTime runs,
     * because it writes to both.
     */
    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater?.inflate(R.layout.external_detector_view4, container, false)
        chart = view!!.findViewById(R.id.chart)
        responseSlider = view.findViewById(R.id.ResponseSlider)
        responseTimeButton = view.findViewById(R.id.ResponseTimeButton)
        smartModeLabel = view.findViewById(R.id.SmartModeLabel)
        radioGroup1 = view.findViewById(R.id.RadioGroup1)
        radioButton1 = view.findViewById(R.id.radioButtonBq1)
        radioButton2 = view.findViewById(R.id.radioButtonpCi1)
        backButton = view.findViewById(R.id.backButton)
        refreshButton = view.findViewById(R.id.RefreshButton)
        historyButton = view.findViewById(R.id.HistoryButton)
        unitsLabel = view.findViewById(R.id.GraphUnitsLabel)

        mapButton = view.findViewById(R.id.MapButton)
        latText = view.findViewById(R.id.textLat)
        longText = view.findViewById(R.id.textLong)
        timeLabel = view.findViewById(R.id.timeVal)
        rateLabel = view.findViewById(R.id.rateVal)
        loadingBar = view.findViewById(R.id.loadingBar)
        textDate = view.findViewById(R.id.textDate)

        responseTimeButton.setOnClickListener(ButtonClickListener(0, this))
        responseSlider.setOnSeekBarChangeListener(seekListener)
        radioButton1.setOnClickListener(ButtonClickListener(1, this))
        radioButton2.setOnClickListener(ButtonClickListener(2, this))
        backButton.setOnClickListener(ButtonClickListener(3, this))
        refreshButton.setOnClickListener(ButtonClickListener(4, this))
        historyButton.setOnClickListener(ButtonClickListener(5, this))
        mapButton.setOnClickListener(ButtonClickListener(6, this))

        // Chart selections arrive in onValueSelected and onNothingSelected.
        chart.setOnChartValueSelectedListener(this)

        chart.axisLeft.isEnabled = false
        chart.xAxis.position = 1
        chart.description.isEnabled = false
        chart.xAxis.labelCount = 3
        chart.xAxis.isAvoidFirstLastClipping = true
        chart.xAxis.valueFormatter = TimeAxisFormatter()
        chart.setMaxVisibleValueCount(100)

        // Both y axes start at 0. averageRate never returns a negative value, so no data is cut
        // off.
        chart.axisRight.setAxisMinimum(0f)

        chart.axisLeft.setAxisMinimum(0f)

        val activity: Activity = getActivity()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity.baseContext)
        // Defaults to 1 sample when nothing has been saved. Going through setResponseTime also
        // writes the value back to preferences.
        setResponseTime(prefs.getInt("Response_Time", 1))
        responseSlider.progress = responseTime - 1
        responseTimeButton.text = "Response Time: " + responseTime * 15 * intervalScale + " Seconds"
        val state = if (smartMode) "On" else "Off"
        smartModeLabel.text = "Smart Mode: $state"

        Log.i(LOG_TAG, "CHECKED2: " + globals.units)

        // globals.units 0 stands for Bq/m3 and any other value for pCi/L. The units field itself
        // is only brought into line later, in refreshData.
        if (globals.units == 0){
            radioGroup1.check(R.id.radioButtonBq1)
            radioButton1.isChecked = true
        }
        else{
            radioGroup1.check(R.id.radioButtonpCi1)
            radioButton2.isChecked = true
        }

        // Shows the units field, which is still its default here until refreshData copies the
        // global unit into it.
        unitsLabel.text = units

        // Check and request permission if needed
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Requests the permission only when it is not granted and no rationale has to be
            // shown. The request code matches PERMISSION_REQUEST_CODE, which
            // onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_CODE)
        }

        // Sends an implicit broadcast with action "REQUEST_DATA". Nothing here waits for an
        // answer; charts are built only when refreshData runs.
        val intent = Intent()
        intent.action = "REQUEST_DATA"
        activity.sendBroadcast(intent)


        return view
    }

    /**
     * Returns a trailing average of up to responseTime samples that ends just before index i. With
     * i 10 and responseTime 4, it averages indices 9, 8, 7 and 6. Any i below responseTime reuses
     * the first full window, indices 0 to responseTime - 1. It reads dataPoints, so it must run
     * after the loader has filled it.
     */
    fun averageRate(i: Int) : Float {
        var value = i
        if (value < responseTime){
            if (responseTime >= dataPoints.size){
                value =  dataPoints.size - 1
                // The data is shorter than one window, so the window ends at the last point. The
                // flag makes the recent list rebuild on a later load, once more points may exist.
                recentNeedsReload = true
            }
            else
                value = responseTime
        }
        var sum = 0.0
        var count = 0.0
        // count is incremented after the bounds check, so only the summed slots count. Example:
        // value 2 and responseTime 4 sum indices 1 and 0, then break with count 2, giving sum / 2.
        for (x in 0 until responseTime){
            val index = value - x - 1
            if (index < 0)
                break
            count += 1
            val point = dataPoints[index]
            // Smart mode picks which of the point's two stored values feeds the average. Changing
            // the mode therefore means rebuilding every entry list.
            if (smartMode)
                sum += point.smartValue
            else
                sum += point.dumbValue
        }
        // Negative and empty averages are clamped to 0. For pCi/L the Bq/m3 figure is divided by
        // 37, since 1 pCi/L equals 37 Bq/m3. Example: 74 becomes 2.0. Both branches divide by
        // intervalScale.
        sum = if (count == 0.0 || sum/count < 0) 0.0 else sum/count
        if (units == "pCi/L")
            return (sum/37).toFloat() / intervalScale
        else
            return sum.toFloat() / intervalScale
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty()) {
                val locationPermission = grantResults[0]
            }
        }
    }

    /**
     * Only onStopTrackingTouch acts, so dragging the slider triggers one reload when it is
     * released, not one per step.
     */
    val seekListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int,
                                       fromUser: Boolean
        ) {
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Progress is 0-based and the response time is 1-based, so progress 0 means 1 sample.
            setResponseTime(seekBar.progress + 1)
            chart.fitScreen()
            recentNeedsReload = true
            historyNeedsReload = true
            intervalNeedsReload = true
            // fitScreen and highlightValue(0f, -1) come before every reload in this class, so a
            // rebuilt chart starts from the same view and highlight state.
            chart.highlightValue(0f, -1)
            refreshData()
        }
    }

    /**
     * A response time of 0 reads as Auto. The dialog can produce 0 from an entry shorter than one
     * sample, for example 10 seconds divided by 15. Otherwise the text shows seconds, for example
     * 4 samples at scale 2 gives 120.
     */
    fun getResponseTimeText():String{
        if (responseTime == 0)
            return "Response Time: Auto"
        else
            return "Response Time: " + responseTime * 15 * intervalScale + " Seconds"
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Brings smart mode and units into line with AppGlobals, then starts a loader if none is
     * running. Each handler that changes a setting calls this, so all reloads start here.
     */
    fun refreshData() {
        //If model is changed, refresh graph
        if (globals.smartMode != smartMode)
            // setSmartMode calls refreshData again. That call finds the modes equal, so the
            // recursion stops after one level.
            setSmartMode(globals.smartMode)
        // The local units string is compared with the global code (0 for Bq/m3, 1 for pCi/L). A
        // mismatch means the unit was changed elsewhere, so every view is marked for rebuild.
        if ((units == "Bq/m3" && globals.units != 0) || (units == "pCi/L" && globals.units != 1))
        {
            Log.i(LOG_TAG, "CHECKED1: " + globals.units)
            if (globals.units == 0) {
                units = "Bq/m3"
                radioButton1.isChecked = true
                radioButton2.isChecked = false
                radioGroup1.check(R.id.radioButtonBq1)
            } else {
                units = "pCi/L"
                radioButton1.isChecked = false
                radioButton2.isChecked = true
                radioGroup1.check(R.id.radioButtonpCi1)
            }
            chart.fitScreen()
            recentNeedsReload = true
            historyNeedsReload = true
            intervalNeedsReload = true
            chart.highlightValue(0f, -1)
            // After the fields are updated, this inner call starts the loader. When the outer call
            // reaches the loadState check it finds 1, so no second thread starts.
            refreshData()
        }
        // loadState is set on the UI thread before the thread starts. This keeps a second tap from
        // starting another loader until this one resets the flag.
        if (loadState == 0) {
            loadState = 1
            Thread(DataLoader()).start()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(LOG_TAG, "Test: resumed")
        // Only marks the recent list for rebuild. The next refreshData does the load.
        recentNeedsReload = true
    }

    /**
     * Moves the slider, updates the label and stores the value under "Response_Time", the key
     * onCreateView reads. It does not reload; the slider handler calls refreshData after it.
     */
    fun setResponseTime(time: Int) {
        responseTime = time
        responseSlider.progress = time - 1
        responseTimeButton.text = getResponseTimeText()
        val activity: Activity = getActivity()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity.baseContext)
        val editor = prefs.edit()
        editor.putInt("Response_Time", responseTime)
        editor.apply()
    }

    /**
     * Changes only the local mode, without writing globals, because refreshData calls it to follow
     * globals.smartMode.
     */
    fun setSmartMode(value: Boolean) {
        smartMode = value
        val state = if (smartMode) "On" else "Off"
        smartModeLabel.text = "Smart Mode: $state"
        chart.fitScreen()
        recentNeedsReload = true
        historyNeedsReload = true
        intervalNeedsReload = true
        chart.highlightValue(0f, -1)
        refreshData()
    }

    /**
     * Writes the new mode to both the local field and globals. refreshData's comparison then finds
     * them equal and does not switch the mode back.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val state : String
        if (isChecked) {
            smartMode = true
            globals.smartMode = true
            state = "On"
        } else {
            smartMode = false
            globals.smartMode = false
            state = "Off"

        }

        chart.fitScreen()
        recentNeedsReload = true
        historyNeedsReload = true
        intervalNeedsReload = true
        chart.highlightValue(0f, -1)
        refreshData()
        smartModeLabel.text = "Smart Mode: $state"
    }

    /**
     * Clears the readout and shows the data set's start date instead. In history mode the history
     * button is disabled, because the interval view needs a selected point.
     */
    override fun onNothingSelected() {
        if (mode == "history") {
            historyButton.isEnabled = false
        }
        timeLabel.text = ""
        textDate.text = dateText
        latitude = 0.0
        longitude = 0.0
        rateLabel.text = ""
        latText.text = "Lat: "
        longText.text = "Long: "

        mapButton.setBackgroundColor(Color.LTGRAY)
        mapButton.isEnabled = false
        mapButton.text = "Select a Point to view on map"
    }

    /**
     * Turns the selected entry's x into an index in dataPoints, then shows that point's time,
     * date, rate and coordinates.
     */
    override fun onValueSelected(e: Entry?, h: app.chart.highlight.Highlight?) {
        var time = e?.x!!.toInt()
        if (mode == "history") {
            historyButton.isEnabled = true
            // History entries are spaced bucketSize * intervalScale apart from the first offset,
            // so this gives the bucket number. With first offset 0, bucketSize 10, scale 1 and x
            // 30, it gives bucket 3. historyIndexes then returns that bucket's max index for data
            // set 0 or its min index for data set 1.
            time = (time - dataPoints[0].timeOffset)/(bucketSize * intervalScale)
            selectedIndex = historyIndexes[time][chart.highlighted[0].dataSetIndex]
        }
        else {
            // First guess that assumes no gaps, one sample per 15 * intervalScale. For example, x
            // 450 at scale 2 gives index 15.
            selectedIndex = (time/(intervalScale * 15))
        }
        // Keeps the guess inside dataPoints when x lies past the last sample.
        if (selectedIndex >= dataPoints.size)
            selectedIndex = dataPoints.size - 1
        // The estimated index can be off when samples are missing, so it steps toward the point
        // whose time matches the highlighted x. Without such a time (the chart not yet redrawn
        // after a reload), it stops at the first point at or after it, or at the ends of dataPoints.
        if (mode == "historyinterval" || mode == "recent"){
            val highlightTime = chart.highlighted[0].x.toInt()
            while (dataPoints[selectedIndex].timeOffset > highlightTime && selectedIndex > 0)
                selectedIndex--
            while (dataPoints[selectedIndex].timeOffset < highlightTime && selectedIndex < dataPoints.size - 1)
                selectedIndex++
        }
        val point = dataPoints[selectedIndex]
        // Session-relative seconds become absolute epoch seconds, which are multiplied by 1000 for
        // Date and the zone lookup.
        time = point.timeOffset + ActiveSession.startTime
        // The date uses the device's default zone and locale, the same zone whose offset is added
        // for the time of day.
        val dateFormat = SimpleDateFormat("MMMM d, yyyy")
        val tz: TimeZone = TimeZone.getDefault()
        // localSeconds shifts the session time by the zone's offset at that time, DST included, so LocalTime
        // wraps it into a local time of day. Example: 3600 seconds at UTC+1 shows 02:00.
        var localSeconds = time.toLong() + tz.getOffset(time * 1000L)/1000
        var currentDate = dateFormat.format(Date(time * 1000L))

        var timeOfDay = LocalTime.MIN.plus(Duration.ofSeconds(localSeconds)).toString()

        timeLabel.text = timeOfDay
        textDate.text = currentDate

        latitude = point.latitude
        longitude = point.longitude

        // The entry's y is already averaged and converted to the current units, so it is printed
        // as it is, with two decimals.
        rateLabel.text = String.format("%.2f", e!!.y) + " " + units
        latText.text = "Lat: " + String.format("%.6f", latitude)
        longText.text = "Long: " + String.format("%.6f", longitude)

        // Only latitude is checked. A point with latitude 0.0 is treated as having no location
        // fix.
        if (latitude == 0.0) {
            mapButton.setBackgroundColor(Color.LTGRAY)
            mapButton.isEnabled = false
            mapButton.text = "Select a Point to view on map"
        } else {
            mapButton.setBackgroundColor(Color.GREEN)
            mapButton.isEnabled = true
            mapButton.text = "Open Map"
        }
    }

    /**
     * Runs on a plain background thread. It posts the preparation UI, loads the latest data set
     * once, queries points, rebuilds the entry list for the current mode, and posts the chart
     * update. All view changes go through runOnUiThread.
     */
    inner class DataLoader : Runnable {

        override fun run() {
            val axisDependency = YAxis.AxisDependency.RIGHT
            globals.loading = true
            var needsData = false
            // The loading bar replaces the chart only while a history or interval list is being
            // rebuilt. Recent updates keep the chart visible.
            if (historyNeedsReload && mode == "history")
                needsData = true
            else if (intervalNeedsReload && mode == "historyinterval")
                needsData = true
            //Run on UI thread
            MainActivity.instance.runOnUiThread(object : Runnable {
                override fun run() {
                    if (needsData) {
                        loadingBar.visibility = View.VISIBLE
                        chart.visibility = View.INVISIBLE
                    }
                    if (latitude == 0.0) {
                        mapButton.setBackgroundColor(Color.LTGRAY)
                        mapButton.isEnabled = false
                        mapButton.text = "Select a Point to view on map"
                    } else {
                        mapButton.setBackgroundColor(Color.GREEN)
                        mapButton.isEnabled = true
                        mapButton.text = "Open Map"
                    }
                    if (mode == "recent") {
                        backButton.visibility = View.INVISIBLE
                        refreshButton.visibility = View.INVISIBLE
                        historyButton.text = "View History"
                        historyButton.visibility = View.VISIBLE
                        // Requires more than minHistoryPoints * 2 points, for example more than
                        // 100 at the default of 50.
                        historyButton.isEnabled = dataPoints.size > minHistoryPoints*2
                    }
                    if (mode == "history") {
                        backButton.visibility = View.VISIBLE
                        refreshButton.visibility = View.VISIBLE
                        historyButton.text = "View Interval"
                        historyButton.visibility = View.VISIBLE
                        // In history mode the button opens the interval view, which needs a
                        // highlighted point.
                        historyButton.isEnabled = (chart.highlighted != null && chart.highlighted.isNotEmpty())
                    }
                    if (mode == "historyinterval") {
                        backButton.visibility = View.VISIBLE
                        refreshButton.visibility = View.INVISIBLE
                        historyButton.visibility = View.INVISIBLE
                    }
                }
            })

            // If no data set exists yet, firstLoad stays true and later loads try again. The UI
            // post below still runs so the response label and date are refreshed.
            if (firstLoad && globals.graphCreated) {
                val dataSetDao =
                    (GraphRecorder.database as AppDatabase).dataSetStructDao()
                val dataSets = dataSetDao.latestDataSet
                if (dataSets.isNotEmpty()) {
                    latestSet = dataSets[0]
                    Log.i(LOG_TAG, "Test: LOADED DSID: " + latestSet.id)
                    firstLoad = false
                    // pointFrequency scales every time conversion. A sample spans intervalScale *
                    // 15 seconds, so 20 samples give intervalScale * 15 * 20 seconds, which the
                    // title labels as minutes.
                    intervalScale = latestSet.pointFrequency
                    // Uses the data set's pointFrequency, so the response time text posted below
                    // also uses the scale just loaded.
                    title = "Latest " + intervalScale * 15 * 20 + " Minutes"
                    val dateFormat = SimpleDateFormat("MMMM d, yyyy")
                    // initialTime is in epoch seconds, so it is multiplied by 1000 for Date.
                    dateText = dateFormat.format(Date(latestSet.initialTime * 1000L))
                }
                MainActivity.instance.runOnUiThread(object : Runnable{
                    override fun run() {
                        responseTimeButton.text = getResponseTimeText()
                        textDate.text = dateText
                    }
                })

            }

            // If no data set was ever loaded, reading latestSet throws inside this try. The catch
            // then sends the load down the empty-data path.
            try {
                val database = GraphRecorder.database
                if (mode == "recent") {
                    val dao = (database as AppDatabase).pointDao()
                    // Recent mode re-queries the newest recentCount points on every load. The
                    // other modes keep the full list until dataNeedsLoad asks for it again.
                    dataPoints = dao.getLastPoints(latestSet.id, recentCount)
                } else {
                    if (dataNeedsLoad) {
                        val dao = (database as AppDatabase).pointDao()
                        dataPoints = dao.getPointsForDataSet(latestSet.id)
                        Log.i(LOG_TAG, "Test: Retrieved " + dataPoints.size + " data points")
                        dataNeedsLoad = false
                    }
                }
            } catch (ex: Exception) {
                dataPoints = emptyList()
                Log.i(LOG_TAG, "Test: Failed to load graph data from database")
            }
            // With no points, every flag is set again so the next successful load rebuilds all
            // views. The loader goes idle and the chart keeps whatever it showed before.
            if (dataPoints.isEmpty()) {
                recentNeedsReload = true
                historyNeedsReload = true
                intervalNeedsReload = true
                dataNeedsLoad = true
                loadState = 0
                globals.loading = false
                MainActivity.instance.runOnUiThread(object : Runnable {
                    override fun run() {
                        loadingBar.visibility = View.INVISIBLE
                        chart.visibility = View.VISIBLE
                    }
                })
                return
            }

            // Empty data sets for when no mode branch below builds one, which leaves a chart with
            // no entries.
            var dataSet = LineDataSet(null, null)
            var dataSetMax = LineDataSet(null, null)
            if (mode == "recent") {
                if (recentNeedsReload) {
                    recentNeedsReload = false
                    // Full rebuild of the recent window. When there are more than recentCount
                    // points, only the last recentCount are plotted. For example, 1500 points with
                    // recentCount 1200 start at index 300.
                    recentPoints.clear()
                    if (recentPoints.size != 0)
                        Log.i(LOG_TAG, "Test: ERROR")

                    try {
                        if (dataPoints.size <= recentCount) {
                            for (i in 0 until dataPoints.size) {
                                val point = dataPoints[i]
                                val entry = Entry(
                                    point.timeOffset.toFloat(),
                                    averageRate(i)
                                )
                                recentPoints.add(entry)
                            }
                        } else {
                            for (i in 0 until recentCount) {
                                val index = dataPoints.size - recentCount + i
                                val point = dataPoints[index]
                                val entry = Entry(
                                    point.timeOffset.toFloat(),
                                    averageRate(index)
                                )
                                recentPoints.add(entry)
                            }
                        }

                    } catch (ex: Exception) {
                        Log.i(
                            LOG_TAG,
                            "Test: Loading recent data failed - " + ex.localizedMessage
                        )
                    }

                    recentDirty = true
                }
                // If recentPoints is empty, last() throws after lastPointTime has been read.
                // lastEntryTime then becomes 0, so any later point makes the branch below append
                // the newest point.
                var lastPointTime = 0
                var lastEntryTime: Int
                try {
                    lastPointTime = dataPoints.last().timeOffset
                    lastEntryTime = recentPoints.last().x.toInt()
                } catch (ex: Exception) {
                    lastEntryTime = 0
                }
                // Incremental update for points that arrived after the last chart entry. After a
                // full rebuild it counts back from the end until it finds the last plotted time,
                // then appends that many entries, each with its own average.
                if (dataPoints.isNotEmpty() && lastPointTime > lastEntryTime) {
                    if (recentDirty && recentPoints.isNotEmpty()) {
                        recentDirty = false
                        // Count the points that arrived after the last chart entry
                        var point = dataPoints.last()
                        var missing = 0
                        while (point.timeOffset != recentPoints.last().x.toInt()) {
                            missing++
                            point = dataPoints[dataPoints.size - 1 - missing]
                        }
                        // Appends from index size - missing up to size - 1. For example, 100
                        // points with missing 2 append indices 98 and 99. The oldest entries are
                        // dropped first so the window never exceeds recentCount.
                        for (i in 0 until missing) {
                            while (recentPoints.size >= recentCount) {
                                recentPoints.removeAt(0)
                            }
                            val index = dataPoints.size - (missing - i)
                            val entry = Entry(
                                dataPoints[index].timeOffset.toFloat(),
                                averageRate(index)
                            )
                            recentPoints.add(entry)
                        }
                    } else {
                        // Without the dirty flag, one load appends only the newest point, after
                        // the window is trimmed to make room.
                        while (recentPoints.size >= recentCount) {
                            recentPoints.removeAt(0)
                        }
                        val index = dataPoints.size - 1
                        val entry = Entry(
                            dataPoints[index].timeOffset.toFloat(),
                            averageRate(dataPoints.size - 1)
                        )
                        recentPoints.add(entry)
                    }
                }
                dataSet = LineDataSet(recentPoints, "Recent")
            }

            if (mode == "history") {
                // With too few points to bucket, both history lists are emptied and the chart ends
                // up with no entries.
                if (dataPoints.size > minHistoryPoints) {
                    // Integer division. 1234 points give 24 per bucket and 51 buckets. The last 10
                    // points fall into no bucket.
                    bucketSize = dataPoints.size/minHistoryPoints
                    if (historyNeedsReload) {
                        historyNeedsReload = false

                        val values : MutableList<List<Float>> = mutableListOf()
                        historyIndexes.clear()

                        for (i in 0 until (dataPoints.size/bucketSize)){
                            // The starting values are replaced by the first rate in each bucket,
                            // since averageRate returns at least 0.
                            var minimum = Float.MAX_VALUE
                            var maximum = -1f
                            var indexMin = 0
                            var indexMax = 0
                            val list : MutableList<Float> = ArrayList()
                            val iList : MutableList<Int> = ArrayList()
                            for (j in 0 until bucketSize){
                                val index = j + (i * bucketSize)
                                val rate = averageRate(index)
                                if (rate > maximum) {
                                    indexMax = index
                                    maximum = rate
                                }
                                if (rate < minimum) {
                                    indexMin = index
                                    minimum = rate
                                }
                            }
                            list.add(minimum)
                            list.add(maximum)
                            // Stored as [max, min] because the max data set is added to the chart
                            // first, so its dataSetIndex is 0.
                            iList.add(indexMax)
                            iList.add(indexMin)
                            values.add(list)
                            historyIndexes.add(iList)
                        }
                        minimumPoints.clear()
                        for (i in values.indices){
                            // Each bucket's x is its first point's offset plus i * bucketSize *
                            // intervalScale. onValueSelected inverts the same spacing to find the
                            // bucket again.
                            val time = dataPoints[0].timeOffset + (i * bucketSize * (intervalScale))
                            val entry = Entry(time.toFloat(), values[i][0])
                            minimumPoints.add(entry)
                        }
                        maximumPoints.clear()
                        for (i in values.indices){
                            val time = dataPoints[0].timeOffset + (i * bucketSize * (intervalScale))
                            val entry = Entry(time.toFloat(), values[i][1])
                            maximumPoints.add(entry)
                        }
                    }

                    dataSet = LineDataSet(minimumPoints,"Minimum Values")
                }
                else
                {
                    minimumPoints.clear()
                    maximumPoints.clear()
                    dataSet = LineDataSet(minimumPoints,"Minimum Values")
                }
                // The max line is styled red with a fade fill here. The min line gets its blue
                // styling on the UI thread below.
                dataSetMax = LineDataSet(maximumPoints,"Max Values")
                dataSetMax.isDrawCircles = false
                dataSetMax.isDrawValues = false
                dataSetMax.setLineWidth(1f)
                dataSetMax.setColor(Color.RED)
                dataSetMax.setHighlightLineWidth(1f)
                dataSetMax.highlightColor = Color.BLACK
                dataSetMax.fillAlpha = 1
                dataSetMax.fillDrawable = MainActivity.instance.getDrawable(R.drawable.fade_red)
                dataSetMax.isDrawFilled = true
                dataSetMax.axisDependency = axisDependency
            }
            if (mode == "historyinterval") {
                // selectedIndex comes from the last history selection, so it is the index of that
                // bucket's highest or lowest average.
                if (intervalNeedsReload) {
                    intervalNeedsReload = false
                    countPoints.clear()
                    // The interval is centered on the selected point and clamped at the start. If
                    // it runs past the end, the last intervalCount points ending at size - 1 are
                    // used instead. If the data is shorter than the interval, every point is used.
                    var start = selectedIndex - intervalCount/2
                    if (start < 0)
                        start = 0
                    // Example: 3000 points, intervalCount 1200 and selectedIndex 2800 give start
                    // 2200. Since 2200 + 1200 is more than 3000, the view uses offset 1800, points
                    // 1800 to 2999.
                    if (intervalCount > dataPoints.size) {
                        for (i in 0 until dataPoints.size) {
                            val point = dataPoints[i]
                            val entry = Entry(point.timeOffset.toFloat(), averageRate(i))
                            countPoints.add(entry)
                        }
                    } else if (intervalCount + start > dataPoints.size) {

                        val offset = dataPoints.size - intervalCount
                        for (i in 0 until intervalCount) {
                            val point = dataPoints[offset + i]
                            val entry = Entry(point.timeOffset.toFloat(), averageRate(offset + i))
                            countPoints.add(entry)
                        }
                    } else {
                        for (i in 0 until intervalCount) {
                            val point = dataPoints[start + i]
                            val entry = Entry(point.timeOffset.toFloat(), averageRate(start + i))
                            countPoints.add(entry)
                        }
                    }
                }
                dataSet = LineDataSet(countPoints, "Count Rate")
            }

            // Shared styling for the primary line in every mode. The history branch on the UI
            // thread overrides its color and fill.
            dataSet.isDrawCircles = false
            dataSet.isDrawValues = false
            dataSet.setLineWidth(1f)
            dataSet.setColor(Color.BLACK)
            dataSet.setHighlightLineWidth(1f)
            dataSet.highlightColor = Color.BLACK
            dataSet.fillAlpha = 1
            dataSet.isDrawFilled = true
            dataSet.axisDependency = axisDependency
            dataSet.fillDrawable = MainActivity.instance.getDrawable(R.drawable.fade_red)

            // Created here and filled on the UI thread, so data sets are added in the order the
            // highlight logic expects.
            val data = ChartData()

            MainActivity.instance.runOnUiThread(object : Runnable {
                override fun run() {
                    if (mode == "recent")
                        chart.xAxis.setGranularity(15f)
                    if (mode == "history")
                        // In history mode the x granularity matches the bucket spacing,
                        // bucketSize.
                        chart.xAxis.setGranularity(bucketSize.toFloat())
                    if (mode == "historyinterval")
                        chart.xAxis.setGranularity(15f)

                    chart.legend.isEnabled = false

                    if (mode == "history") {
                        dataSet.fillDrawable = MainActivity.instance.getDrawable(R.drawable.fade_blue)
                        dataSet.setColor(Color.BLUE)
                        // Added before the min set, so highlight index 0 is the max line and index
                        // 1 is the min line, matching historyIndexes.
                        data.addDataSet(dataSetMax)
                        chart.legend.isEnabled = true
                    }
                    data.addDataSet(dataSet)

                    var loadSuccessful = false
                    // A chart with no entries is cleared instead of being given empty data.
                    if (data.entryCount > 0) {
                        try {
                            chart.setData(data)
                            chart.axisLeft.setAxisMinimum(0f)
                            chart.axisRight.setAxisMinimum(0f)
                            chart.description.isEnabled = false
                            chart.invalidate()
                            loadSuccessful = true
                        } catch (e: Exception) {
                            Log.i(LOG_TAG, "Test: Failed to load graph - " + e.localizedMessage)
                        }
                    } else Log.i(
                        LOG_TAG,
                        "Test: Refreshed Graph - " + mode + " No data to load"
                    )

                    if (!loadSuccessful) {
                        chart.clear()
                        chart.invalidate()
                    }

                    // The loading flag is cleared here only after the chart has been drawn, or on
                    // the empty-data path.
                    globals.loading = false
                    loadingBar.visibility = View.INVISIBLE
                    chart.visibility = View.VISIBLE
                }
            })

            // Marks the loader idle once the chart update is posted, which may be before that
            // update has run.
            loadState = 0
        }
    }

    /**
     * action picks the behavior: 0 response dialog, 1/2 units, 3 back, 4 refresh, 5
     * history/interval, 6 map.
     */
    private class ButtonClickListener(private val action: Int,private val owner: RadonGraphFragment) :
        View.OnClickListener {

        override fun onClick(view: View) {
            when (action) {
                // Converts the entered seconds into whole samples by integer division. For
                // example, 100 seconds at scale 1 saves 6 samples, which is 90 seconds. Input that
                // is not a number is ignored. The range in the message is only text.
                0 ->{
                    val builder = AlertDialog.Builder(MainActivity.instance)
                    val dialogView = LayoutInflater.from(MainActivity.instance).inflate(R.layout.response_dialogue, null)
                    builder.setView(dialogView)

                    val editText = dialogView.findViewById<View>(R.id.editTextName) as EditText

                    builder.setTitle("Response Time")
                    builder.setMessage("Enter Response Time between " + owner.intervalScale * 15 + "-" + owner.intervalScale * 15 * 120 + " seconds")
                    builder.setPositiveButton("Save",
                        DialogInterface.OnClickListener { dialog, which ->
                            editText.text.toString().toIntOrNull()?.let { owner.setResponseTime(it / (owner.intervalScale * 15)) }

                        })

                    builder.setNegativeButton("Cancel",
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog.cancel()
                        })
                    val dialog = builder.create()
                    dialog.show()
                }
                1 -> selectUnits(owner, 1)
                2 -> selectUnits(owner, 2)
                // Back moves one level up, from interval to history and from history to recent. At
                // the recent level it only refreshes and leaves the toolbar unchanged.
                3 -> {
                    owner.chart.fitScreen()
                    owner.chart.highlightValue(0f, -1)
                    if (owner.mode == "history") {
                        owner.mode = "recent"
                        owner.recentNeedsReload = true
                        owner.backButton.visibility = View.INVISIBLE
                        owner.historyButton.isEnabled = true
                        owner.refreshButton.visibility = View.INVISIBLE
                        owner.historyButton.text = "View History"
                        owner.title = "Latest " + (owner.intervalScale * 15 * 20).toString() + " Minutes"
                    } else if (owner.mode == "historyinterval") {
                        owner.mode = "history"
                        owner.refreshButton.visibility = View.VISIBLE
                        owner.historyButton.visibility = View.VISIBLE
                        owner.title = "History"
                    } else {
                        owner.refreshData()
                        return
                    }

                    val toolbar = MainActivity.instance.findViewById<Toolbar>(R.id.toolbar)
                    toolbar.title = owner.title
                    owner.refreshData()
                }
                // Forces a full re-query and a history rebuild. In recent mode this changes
                // nothing, since recent always re-queries.
                4 -> {
                    owner.chart.fitScreen()
                    owner.chart.highlightValue(0f, -1)
                    owner.historyNeedsReload = true
                    owner.dataNeedsLoad = true
                    owner.refreshData()
                }

                // Forward moves from recent to history, which needs the full data set, then to the
                // interval around selectedIndex. The interval view has no next level, so it only
                // refreshes.
                5 -> {
                    owner.chart.fitScreen()
                    owner.chart.highlightValue(0f, -1)
                    // The history button starts disabled, and onValueSelected enables it once a
                    // history point is picked.
                    if (owner.mode == "recent") {
                        owner.mode = "history"
                        owner.backButton.visibility = View.VISIBLE
                        owner.historyButton.text = "View Interval"
                        owner.historyButton.isEnabled = false
                        owner.refreshButton.visibility = View.VISIBLE
                        owner.historyNeedsReload = true
                        owner.dataNeedsLoad = true
                        owner.title = "History"
                    } else if (owner.mode == "history") {
                        owner.mode = "historyinterval"
                        owner.historyButton.visibility = View.INVISIBLE
                        owner.refreshButton.visibility = View.INVISIBLE
                        owner.intervalNeedsReload = true
                        owner.dataNeedsLoad = true
                        owner.title = "Selected Interval"
                    } else {
                        owner.refreshData()
                        return
                    }

                    val toolbar = MainActivity.instance.findViewById<Toolbar>(R.id.toolbar)
                    toolbar.title = owner.title
                    owner.refreshData()
                }
                6 -> {
                    // Builds a maps search view intent for the selected coordinates and sends it
                    // only to the Google Maps package.
                    val gmmIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + owner.latitude + "," + owner.longitude)
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    mapIntent.setPackage("com.google.android.apps.maps")
                    owner.startActivity(mapIntent)
                }
                else -> throw NullPointerException()
            }
        }
    }

    companion object {
        /**
         * unitCode is 1 for Bq/m3 and 2 for pCi/L, matching units 0 and 1. Charts are rebuilt even
         * when the unit is unchanged.
         */
        private fun selectUnits(radonGraphFragment: RadonGraphFragment, unitCode: Int) {
            if (unitCode == 1){
                // A change applies only when the radio button is enabled and the unit actually
                // differs. The field and globals change together, so refreshData's mismatch check
                // finds them equal.
                if (radonGraphFragment.radioButton1.isEnabled) {
                    if (radonGraphFragment.units != "Bq/m3") {
                        radonGraphFragment.units = "Bq/m3"
                        radonGraphFragment.globals.setUnits(0, true)
                        Log.i("@Morgan1 Frag4", "EG.units " + radonGraphFragment.globals.units)
                        radonGraphFragment.unitsLabel.text = radonGraphFragment.units
                    }
                }
            }
            else if (unitCode == 2){
                if (radonGraphFragment.radioButton2.isEnabled) {
                    if (radonGraphFragment.units != "pCi/L") {
                        radonGraphFragment.units = "pCi/L"
                        radonGraphFragment.globals.setUnits(1, true)
                        Log.i("@Morgan1 Frag4", "EG.units " + radonGraphFragment.globals.units)
                        radonGraphFragment.unitsLabel.text = radonGraphFragment.units
                    }
                }
            }
            // Runs for either unit code, so tapping the unit that is already selected still resets
            // and reloads every view.
            radonGraphFragment.chart.fitScreen()
            radonGraphFragment.recentNeedsReload = true
            radonGraphFragment.historyNeedsReload = true
            radonGraphFragment.intervalNeedsReload = true
            radonGraphFragment.chart.highlightValue(0f, -1)
            radonGraphFragment.refreshData()
        }

    }
}
