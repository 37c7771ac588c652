/*
 * Builds an in-memory Room database with main-thread queries allowed and runs one sequence of DAO
 * calls against it. Rows are inserted through the DAOs' insertion adapters and the count update
 * goes through a prepared statement; the rows are then read back, renamed, counted and deleted.
 * Two data sets and eleven points are set up first, and the later assertions depend on those ids.
 */
package app.data;

import static org.junit.Assert.*;

import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

import nu.obtalix.RadonSniffer.room.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GraphDatabaseTest {
    @Test
    public void dataSetAndPointsAreWrittenReadRenamedCountedAndDeleted() {
        AppDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().build();
        DataSetStructDao sets = (DataSetStructDao) db.dataSetDao();
        DataPointDao points = (DataPointDao) db.pointDao();

        sets.__insertionAdapterOfDataSetStruct.insert(new DataSetStruct(0, 100, "CT007-R", "Graph Name", 4));
        sets.__insertionAdapterOfDataSetStruct.insert(new DataSetStruct(1, 200, null, "Second", 4));
        for (int i = 1; i <= 10; i++) {
            // Point i of set 1 has smart value 2i and time offset 60i, so point 10 gives the 20.0
            // and 600 checked below.
            points.__insertionAdapterOfDataPoint.insert(new DataPoint(i, 1, i, 2 * i, 45.5, -73.5, 60 * i));
        }
        // Point 11 belongs to set 0 and has the highest id, which is why getLatestPoint returns
        // it.
        points.__insertionAdapterOfDataPoint.insert(new DataPoint(11, 0, 1, 1, 0, 0, 0));

        DataSetStruct first = sets.getDataSetById(0);
        assertEquals("CT007-R", first.deviceUsed);
        assertEquals(4, first.pointFrequency);
        // An id with no row yields null rather than an exception.
        assertNull(sets.getDataSetById(5));
        assertEquals(1, sets.getLatestDataSet().get(0).id);
        assertNull(sets.getLatestDataSet().get(0).deviceUsed);
        assertEquals(11, points.getLatestPoint().get(0).pointId);
        assertEquals(10, points.getPointsForDataSet(1).size());

        // The last three points of set 1 come back oldest first: ids 8, 9, 10.
        List<DataPoint> last = points.getLastPoints(1, 3);
        assertEquals(8, last.get(0).pointId);
        assertEquals(10, last.get(2).pointId);
        assertEquals(20.0, last.get(2).smartValue, 0);
        assertEquals(600, last.get(2).timeOffset);

        sets.updateName("Basement", 1);
        assertEquals("Basement", sets.getDataSetById(1).dataSetName);

        // A statement from acquire() is bound with the new count at index 1 and the set id at
        // index 2, executed, then handed back with release().
        SupportSQLiteStatement count = sets.__preparedStmtOfUpgradeDataSetCount.acquire();
        count.bindLong(1, 10);
        count.bindLong(2, 1);
        count.executeUpdateDelete();
        sets.__preparedStmtOfUpgradeDataSetCount.release(count);
        assertEquals(10, sets.getDataSetById(1).valuesCount);

        sets.delete(sets.getDataSetById(0));
        assertEquals(1, sets.getAllDataSets().size());
        assertEquals(1, sets.getAllDataSets().get(0).id);
        db.close();
    }
}
