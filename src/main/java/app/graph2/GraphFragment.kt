/*
 * Shows one stored data set of radon readings on a line chart in three views, "recent", "history"
 * and "historyinterval", and builds CSV and PDF exports from it. reloadChart starts a ChartLoader
 * thread. On first use the loader reads the data set and its points from the database into
 * recentSet, turns the points into trailing-mean rates through averageRate, and posts the finished
 * chart data to the UI thread. Entry lists are cached between loads. recentFlag, historyFlag and
 * intervalFlag must be set true before reloadChart whenever smart mode, units or response time
 * change, or the old rates stay on screen. Button taps go through ButtonClickListener action
 * codes, and picking a chart value fills the time, rate and location labels.
 */
package app.graph2

import android.Manifest
import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.export.DetectorSettings
import app.export.FileIO
import app.export.FileIOScoped.Companion.writePDF_SDCard as savePdf
import app.data.DataPoint
import app.data.DataSetStruct
import app.dose.GraphRecorder
import app.globals.AppGlobals
import app.chart.data.Entry
import app.chart.data.ChartData
import app.chart.data.LineDataSet
import app.chart.TimeAxisFormatter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import kotlin.jvm.internal.Ref
import kotlin.math.min

import nu.obtalix.RadonSniffer.MainActivity
import nu.obtalix.RadonSniffer.MyApp
import nu.obtalix.RadonSniffer.R
import nu.obtalix.RadonSniffer.charting.charts.LineChart
import nu.obtalix.RadonSniffer.room.AppDatabase

import org.threeten.bp.Duration
import org.threeten.bp.LocalTime

import unnamed.CheckedFlagListener

// Create a new fragment for graphs
class GraphFragment : Fragment(), CompoundButton.OnCheckedChangeListener, app.chart.listener.OnChartValueSelectedListener {

    /**
     * Views bound in onCreateView. They are lateinit, so anything that touches them, including
     * ChartLoader's posted UI blocks, must run after onCreateView.
     */
    lateinit var chart: LineChart
    lateinit var timeLabel : TextView
    lateinit var rateLabel : TextView
    lateinit var latText : TextView
    lateinit var longText : TextView
    lateinit var mapButton : Button
    lateinit var responseSlider : SeekBar
    lateinit var backButton : Button
    lateinit var historyButton : Button
    lateinit var responseTimeButton : Button
    lateinit var unitsLabel : TextView
    lateinit var loadingBar : ProgressBar
    lateinit var smartModeLabel : TextView
    lateinit var radioGroup1 : RadioGroup
    lateinit var radioButton1 : RadioButton
    lateinit var radioButton2 : RadioButton
    lateinit var switchMode : Switch
    lateinit var textDate : TextView
    lateinit var exportButton : Button

    /**
     * Position of the selected row. A latitude of 0.0 is taken as no position, and the map button
     * is greyed and disabled for it here and in ChartLoader.
     */
    var longitude = 0.0
    var latitude = 0.0
    /**
     * Number of points in averageRate's window. The texts built from it count one point as 15 *
     * secondsPerPoint seconds, so with secondsPerPoint 2 a value of 4 reads as 120 seconds, and 0
     * reads as Auto.
     */
    var responseTime = 1
    /**
     * Resolves the picked entry to a row of recentSet and fills the labels from it. In history, x
     * is bucket * pointsPerBucket * 15, so dividing gives the bucket back. bucketHighLow then
     * gives the row behind that bucket's max (data set 0) or min (data set 1). In the other modes
     * x is a time offset, and dividing by one point's 15 * secondsPerPoint seconds gives a first
     * guess at the row: x 300 with secondsPerPoint 2 guesses row 10.
     */
    override fun onValueSelected(e: Entry?, h: app.chart.highlight.Highlight?) {
        var index = e!!.x.toInt()
        if (mode == "history")
        {
            // A point is now picked in history, so the button that opens the interval around it
            // becomes usable.
            historyButton.isEnabled = true
            index /= (pointsPerBucket * 15)
            index = bucketHighLow[index][chart.highlighted[0].dataSetIndex]
        }
        else
        {
            index /= (secondsPerPoint * 15)
        }
        selectedIndex = index
        // When rows are missing the guess can pass the end, so it is held to the last row.
        if (selectedIndex >= recentSet.size)
        {
            selectedIndex = recentSet.size - 1
        }

        //Check if right at index
        if (mode == "historyinterval" || mode == "recent"){

        var rowOffset = recentSet[selectedIndex].timeOffset
        var highlightTime = chart.highlighted[0].x.toInt()

        while (rowOffset != highlightTime)
        {

            if (rowOffset > highlightTime){
                selectedIndex--
            }
            else{
                selectedIndex++
            }

            rowOffset = recentSet[selectedIndex].timeOffset
        }
        }
        val queriedRow = recentSet[selectedIndex]

        // timeOffset counts seconds from the data set start. Adding globals.timeOffset, which
        // ChartLoader sets to initialTime, gives epoch seconds.
        val queriedTimestamp = queriedRow.timeOffset + globals.timeOffset
        // formatter constructor with format pattern
        val dateFormat = java.text.SimpleDateFormat("MMM d, yyyy")
        // The zone offset at that moment, daylight saving included, is added so that the time of
        // day built from LocalTime.MIN shows local wall-clock time, not UTC. The sum wraps modulo one day.
        val localTimestamp = queriedTimestamp.toLong() + TimeZone.getDefault().getOffset(1000 * queriedTimestamp.toLong())/1000
        Log.i("timeformatter", "label: " + (localTimestamp).toString())
        val timeOfDay = LocalTime.MIN.plus(Duration.ofSeconds(localTimestamp)).toString()
        timeLabel.text = timeOfDay

        textDate.text = dateFormat.format(java.util.Date(1000 * (queriedTimestamp).toLong()))
        latitude = queriedRow.latitude
        longitude = queriedRow.longitude
        // e.y is the plotted y value, which is already averaged and converted by averageRate, so
        // it is shown as is with the current units.
        rateLabel.text = String.format("%.2f", e.y) + " " + units

        latText.text = "Lat: " + String.format("%.6f", latitude)
        longText.text = "Long: " + String.format("%.6f", longitude)
        if (latitude == 0.0)
        {
            mapButton.setBackgroundColor(Color.LTGRAY)
            mapButton.isEnabled = false
            mapButton.text = "Select a Point to view on map"
        }
        else
        {
            mapButton.setBackgroundColor(Color.GREEN)
            mapButton.isEnabled = true
            mapButton.text = "Open Map"
        }
    }

