/*
 * Cancels on every run; with priority 0, StepRunner gives up after one attempt and ends the
 * walkthrough without success.
 */
package abbi.io.abbisdk;

public class SkipStep implements Trigger {

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    public void execute(Promotion step, StepRunner.StepCallback callback) {
        if (callback != null) {
            callback.onStepCancelled();
        }
    }
}
