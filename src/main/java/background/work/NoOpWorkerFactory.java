/*
 * Singleton WorkerFactory whose createWorker returns null for every input; the private constructor
 * leaves INSTANCE as the only instance.
 */
package background.work;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class NoOpWorkerFactory extends WorkerFactory {
    public static final NoOpWorkerFactory INSTANCE = new NoOpWorkerFactory();

    private NoOpWorkerFactory() {
    }

    @Override
    public Void createWorker(Context appContext, String workerClassName, WorkerParameters workerParameters) {
        return null;
    }
}