    /**
     * Clears the selection labels and puts the archive start date back. In history the interval
     * button turns off again, since the interval view needs a picked point.
     */
    override fun onNothingSelected() {
        if (mode == "history") historyButton.isEnabled = false
        timeLabel.text = ""
        textDate.text = archiveDate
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
     * Every point of the loaded data set, filled by ChartLoader only while reload is true.
     * averageRate, onValueSelected and the exporters all index into it by position.
     */
    var recentSet: List<DataPoint> = emptyList()
    /**
     * Cached entries for each view: the recent line, the per-bucket minimum and maximum lines of
     * history, and the interval line.
     */
    var recentValues = mutableListOf<Entry>()
    var minimumValues = mutableListOf<Entry>()
    var maxValues = mutableListOf<Entry>()
    var intervalValues = mutableListOf<Entry>()
    /**
     * Stale markers for the caches. True makes the next ChartLoader pass rebuild that view's
     * entries from recentSet, and the pass then sets the flag false.
     */
    var recentFlag = true
    @JvmField
    var historyFlag = true
    @JvmField
    var intervalFlag  = true
    /**
     * Current view. Any value other than the three handled leaves ChartLoader with empty data
     * sets, so the chart is cleared.
     */
    var mode = "recent"
    /**
     * Largest number of entries kept in the recent view and in the interval: 1200 points each.
     */
    var recentCount = 20 * 60
    var intervalCount = 20*60
    /**
     * For each history bucket, the recentSet index of its highest rate, then that of its lowest.
     */
    var bucketHighLow = mutableListOf<MutableList<Int>>()
    var pointsPerBucket = 0
    /**
     * Target bucket count for history; pointsPerBucket is recentSet.size divided by it.
     */
    var minHistoryPoints = 50
    /**
     * Row last picked on the chart. The interval view is centred on it.
     */
    var selectedIndex = 0

    /**
     * Set after a full rebuild of recentValues. The next incremental update then counts every
     * newer row instead of appending only the newest one.
     */
    var dataDirty = false

    /**
     * Data set record read by ChartLoader. The exporters read it too, so a load must have run
     * before they do.
     */
    lateinit var latestSet : DataSetStruct
    /**
     * True until a load has read the data set and its points. It is set back to true when that
     * read gives no points, so the next load tries again.
     */
    var reload = true

    val locationPermissionRequestCode = 1
    val storagePermissionRequestCode = 2
    /**
     * Chooses smartValue or dumbValue in averageRate. reloadChart keeps it in step with
     * globals.smartMode.
     */
    var smartMode = true
    /**
     * Either "Bq/m3" or "pCi/L"; averageRate divides by 37 for the second.
     */
    var units = "Bq/m3"

    val config = DetectorSettings.INSTANCE

    var globals = AppGlobals.INSTANCE
	
    @JvmField
    var secondsPerPoint = config.graphPointDuration
    /**
     * Id of the data set ChartLoader and the exporters query.
     */
    var dataSetId = -1

    var title = "Graph"
	var archiveName = ""
    var archiveDate = ""

    val logTag = "GraphFragment"
	
	/**
	 * reloadChart sets it to 1 before starting a thread, and ChartLoader sets it back to 0. A
	 * second loader is therefore not started through reloadChart while one is marked running.
	 */
	var loadingState = 0 //0 = not loading, 1 = loading

    /**
     * Trailing mean of the responseTime points that come before index, using smart or dumb values
     * as selected. An index below responseTime is raised to responseTime, so early points reuse
     * the first full window. For example, with responseTime 3, index 1 averages points 0..2.
     * Negative means are clamped to 0. The mean is divided by secondsPerPoint, and for pCi/L also by
     * 37. A window longer than the data set takes all of its points. If responseTime is 0, the result is
     * NaN.
     */
    fun averageRate(index : Int) : Float
    {
        var i = index
        if (i < responseTime) i = responseTime
        if (i > recentSet.size) i = recentSet.size
        var total = 0.0

        var count = 0
        var n = 0
        while (n < responseTime)
        {
            var p = i - n - 1
            if (p < 0) break
            var point = recentSet[p]
            total += if (smartMode) point.smartValue else point.dumbValue
            count++
            n++
        }

        // Example: responseTime 3 and index 10 with smart values 30, 60 and 90 at rows 7 to 9 give
        // a mean of 60. With secondsPerPoint 2 that returns 30 in Bq/m3, or about 0.81 in pCi/L.
        // An empty recentSet also leaves count at 0.
        var mean = total / count

        if (mean < 0) mean = 0.0
        return if (units == "pCi/L") {
            // pCi/L
            (mean / 37).toFloat() / secondsPerPoint
        }else{
            // Bq/m3
            mean.toFloat() / secondsPerPoint
        }
    }

    /**
     * Background job: it reads the data if needed, builds the entries for the current mode and
     * hands the chart data to the UI thread. View changes are posted with runOnUiThread, while the
     * entry lists and flags are changed on this thread.
     */
    inner class ChartLoader : Runnable
    {
        override fun run() {
            val axisDependency = app.chart.axis.YAxis.AxisDependency.RIGHT

			// Marks a load as running in the shared globals. It is cleared in the final UI block
			// or on the early return for empty data.
			globals.loading = true
			
            // The spinner appears only when history or interval entries must be rebuilt. Recent
            // rebuilds and cached views draw without it.
            var showProgress = false
            if (historyFlag && mode == "history") showProgress = true
            if (intervalFlag && mode == "historyinterval") showProgress = true

            // Posted, so it runs later on the UI thread while this thread goes on. It sets the
            // button states for the current mode.
            MainActivity.instance.runOnUiThread {
                if (showProgress)
                {
                    loadingBar.visibility = View.VISIBLE
                    chart.visibility = View.INVISIBLE
                }

                if (latitude == 0.0)
                {
                    mapButton.setBackgroundColor(Color.LTGRAY)
                    mapButton.isEnabled = false
                    mapButton.text = "Select a Point to view on map"
                }
                else
                {
                    mapButton.setBackgroundColor(Color.GREEN)
                    mapButton.isEnabled = true
                    mapButton.text = "Open Map"
                }

                if (mode == "recent")
                {
                    backButton.visibility = View.INVISIBLE
                    historyButton.text = "View History"
                    historyButton.visibility = View.VISIBLE
                    // History needs enough points for more than one point per bucket, so it stays
                    // off until there are over 2 * minHistoryPoints points.
                    historyButton.isEnabled = (recentSet.size > minHistoryPoints*2)
                }

                if (mode == "history")
                {
                    backButton.visibility = View.VISIBLE
                    historyButton.visibility = View.VISIBLE
                    // The interval view needs a picked point, so the button follows whether
                    // anything is highlighted.
                    historyButton.isEnabled = (chart.highlighted != null && chart.highlighted.isNotEmpty())
                }

                if (mode == "historyinterval")
                {
                    backButton.visibility = View.VISIBLE
                    historyButton.visibility = View.INVISIBLE
                }
            }

            // These database calls block, which is why they run on this thread and not in the
            // posted blocks.
            if (reload)
            {
                //get data set from the database
                latestSet = (GraphRecorder.database as AppDatabase).dataSetDao().getDataSetById(dataSetId)
                Log.i(logTag, "Test: LOADED DSID: " + latestSet.id)
                // From here on, the time texts use the data set's own point length rather than the
                // detector setting.
                secondsPerPoint = latestSet.pointFrequency
                archiveName = latestSet.deviceUsed
                archiveDate = SimpleDateFormat("MMMM d, yyyy").format(Date(1000 * latestSet.initialTime.toLong()))

                // globals.timeOffset holds the data set start in epoch seconds; onValueSelected
                // adds it to each row's timeOffset.
                globals.reloadFlag = true
                globals.timeOffset = latestSet.initialTime
				reload = false

                MainActivity.instance.runOnUiThread {
                    responseTimeButton.text = getResponseTimeText()
                    title = "Archive (" + archiveName + ") - Recent"
                    val toolbar = MainActivity.instance.findViewById<Toolbar>(R.id.toolbar)
                    toolbar.title = title
                    textDate.text = archiveDate
                }

				// A failed query is treated as an empty set, which the check below handles.
				try {
					recentSet = (GraphRecorder.database as AppDatabase).pointDao().getPointsForDataSet(latestSet.id)
					Log.i(logTag, "Test: Retrieved " + recentSet.size + " data points")
				}
				catch(e: Exception){
					recentSet = emptyList()
					Log.i(logTag, "Test: Failed to load graph data from database")
				}

                // With no points, all caches are marked stale and reload stays on, so the next
                // reloadChart queries the database again. The return skips every chart update, so
                // the chart keeps what it showed.
                if (recentSet.isEmpty())
                {
                    historyFlag = true
                    intervalFlag = true
					reload = true
					loadingState = 0
                    globals.loading = false
                    return
                }
            }
			
			// Empty defaults let an unknown mode still reach the styling and the UI block, which
			// then finds no entries and clears the chart.
			var dataSet = LineDataSet(null, null)
			var maxDataSet = LineDataSet(null, null)

            if (mode == "recent")
            {
                // Full rebuild: every point when there are at most recentCount, otherwise the last
                // recentCount. With 1500 points, rows 300 to 1499 are used, each plotted at its
                // own averageRate.
                if (recentFlag) {
                    recentFlag = false
                    recentValues.clear()
                    if (recentValues.size != 0) Log.i(logTag, "Test: ERROR")
                    try {
                        if (recentSet.size <= recentCount) {
                            var n = 0
                            val s = recentSet.size
                            while (n < s) {
                                var dataPoint = recentSet[n]
                                recentValues.add(
									Entry(
										dataPoint.timeOffset.toFloat(),
										averageRate(n)
									)
								)
                                n++
                            }
                        } else {
                            var n = 0
                            while (n < recentCount) {
                                var i = recentSet.size - recentCount + n
                                var dataPoint = recentSet[i]
                                recentValues.add(
									Entry(
										dataPoint.timeOffset.toFloat(),
										averageRate(i)
									)
								)
                                n++
                            }
                        }
                    }catch (E : Exception)
                    {
                        Log.i(logTag, "Test: Loading recent data failed - " + E.localizedMessage)
                    }
					
					dataDirty = true
                }

                // If recentValues is empty, last() throws and lastEntryTime falls back to 0, so
                // the newest row is appended below.
                var lastTime = 0
                var lastEntryTime = 0
                try {
                    lastTime = recentSet.last().timeOffset
                    lastEntryTime = recentValues.last().x.toInt()
                } catch (E : Exception) {
                    lastEntryTime = 0
                }

                // Only rows newer than the last entry are added. The list is trimmed from the
                // front, so it never holds more than recentCount entries.
                if (recentSet.isNotEmpty() && lastTime > lastEntryTime)
                {
                    if (dataDirty && recentValues.isNotEmpty())
                    {
                        dataDirty = false
                        // count the points that are newer than the last chart entry
                        var point = recentSet.last()
                        var missing = 0
                        // Walks back from the newest row until it meets the row whose time equals
                        // the last entry. With times ending 900, 930, 960 and a last entry at 900,
                        // missing becomes 2, and rows size-2 and size-1 are appended in that
                        // order.
                        while (point.timeOffset != recentValues.last().x.toInt())
                        {
                            missing++
                            point = recentSet[recentSet.size - 1 - missing]
                        }
                        for (i in 0 until missing)
                        {
                            while (recentValues.size >= recentCount) recentValues.removeAt(0)
                            val p = recentSet.size - (missing - i)
                            // Every appended point takes the average at its own index p.
                            recentValues.add(Entry(recentSet[p].timeOffset.toFloat(), averageRate(p)))
                        }
                    }
                    else
                    {
                        // Without dataDirty, only the newest row is appended, even when more than
                        // one row is newer.
                        while (recentValues.size >= recentCount) recentValues.removeAt(0)
                        val p = recentSet.size - 1
                        recentValues.add(Entry(recentSet[p].timeOffset.toFloat(), averageRate(recentSet.size - 1)))
                    }
                }
                dataSet = LineDataSet(recentValues, "Recent")
            }

            if (mode == "history")
            {
                // History needs more than minHistoryPoints rows. With fewer, both lines are
                // emptied, and the UI block clears the chart for lack of entries.
                if (recentSet.size > minHistoryPoints)
                {
                    // Integer division: 1234 rows give 24 per bucket and 1234 / 24 = 51 buckets.
                    // These cover rows 0 to 1223, and the last 10 rows fall in no bucket.
                    pointsPerBucket = recentSet.size / minHistoryPoints
                    if (historyFlag) {
                        historyFlag = false
                        val bucketValues = ArrayList<List<Float>>()
                        bucketHighLow.clear()
                        var n = 0
                        val bucketCount = recentSet.size / pointsPerBucket
                        while (n < bucketCount)
                        {
                            // maximum and minimum track the bucket's extremes. indexMax and indexMin
                            // record the data indices that produced them, so a picked bucket can be
                            // resolved to a real row.
                            var maximum = -1f
                            var minimum = Float.MAX_VALUE
                            var indexMax = 0
                            var indexMin = 0
                            for (i in 0 until pointsPerBucket)
                            {
                                var p = n * pointsPerBucket + i
                                var rate = averageRate(p)
                                if (rate > maximum)
                                {
                                    maximum = rate
                                    indexMax = p
                                }
                                if (rate < minimum)
                                {
                                    minimum = rate
                                    indexMin = p
                                }
                            }
                            bucketValues.add(mutableListOf<Float>(minimum, maximum))
                            bucketHighLow.add(mutableListOf<Int>(indexMax, indexMin))
                            n++
                        }
                        minimumValues.clear()
                        for (i in 0 until bucketValues.size)
                        {
                            val first = recentSet[0]
                            // x is the bucket's position in points times 15, not a time offset.
                            // onValueSelected divides by pointsPerBucket * 15 to get the bucket
                            // back.
                            minimumValues.add(Entry((pointsPerBucket * i * 15).toFloat(), bucketValues[i][0]))
                            Log.i(logTag, "seconds: " + (pointsPerBucket * i * secondsPerPoint + first.timeOffset))
                            Log.i(logTag, "i: " + i + " intSize: " + pointsPerBucket + " GPD: " + secondsPerPoint + " timeOffset: " + first.timeOffset)
                        }
                        maxValues.clear()
                        for (i in 0 until bucketValues.size)
                        {
                            maxValues.add(Entry((pointsPerBucket * i * 15).toFloat(), bucketValues[i][1]))
                        }
                    }
                    dataSet = LineDataSet(minimumValues, "Minimum Values")
                }
                else
                {
                    minimumValues.clear()
                    maxValues.clear()
                    dataSet = LineDataSet(minimumValues, "Minimum Values")
                }

                // The max line is rebuilt from the list even when the cache is reused. The UI
                // block adds it before the minimum line, which makes it data set 0 for
                // bucketHighLow lookups.
                maxDataSet = LineDataSet(maxValues, "Max Values")
                maxDataSet.isDrawCircles = false
                maxDataSet.isDrawValues = false
                maxDataSet.setLineWidth(1f)
                maxDataSet.setColor(Color.RED)
                maxDataSet.setHighlightLineWidth(1f)
                maxDataSet.highlightColor = Color.BLACK
                maxDataSet.fillAlpha = 1
                maxDataSet.fillDrawable = MainActivity.instance.getDrawable(R.drawable.fade_red)
                maxDataSet.isDrawFilled = true
                maxDataSet.axisDependency = axisDependency
            }

            if (mode == "historyinterval")
            {
                // Centred on selectedIndex, with intervalCount rows when the data allows. With
                // 5000 rows and selectedIndex 4800, start is 4200 and the window would pass the
                // end, so rows 3800 to 4999 are used. selectedIndex 100 gives rows 0 to 1199.
                if (intervalFlag) {
                    intervalFlag = false
                    intervalValues.clear()
                    var start = selectedIndex - intervalCount / 2
                    if (start < 0) start = 0
                    // With fewer rows than intervalCount, every row is shown.
                    if (intervalCount > recentSet.size)
                    {
                        for (i in 0 until recentSet.size)
                        {
                            intervalValues.add(Entry(recentSet[i].timeOffset.toFloat(), averageRate(i)))
                        }
                    }
                    else if (intervalCount + start > recentSet.size)
                    {
                        // the interval would run past the end, so take the last points instead
                        val first = recentSet.size - intervalCount
                        for (i in 0 until intervalCount)
                        {
                            val p = first + i
                            intervalValues.add(Entry(recentSet[p].timeOffset.toFloat(), averageRate(p)))
                        }
                    }
                    else
                    {
                        for (i in 0 until intervalCount)
                        {
                            val p = start + i
                            intervalValues.add(Entry(recentSet[p].timeOffset.toFloat(), averageRate(p)))
                        }
                    }
                }
                dataSet = LineDataSet(intervalValues, "Count Rate")
            }

            // Shared styling for whichever line the mode produced, drawn against the right axis;
            // onCreateView disables the left axis.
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
            val data = ChartData()

            MainActivity.instance.runOnUiThread {
                if (mode == "recent") chart.xAxis.setGranularity(1f)
                if (mode == "history") chart.xAxis.setGranularity(pointsPerBucket.toFloat())
                if (mode == "historyinterval") chart.xAxis.setGranularity(1f)
                chart.legend.isEnabled = false

                // History draws the minimum line in blue over the red max line, with a legend to
                // tell them apart.
                if (mode == "history")
                {
                    dataSet.fillDrawable = MainActivity.instance.getDrawable(R.drawable.fade_blue)
                    dataSet.setColor(Color.BLUE)
                    // Added first, so the max line has data set index 0 and the minimum line index
                    // 1, the order onValueSelected relies on.
                    data.addDataSet(maxDataSet)
                    chart.legend.isEnabled = true
                }

                data.addDataSet(dataSet)

                var loaded = false
                // With no entries, or if setting the data throws, the chart is cleared instead of
                // showing old data.
                if (data.entryCount > 0)
                {
                    try {
                        chart.setData(data)
                        chart.axisLeft.setAxisMinimum(0f)
                        chart.axisRight.setAxisMinimum(0f)
                        chart.description.isEnabled = false
                        chart.invalidate()
                        loaded = true
                    } catch (E : Exception) {
                        Log.i(logTag, "Test: Failed to load graph - " + E.localizedMessage)
                    }
                }
                else
                {
                    Log.i(logTag, "Test: Refreshed Graph - " + mode + " No data to load")
                }
                if (!loaded)
                {
                    chart.clear()
                    chart.invalidate()
                }

                // Runs on every pass that reaches here, so a spinner shown at the start is hidden
                // once the chart is set or cleared.
                globals.loading = false
                loadingBar.visibility = View.INVISIBLE
                chart.visibility = View.VISIBLE
            }

			// Set after the UI block is posted, so a new reloadChart can start another loader
			// before that block has run.
			loadingState = 0
        }
    }

    /**
     * Builds a CSV text for data set id and writes it through FileIO. The text holds a header row
     * with its values row, then a column row and one row per point.
     */
    inner class CsvExporter internal constructor(
        var id : Int,
        var replaceNegative : Boolean,
        var share : Boolean,
        var deleteAfter : Boolean): Runnable
    {

        override fun run() {
            Log.i("Archive Adapter", "Beginning CSV")
			
			val db = GraphRecorder.database as AppDatabase
            val queriedSet : DataSetStruct = db.dataSetDao().getDataSetById(id)
			val queriedPoints = db.pointDao().getPointsForDataSet(id)
            // A data set named "Graph Name" gets a file named after the start time of latestSet;
            // any other name is joined with the id.
            val filename = if (queriedSet.dataSetName == "Graph Name")
            {
                SimpleDateFormat("MMMM d, yyyy HH:mm").format(Date(1000 * latestSet.initialTime.toLong())) + ".csv"
            } else {
                queriedSet.dataSetName + "-" + queriedSet.id + ".csv"
            }

            val unitsString = units
            val smartString = if (smartMode) "Smart" else "Non-Smart"

            val dateFormatter = SimpleDateFormat("MMMM d yyyy HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")

            val start = dateFormatter.format(Date(1000 * latestSet.initialTime.toLong()))

            var string = "\"Name\",\"Start\",\"Device\",\"Seconds Per Point\",\"Points\",\"Response Time\"\n"
            // Times are written in seconds: pointFrequency * 15 per point, and responseTime *
            // secondsPerPoint * 15 for the averaging window.
            string += "\"" + queriedSet.dataSetName + "\",\"" + start + "\",\"" + queriedSet.deviceUsed + "\",\"" + (queriedSet.pointFrequency * 15) + "\",\"" + queriedSet.valuesCount + "\",\"" + (responseTime * secondsPerPoint * 15) + " seconds\"" + "\n"

            string += "\"Point Number\",\"15sec Non-Smart\",\"15sec Smart\",\"Current "+unitsString+" avg "+smartString+"\",\"Latitude\",\"Longitude\",\"Time\"" + "\n"

            var i = 0
            for (d in queriedPoints){
                // The average column comes from averageRate. It reads the fragment's recentSet at
                // position i and uses the current units and smart mode, not queriedPoints.
                var rate = averageRate(i)
                val timeString = timeFormatter.format(java.sql.Date(1000 * (queriedSet.initialTime + d.timeOffset).toLong()))
                var smartVal = (d.smartValue)

                // Only the smart column has negatives replaced; the non-smart column keeps them.
                if (smartVal < 0 && replaceNegative) smartVal = 0.0

                // Point numbers count from 1 relative to the first point's id, so ids 501 and 502
                // print as 1 and 2. Both value columns are rounded to whole numbers.
                string += "\"" + (d.pointId - queriedPoints[0].pointId + 1) + "\",\"" + String.format("%.0f", d.dumbValue) + "\",\"" + String.format("%.0f", smartVal) + "\",\"" + rate + "\",\"" + d.latitude + "\",\"" + d.longitude + "\",\"" + timeString + "\"\n"
                i++
            }


            FileIO.writeFile("Radon Sniffer", filename, string, false, false, share, deleteAfter)
            Log.i("Archive Adapter", "Done")
        }
    }

    /**
     * Draws a one-page report with header texts and the current chart, then saves it with
     * writePDF_SDCard.
     */
    inner class PdfExporter internal constructor(var share : Boolean, var deleteAfter: Boolean): Runnable
    {

        override fun run() {
            val pdf = PdfDocument()
            //A4 dimensions 595x842
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
            val page = pdf.startPage(pageInfo)
            val canvas = page.canvas

            val paint = Paint()
            paint.color = Color.BLACK
            paint.textSize = 20f
            canvas.drawText("Address:", 20f, 75f, paint)
            canvas.drawText("Units: " + units, 300f, 50f, paint)
            canvas.drawText("RadonExpert:", 300f, 75f, paint)
            canvas.drawText("Customer:", 300f, 100f, paint)
            canvas.drawText("Date: " + SimpleDateFormat("MMMM d, yyyy").format(Date(1000 * (latestSet.initialTime).toLong())),
                20F, 50f, paint)
            paint.textSize = 30f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText("Sniffing Report", pageInfo.pageWidth.toFloat() /2, 25f, paint)
            paint.textAlign = Paint.Align.LEFT
            // With underline on, the runs of spaces draw as underline-only blank lines beside the
            // header labels.
            paint.setFlags(Paint.UNDERLINE_TEXT_FLAG)
            canvas.drawText("                       ", 100f, 75f, paint)
            canvas.drawText("                       ", 100f, 90f, paint)
            canvas.drawText("                       ", 100f, 105f, paint)

            canvas.drawText("                       ", 425f, 75f, paint)
            canvas.drawText("                       ", 400f, 100f, paint)

            // The chart goes below the 120-point header and is scaled evenly to fit 595 by 722
            // points (842 - 120). A chart of 1080 by 1500 pixels gives 0.551 and 0.481, so 0.481
            // is used.
            canvas.translate(0f, 120f)
            val widthScale = 595f/chart.width
            val heightScale = 722f/chart.height
            val scale = min(widthScale, heightScale)
            canvas.scale(scale, scale)
			
			MainActivity.instance.runOnUiThread{
				chart.fitScreen()
				chart.highlightValue(0f, -1)
			}
			
			// Draws the view's current state straight onto the page canvas from this thread.
			chart.draw(canvas)
			
			canvas.scale(scale, scale)

            pdf.finishPage(page)
            // Same naming rule as the CSV export, with a .pdf ending.
            val filename = if (latestSet.dataSetName == "Graph Name")
            {
                SimpleDateFormat("MMMM d, yyyy HH:mm").format(Date(1000 * latestSet.initialTime.toLong())) + ".pdf"
            }
            else
            {
                latestSet.dataSetName + "-" + latestSet.id + ".pdf"
            }

            savePdf(filename, pdf, share, deleteAfter)
        }
    }

    /**
     * Sets the smart mode label and field, marks all three caches stale and reloads. smartMode is
     * set before reloadChart, so reloadChart finds it equal to globals.smartMode and does not call
     * back here.
     */
    fun updateSmartMode(value : Boolean)
	{
		val modeString = if (value) "On" else "Off"
		smartModeLabel.text = "Smart Mode: $modeString"
		smartMode = value
		chart.fitScreen()
		recentFlag = true
		historyFlag = true
		intervalFlag = true
		chart.highlightValue(0f, -1)
		reloadChart()
	}
	
    /**
     * Example: responseTime 4 with secondsPerPoint 2 gives "Response Time: 120 Seconds".
     */
    fun getResponseTimeText():String
	{
		if (responseTime == 0)
		{
			return "Response Time: Auto"
		}
		else
		{
			return "Response Time: " + (responseTime * 15 * secondsPerPoint) + " Seconds"
		}
	}
	
    /**
     * Marks only the recent cache stale. It syncs the slider (progress is value - 1) and the
     * button text, and stores the value under "Response_Time" with apply, which writes in the
     * background. It does not reload; the slider listener reloads after calling it.
     */
    fun updateResponseTime(value:Int)
	{
		responseTime = value
		recentFlag = true
		responseSlider.progress = responseTime - 1
		responseTimeButton.text = getResponseTimeText()
				
		val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.baseContext)
		val editor = prefs.edit()
		editor.putInt("Response_Time", responseTime)
		editor.apply()
	}
	
