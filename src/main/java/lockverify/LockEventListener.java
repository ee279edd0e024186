package lockverify;

/**
 * The verify screen's name for lockcallback.LockEventListener; same members.
 */
public interface LockEventListener extends lockcallback.LockEventListener {
}
