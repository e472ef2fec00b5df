package app.stubs;

/**
 * Base of CacheStub.
 */
public class CacheBase {

}