	/**
	 * Brings smartMode and units in line with globals, then starts a ChartLoader unless one is
	 * marked running.
	 */
	fun reloadChart()
	{
        val sm = globals.smartMode
        if (sm != smartMode) updateSmartMode(sm)
        
        // globals.units 0 stands for Bq/m3 and 1 for pCi/L. On a mismatch the field and radio
        // button follow globals, all caches go stale, and the nested reloadChart starts the
        // loader. Back here loadingState is then 1, so no second thread starts.
        if ((units == "Bq/m3" && globals.units != 0) || (units == "pCi/L" && globals.units != 1)) {

            val unitsButtonId = if (globals.units == 0) {
                units = "Bq/m3"
                R.id.radioButtonBq
            } else {
                units = "pCi/L"
                R.id.radioButtonpCi
            }
			
            radioGroup1.check(unitsButtonId)

            //all the sets will need to be re-calculated
            chart.fitScreen()
            recentFlag = true
            historyFlag = true
            intervalFlag = true
            chart.highlightValue(0f, -1)
            reloadChart()
        }
		
		if (loadingState == 0)
		{
			loadingState = 1
			Thread(ChartLoader()).start()
		}
	}

    /**
     * Click handler chosen by action: 0 is the response time dialog, 1 and 2 the units, 3 back one
     * view, 4 forward one view, 5 the map and 6 export.
     */
    class ButtonClickListener(private val action: Int, private val host: GraphFragment) : View.OnClickListener
    {

