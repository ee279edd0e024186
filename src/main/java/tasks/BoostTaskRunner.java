package tasks;

import com.elrozo.virtual.client.stub.KeepAliveService;
import com.talrobex.dualspaceprox.pkgmgr.AccountPrefs;
import com.talrobex.framework.utils.ContextHolder;
import com.talrobex.framework.utils.ThreadUtils;
import com.talrobex.framework.utils.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The boost background task, once per process: once the user has clones, the engine's keep-alive
 * service is started so clones start fast and keep running.
 */
public final class BoostTaskRunner {
    private static final String TAG = "BoostTaskRunner";
    private static BoostTaskRunner instance;
    private final AtomicBoolean started = new AtomicBoolean();

    public static synchronized BoostTaskRunner getInstance() {
        if (instance == null) {
            instance = new BoostTaskRunner();
        }
        return instance;
    }

    private BoostTaskRunner() {
    }

    /** Runs the task in the background; later calls in the same process do nothing. */
    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        ThreadUtils.runInBackground(() -> {
            if (AccountPrefs.isAppInitialized()) {
                Logger.log(TAG, "starting engine keep-alive");
                KeepAliveService.start(ContextHolder.getContext());
            }
        });
    }
}
