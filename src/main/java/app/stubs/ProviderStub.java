/*
 * A final subclass of ProviderBase that declares no members of its own.
 */
package app.stubs;

public final class ProviderStub extends ProviderBase {

}
