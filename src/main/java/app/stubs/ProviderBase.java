package app.stubs;

/**
 * Base of ProviderStub.
 */
public class ProviderBase {

}
