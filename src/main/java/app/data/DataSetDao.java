package app.data;

import java.util.List;

/**
 * The data set access object, as its callers use it.
 */
public interface DataSetDao {
    List<DataSetStruct> getAllDataSets();

    DataSetStruct getDataSetById(int dataSetId);

    List<DataSetStruct> getLatestDataSet();

    void delete(DataSetStruct dataSet);

    void updateName(String name, int id);
}
