// Stand-in for androidx.work.RxWorker (work-rxjava2; its only served version needs a newer
// work-runtime than the 2.7.1 used here): a ListenableWorker whose result is the Single of createWork,
// run on the worker's background executor and disposed when the work is stopped.
package androidx.work;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public abstract class RxWorker extends ListenableWorker {
    private Disposable disposable;

    public RxWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    public abstract Single<Result> createWork();

    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            // This stub always subscribes on the background executor, whereas the library's
            // RxWorker takes the scheduler from an overridable getBackgroundScheduler.
            disposable = createWork()
                    .subscribeOn(Schedulers.from(getBackgroundExecutor()))
                    .subscribe(completer::set, completer::setException);
            return "RxWorker";
        });
    }

    @Override
    public void onStopped() {
        if (disposable != null) disposable.dispose();
    }
}
