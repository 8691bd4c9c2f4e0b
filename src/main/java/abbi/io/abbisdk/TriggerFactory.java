/*
 * Maps a numeric step type to a new Trigger instance. Each call creates a fresh object, so
 * per-step state such as WaitForStepTrigger's is not shared between calls.
 */
package abbi.io.abbisdk;

public class TriggerFactory {
  public static Trigger createTrigger(int stepType) {
    Trigger trigger;
    switch (stepType) {
      // Types 0 and 1 both map to TooltipStep.
      case 0:
      case 1:
        trigger = new TooltipStep();
        break;
      case 2:
        trigger = new ContinueStep();
        break;
      case 3:
        trigger = new WaitForStepTrigger();
        break;
      case 4:
        trigger = new SetUserAttributeStep();
        break;
      case 5:
        trigger = new ConditionalStep();
        break;
      case 6:
        trigger = new SkipStep();
        break;
      case 7:
        trigger = new NoOpStep();
        break;
      // Any unknown type also becomes a TooltipStep, so the method never returns null.
      default:
        trigger = new TooltipStep();
        break;
    }
    return trigger;
  }

}
