/*
 * Reports completion with a null result as soon as it runs; StepRunner normally posts it after the
 * 500 ms delay.
 */
package abbi.io.abbisdk;

public class ContinueStep implements Trigger {

    @Override
    public int getPriority() {
        return 40;
    }

    @Override
    public int getDelay() {
        return 500;
    }

    @Override
    public void execute(Promotion step, StepRunner.StepCallback callback) {
        callback.onStepResult(null);
    }
}
