/*
 * Holds one DataPoint table row in public fields; the DAO maps the DPID and DSID columns to
 * pointId and dataSetId.
 */
package app.data;

public final class DataPoint {
    public int pointId;

    public int dataSetId;

    public double dumbValue;
    public double smartValue;

    public double latitude;
    public double longitude;

    public int timeOffset;

    public DataPoint(int pointId, int dataSetId, double dumbValue, double smartValue, double latitude, double longitude, int timeOffset) {
        this.pointId = pointId;
        this.dataSetId = dataSetId;
        this.dumbValue = dumbValue;
        this.smartValue = smartValue;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeOffset = timeOffset;
    }

    /**
     * All-zero instance that the DAO builds before overwriting each field from a cursor row.
     */
    public DataPoint(){
        this(0, 0, 0, 0,0,0,0);
    }
}
