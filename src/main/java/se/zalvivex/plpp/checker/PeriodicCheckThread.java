package se.zalvivex.plpp.checker;

/**
 * Polls a checker and runs a callback only when validity changes, not on every check.
 */
class PeriodicCheckThread extends Thread {
    private LicenseChecker checker;
    private int intervalMillis;
    private Runnable onFail;
    private final Runnable onSuccess;
    private volatile boolean stopRequested;
    private boolean lastValid;

    /**
     * Creates a periodic check thread.
     *
     * @param frequencySeconds the amount of time of the interval
     * @param onFail           callback to call when the valid state changed
     *                         to invalid.
     * @param onSuccess        callback to call when the valid state changed
     *                         to valid.
     * @param checker          Checker used to check the license.
     */
    public PeriodicCheckThread(LicenseChecker checker, String name, int frequencySeconds, Runnable onFail, Runnable onSuccess) {
        super(name);
        this.checker = checker;
        this.onSuccess = onSuccess;
        // Seconds to milliseconds in int, e.g. 300 gives 300000.
        this.intervalMillis = frequencySeconds * 1000;
        this.onFail = onFail;
    }

    /**
     * Overrides method in {@link Thread}.
     */
    @Override
    public void run() {
        // lastValid starts false, so a first valid result fires onSuccess while a first invalid
        // result fires nothing.
        boolean previousValid = lastValid;
        while (stopRequested == false) {
            try {
                this.lastValid = checker.getResult().valid;
                if (previousValid != lastValid) {
                    previousValid = lastValid;
                    if (lastValid) {
                        onSuccess.run();
                    } else {
                        onFail.run();
                    }
                }
                // The sleep is inside the try so the interrupt from requestStop wakes it. The loop
                // condition then ends the thread.
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                // The loop condition decides whether to continue
            }
        }
    }

    /**
     * Call to stop this thread. This method will interrupt this thread.
     */
    public void requestStop() {
        // The volatile flag is set before the interrupt, so the woken thread sees it at the loop
        // check.
        stopRequested = true;
        interrupt();
    }
}
