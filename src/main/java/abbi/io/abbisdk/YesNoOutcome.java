/*
 * The next step after a yes or no answer is the promotion's next-step map entry under "yes" or
 * "no".
 */
package abbi.io.abbisdk;

public class YesNoOutcome implements ActionResult {
  private boolean yes;
  private Promotion promotion;

  public YesNoOutcome(Promotion promotion, boolean yes) {
    this.yes = yes;
    this.promotion = promotion;
  }

  public int getNextStepId() {
    if (promotion.getNextStepMap() != null) {
      Integer id = promotion.getNextStepMap().get(yes ? "yes" : "no");
      if (id != null) {
        return id;
      }
    }
    // -1 means there is no map or no entry for the chosen answer.
    return -1;
  }
}
