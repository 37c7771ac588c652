package app.data;

/**
 * Marker type for the data set access object; it declares no methods.
 */
public interface DataSetDao {
}
