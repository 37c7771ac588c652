package app.data;

import java.util.List;

/**
 * The point access object, as its callers use it.
 */
public interface PointDao {
    List<DataPoint> getPointsForDataSet(int dataSetId);

    List<DataPoint> getLatestPoint();

    List<DataPoint> getLastPoints(int dataSetId, int count);
}
