package top.drararen.blackbox.fake.frameworks;

import top.drararen.blackbox.BlackBoxCore;

/** A client of one sandbox system service, found by its name. */
public abstract class BlackManager<S> {
    protected abstract String getServiceName();

    @SuppressWarnings("unchecked")
    public S getService() {
        return (S) BlackBoxCore.get().getService(getServiceName());
    }
}
