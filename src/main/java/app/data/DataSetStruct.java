/*
 * Holds one DataSetStruct table row in public fields; the constructor leaves valuesCount at Java's
 * default 0 until the DAO sets it from the database.
 */
package app.data;

public final class DataSetStruct {

  public int id;
  public int initialTime;
  public String deviceUsed;
  public String dataSetName;
  public int pointFrequency;
  public int valuesCount;

  public DataSetStruct(int id,int initialTime, String device, String name, int frequency) {
    super();
    this.deviceUsed = device;
    this.dataSetName = name;
    this.pointFrequency = frequency;
    this.id = id;
    this.initialTime = initialTime;

  }

  public void setDataSetName(String dataSetName) {
    this.dataSetName = dataSetName;
  }

  public void setDeviceUsed(String deviceUsed) {
    this.deviceUsed = deviceUsed;
  }


  /**
   * Defaults used by the DAO before it fills every field from a cursor row.
   */
  public DataSetStruct() {
    this(0,0,"","", 0);
  }

}
