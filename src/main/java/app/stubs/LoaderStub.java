/*
 * A final subclass of LoaderBase that declares no members of its own.
 */
package app.stubs;

public final class LoaderStub extends LoaderBase {

}
