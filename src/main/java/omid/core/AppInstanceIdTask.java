/*
 * Hands its callback to the session's bound service to fetch the cached app instance id, and
 * clearCallback instead answers that same callback with null.
 */
package omid.core;

public final class AppInstanceIdTask extends BaseTask {
    public final SessionWrapper service;
    public final Callback callback;

    public AppInstanceIdTask(SessionWrapper service, Callback callback) {
        super(service, true);
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void fetchAppInstanceId() {
        AppInstanceService remote = this.service.boundService;
        util.Checks.checkNotNull(remote);
        remote.getCachedAppInstanceId(this.callback);
    }

    @Override
    public final void clearCallback() {
        this.callback.onResult(null);
    }
}