        override fun onClick(view: View?) {

            when (action)
            {
                0 -> {
                    val builder = AlertDialog.Builder(MainActivity.instance)
                    val dialogLayout = LayoutInflater.from(MainActivity.instance).inflate(R.layout.response_dialogue, null)
                    builder.setView(dialogLayout)

                    val editText = dialogLayout.findViewById<View>(R.id.editTextName) as EditText

                    builder.setTitle("Response Time")
                    // The range spans 1 to 120 points in seconds, for example 30 to 3600 with
                    // secondsPerPoint 2.
                    builder.setMessage("Enter Response Time between ${host.secondsPerPoint * 15}-${host.secondsPerPoint * 15 * 120} seconds")
                    builder.setPositiveButton("Save", IntervalInputListener(host, editText, Ref.IntRef()))
                    builder.setNegativeButton("Cancel", NoOpClickListener.instance)
                    val alertDialog = builder.create()
                    alertDialog.show()
                }

                1 -> {
                    selectUnits(host,1)
                }
                2 -> {
                    selectUnits(host,2)
                }


                // Back goes from history to recent and from interval to history. In recent it only
                // reloads.
                3 -> {//previous window
                    host.chart.fitScreen()
                    host.chart.highlightValue(0f, -1)

                    if (host.mode == "history")
                    {
                        host.mode = "recent"
                        host.recentFlag = true

                        host.backButton.visibility = View.INVISIBLE
                        host.historyButton.isEnabled = true
                        host.historyButton.text = "View History"
                        host.title = "Latest " + (host.secondsPerPoint * 15 * 20) + " Minutes"
                        val toolbar = MainActivity.instance.findViewById<Toolbar>(R.id.toolbar)
						toolbar.title = "Archive (" + host.archiveName + ") - Recent"

                    }
                    else if (host.mode == "historyinterval")
                    {
                        // Returning to history reuses the cached buckets, since historyFlag is
                        // left as is.
                        host.mode = "history"
                        host.historyButton.visibility = View.VISIBLE

                        host.title = "History"
                        val toolbar = MainActivity.instance.findViewById<Toolbar>(R.id.toolbar)
						toolbar.title = "Archive (" + host.archiveName + ") - History"

                    }

                    host.reloadChart()
                }
                // Forward goes from recent to history and from history to interval; in interval it
                // only reloads. The interval is centred on selectedIndex, which keeps the last
                // picked row even though the highlight is cleared above.
                4 -> {//next window
                    host.chart.fitScreen()
                    host.chart.highlightValue(0f, -1)

                    if (host.mode == "recent")
                    {
                        host.mode = "history"
                        host.backButton.visibility = View.VISIBLE
                        host.historyButton.text = "View Interval"
                        // Stays disabled until onValueSelected turns it on when a point is picked
                        // in history.
                        host.historyButton.isEnabled = false
                        host.historyFlag = true

                        host.title = "History"
                        val toolbar = MainActivity.instance.findViewById<Toolbar>(R.id.toolbar)
                        toolbar.title = "Archive (" + host.archiveName + ") - History"
                    }
                    else if (host.mode == "history")
                    {
                        host.mode = "historyinterval"
                        host.historyButton.visibility = View.INVISIBLE
                        host.intervalFlag = true

                        host.title = "Selected Interval"
                        val toolbar = MainActivity.instance.findViewById<Toolbar>(R.id.toolbar)
						toolbar.title = "Archive (" + host.archiveName + ") - Interval"
                    }

                    host.reloadChart()
                }
                5 -> {
                    // Opens a map search for the selected position, sent only to the Google Maps
                    // app package.
                    val gmmIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + host.latitude + "," + host.longitude)
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    mapIntent.setPackage("com.google.android.apps.maps")
                    host.startActivity(mapIntent)
                }

                // Export dialog. The same Ref holders go to the checkbox listeners and to
                // ExportOptionsListener. deleteAfter starts false, the default of BooleanRef, and
                // its checkbox is hidden.
                6 -> {
                    val builder = AlertDialog.Builder(host.activity)
                    val dialogLayout = LayoutInflater.from(MyApp.appContext).inflate(R.layout.export_dialogue, null)
                    builder.setView(dialogLayout)

                    // Index 0 is CSV, 1 is PDF and 2 is replace-negative.
                    var outArray = Ref.ObjectRef<BooleanArray>().apply { element = booleanArrayOf(true,true,true) }
                    var replaceNeg = Ref.BooleanRef().apply { element = true }
                    var deleteAfter = Ref.BooleanRef()
                    var shareCsv = Ref.BooleanRef().apply { element = true }

                    val csvCheck = dialogLayout.findViewById<CheckBox>(R.id.csv_check)
                    csvCheck.setOnCheckedChangeListener(CheckedFlagListener(0, outArray))
                    val pdfCheck = dialogLayout.findViewById<CheckBox>(R.id.exportPdf)
                    pdfCheck.setOnCheckedChangeListener(CheckedFlagListener(1, outArray))
                    val replaceNegCheck = dialogLayout.findViewById<CheckBox>(R.id.replace_neg)
                    replaceNegCheck.setOnCheckedChangeListener(CheckedFlagListener(2, replaceNeg))

                    val deleteAfterCheck = dialogLayout.findViewById<CheckBox>(R.id.delete_after_share)
                    deleteAfterCheck.visibility = View.GONE
                    dialogLayout.findViewById<CheckBox>(R.id.delete_after_share).setOnCheckedChangeListener(CheckedFlagListener(3, deleteAfter))
                    dialogLayout.findViewById<CheckBox>(R.id.share).setOnCheckedChangeListener(CheckedFlagListener(4, shareCsv))

                    builder.setTitle("Export Data")
                    builder.setMessage("Choose options")
                    builder.setPositiveButton("Export", ExportOptionsListener(host,outArray, replaceNeg, shareCsv, deleteAfter))
                    builder.setNegativeButton("Cancel", CancelClickListener.instance)
                    val alertDialog = builder.create()
                    alertDialog.show()
                }
            }
        }
    }

    /**
     * Only the end of a drag acts; progress changes during the drag do nothing.
     */
    val seekListener : SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener
    {

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // The slider is 0-based, while response time counts points starting at 1. Recent is
            // marked stale by updateResponseTime, history and interval here.
            updateResponseTime(seekBar.progress+1)
			chart.fitScreen()
			historyFlag = true
			intervalFlag = true
			chart.highlightValue(0f, -1)
			reloadChart()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

        }
    }

    /**
     * Inflates the archive graph layout, binds the views, gives each button a ButtonClickListener
     * action code and sets up the chart axes. It then restores the response time, units and smart
     * mode displays, may ask for fine location, and sends a REQUEST_DATA broadcast. No chart load
     * is started here.
     */
    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val graphView = inflater?.inflate(R.layout.graph_archive_view, container,
            false)
        chart = graphView!!.findViewById<LineChart>(R.id.chart)
        responseSlider = graphView.findViewById<SeekBar>(R.id.ResponseSlider)
        responseTimeButton = graphView.findViewById<Button>(R.id.ResponseTimeButton)
        smartModeLabel = graphView.findViewById<TextView>(R.id.SmartModeLabel)
        radioGroup1 = graphView.findViewById<RadioGroup>(R.id.RadioGroup1)
        radioButton1 = graphView.findViewById<RadioButton>(R.id.radioButtonBq)
        radioButton2 = graphView.findViewById<RadioButton>(R.id.radioButtonpCi)
        backButton = graphView.findViewById<Button>(R.id.backButton)
        historyButton = graphView.findViewById<Button>(R.id.HistoryButton)
        unitsLabel = graphView.findViewById<TextView>(R.id.GraphUnitsLabel)
        mapButton = graphView.findViewById<Button>(R.id.MapButton)
        latText = graphView.findViewById<TextView>(R.id.textLat)
        longText = graphView.findViewById<TextView>(R.id.textLong)
        timeLabel = graphView.findViewById<TextView>(R.id.timeVal)
        rateLabel = graphView.findViewById<TextView>(R.id.rateVal)
        loadingBar = graphView.findViewById<ProgressBar>(R.id.loadingBar)
        textDate = graphView.findViewById<TextView>(R.id.textDate)
        exportButton = graphView.findViewById<Button>(R.id.exportButton)

        responseTimeButton.setOnClickListener(ButtonClickListener(0, this))
        radioButton1.setOnClickListener(ButtonClickListener(1, this))
        radioButton2.setOnClickListener(ButtonClickListener(2, this))
        responseSlider.setOnSeekBarChangeListener(seekListener)
        backButton.setOnClickListener(ButtonClickListener(3, this))
        historyButton.setOnClickListener(ButtonClickListener(4, this))
        mapButton.setOnClickListener(ButtonClickListener(5, this))
        chart.setOnChartValueSelectedListener(this)
        exportButton.setOnClickListener(ButtonClickListener(6, this))
        // Static handle to the live fragment, cleared in onDestroyView.
        instance = this
        setHasOptionsMenu(true)
        // Only the right axis is shown, matching the right-axis dependency set on every data set.
        chart.axisLeft.isEnabled = false
        chart.xAxis.position = 1
        chart.description.isEnabled = false
        chart.xAxis.labelCount = 3
        chart.xAxis.isAvoidFirstLastClipping = true
        chart.xAxis.valueFormatter = TimeAxisFormatter()
        chart.setMaxVisibleValueCount(100)
        chart.axisRight.setAxisMinimum(0f)
        chart.axisLeft.setAxisMinimum(0f)
		
		this.activity.let {
            val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(it.baseContext)

            // Restores the saved window, defaulting to 1. updateResponseTime also writes the value
            // back and syncs the slider.
            updateResponseTime(prefs.getInt("Response_Time", 1))
			
            responseSlider.progress = responseTime - 1

            // secondsPerPoint is still the detector setting here, since no data set has been
            // loaded yet.
            responseTimeButton.text = "Response Time: " + (responseTime * 15 * secondsPerPoint) + " Seconds"
			
			val modeString = if (smartMode) "On" else "Off"
			smartModeLabel.text = "Smart Mode: $modeString"

            if (units == "Bq/m3"){
                radioGroup1.check(R.id.radioButtonBq)
            }
            else{
                radioGroup1.check(R.id.radioButtonpCi)
            }

            unitsLabel.text = units
			
			// Asks for fine location only when it is not granted and no rationale is due.
			if (ContextCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& !ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.ACCESS_FINE_LOCATION)){
				ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationPermissionRequestCode)
			}
        }

        val intent = Intent()
        intent.action = "REQUEST_DATA"
        this.activity.sendBroadcast(intent)

        return graphView
    }

    companion object {
        var instance: GraphFragment? = null

        /**
         * unitCode 1 picks Bq/m3 (globals 0) and 2 picks pCi/L (globals 1). The change applies
         * only when its radio button is enabled and the unit differs, but the caches are marked
         * stale and the chart reloaded in every case.
         */
        fun selectUnits(host: GraphFragment, unitCode : Int) {

            if (unitCode == 1)
            {
                if (host.radioButton1.isEnabled && host.units != "Bq/m3") {
                    host.units = "Bq/m3"
                    host.globals.setUnits(0, true)
                    Log.i("@Tester1 GraphFrag", "EG.units 0")
                    host.unitsLabel.text = host.units
                }
            }
            else if (unitCode == 2)
            {
                if (host.radioButton2.isEnabled && host.units != "pCi/L") {
                    host.units = "pCi/L"
                    host.globals.setUnits(1, true)
                    Log.i("@Tester1 GraphFrag", "EG.units 1")
                    host.unitsLabel.text = host.units
                }
            }

            //all the sets will need to be re-calculated
            host.chart.fitScreen()
            host.recentFlag = true
            host.historyFlag = true
            host.intervalFlag = true
            host.chart.highlightValue(0f, -1)
            host.reloadChart()
        }
    }

    /**
     * Drops the static handle and resets the shared reload flag and the time offset that
     * ChartLoader set.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        instance = null
        globals.reloadFlag = false
		globals.timeOffset = 0
    }

    /**
     * Inflates the menu whose action view holds the smart mode switch, starting from
     * globals.smartMode. A toggle writes globals and calls updateSmartMode, which marks all caches
     * stale and reloads.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu, menu)
        val item = menu.findItem(R.id.switchMenu)

        switchMode = item.actionView.findViewById(R.id.switchMode)
        switchMode.isChecked = globals.smartMode
        switchMode.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {

            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                val toastMessage: String
				
				if(isChecked)
				{
					globals.smartMode = true
					toastMessage= "Smart Mode On"
					Log.d(logTag, "Smart Mode On")
				}
				else
				{
					globals.smartMode = false
					toastMessage = "Smart Mode Off"
					Log.d(logTag, "Smart Mode Off")
				}

                Toast.makeText(MyApp.appContext, toastMessage, Toast.LENGTH_LONG).show()
				updateSmartMode(globals.smartMode)
            }
        })

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onResume() {
        super.onResume()
        Log.i(logTag, "Test: resumed")
    }

    /**
     * Sets smart mode in both globals and the field, marks history and interval stale and reloads.
     * The field already matches globals, so reloadChart does not call updateSmartMode, and
     * recentFlag is left as is. The label takes the third word of the toast text, e.g. "On" from
     * "Smart Mode On".
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val toastMessage: String
        if(isChecked)
        {
            globals.smartMode = true
			smartMode = true
            toastMessage= "Smart Mode On"
        }
        else
        {
            globals.smartMode = false
			smartMode = false
            toastMessage = "Smart Mode Off"
        }

		chart.fitScreen()
		historyFlag = true
		intervalFlag = true
		chart.highlightValue(0f, -1)
		reloadChart()
		smartModeLabel.text = "Smart Mode: " + toastMessage.split(" ")[2]
		
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // Only the location request code is handled.
        if (requestCode != locationPermissionRequestCode) return

        if (grantResults.isNotEmpty()) {
            val grantResult = grantResults[0]
        }
    }
	
}
