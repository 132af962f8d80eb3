package imageoptions;

/**
 * Options applied to an image request. The requests of this app use the defaults.
 */
public class LoadOptions<T> {

    public LoadOptions() {
    }
}
