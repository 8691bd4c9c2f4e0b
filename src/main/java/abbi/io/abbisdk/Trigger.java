/*
 * Contract for a step behaviour: its priority, its delay, and execute, which reports back through
 * the callback.
 */
package abbi.io.abbisdk;

public interface Trigger {
  int getPriority();
  void execute(Promotion step, StepRunner.StepCallback callback);
  int getDelay();
}
