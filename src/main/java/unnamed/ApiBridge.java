package unnamed;

/**
 * Created once by Level.onMapObject and kept in a field that nothing reads; it has no members.
 */
public final class ApiBridge {
}
