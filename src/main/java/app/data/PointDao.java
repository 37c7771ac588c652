package app.data;

/**
 * Marker type for the point data access object; it declares no methods, so callers must use
 * DataPointDao directly.
 */
public interface PointDao {
}
