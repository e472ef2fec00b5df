package app.stubs;

/**
 * Base of LoaderStub.
 */
public class LoaderBase {

}
