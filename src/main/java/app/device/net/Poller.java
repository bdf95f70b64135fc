package app.device.net;

public class Poller {
    public static boolean running = false;
    public static volatile Thread worker = null;

    public static boolean isRunning() {
        return running;
    }

    public static interface PollListener {
        void onPoll();
    }

    public static void start(PollListener listener) {
        startPolling(listener, 5000);
    }

    public static synchronized void startPolling(final PollListener listener, final int intervalMs) {
        // Stopping first clears the previous worker. Stop waits only 500 ms, so that thread may
        // still be inside onPoll when the new one starts; it then leaves its loop, as it is no
        // longer the worker.
        stop();
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning() && worker == Thread.currentThread()) {
                    listener.onPoll();
                    try {
                        Thread.sleep(intervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        worker.start();
    }

    public static synchronized void stop() {
        running = false;
        if (worker != null) {
            worker.interrupt();
            try {
                worker.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            worker = null;
        }
    }
}
