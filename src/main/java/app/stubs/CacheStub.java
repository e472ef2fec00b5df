/*
 * A final subclass of CacheBase that declares no members of its own.
 */
package app.stubs;

public final class CacheStub extends CacheBase {

}
