/*
 * Wraps a fixed-size executor. Work is queued with doWork, and terminate stops new work and waits
 * for the queue to drain.
 */
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A fixed number of threads run the queued work.
 */
public class ThreadPool {

private ExecutorService pool;


public ThreadPool(int threads){
    pool = Executors.newFixedThreadPool(threads);
}

public void doWork(Runnable r){
    pool.execute(r);
}

/**
 * Returns only when all queued work has run.
 */
public void terminate() throws InterruptedException {
    // After shutdown, further doWork calls are rejected by the executor; the loop below waits in
    // one-second steps.
    pool.shutdown();
    while(!pool.awaitTermination(1, TimeUnit.SECONDS));
}

} // class
