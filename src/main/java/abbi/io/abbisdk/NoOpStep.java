/*
 * Reports completion with a null result at once; zero priority and delay mean one immediate
 * attempt.
 */
package abbi.io.abbisdk;

public class NoOpStep implements Trigger {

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
        callback.onStepResult(null);
    }
}
